/*
 * Builds an in-memory record set with the SYS_ALM_PARM columns and passes it to
 * ParameterHandler.parse together with SQL text. :NAME placeholders must become typed literals,
 * and <ID>...</ID> scopes must repeat once per array value, joined by the iteration type. An empty
 * ignorable parameter must collapse its scope, and a hidden parameter must take its default from
 * another parameter. JUnit creates a new instance for each test method, so each test starts from
 * an empty parameter set.
 */
package com.jalratro.workbench.analysis.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.config.types.DataType;

import org.junit.jupiter.api.Test;

/**
 * The analysis model's SQL parameters (SYS_ALM_PARM rows as a record set) expanded into SQL text.
 * Unset columns of a parameter row stay null, as they come from the database.
 */
class ParameterHandlerTest {
    private static final String[] COLUMNS = { "PARM_ID", "DATA_TYPE", "IGN_EMP", "IS_ARRAY", "ITR_TYPE",
            "PARM_DFLT_SRC", "DFLT_FML", "PARM_VAL", "VISIBLE" };

    private final RecordSet parameters;

    ParameterHandlerTest() {
        RecordFormat format = new RecordFormat("@");
        for (String column : COLUMNS) {
            // Every column gets the same format, whatever its content; each row carries its type
            // as text in DATA_TYPE.
            format.appendField(new RecordFieldFormat(column, column, 22, 250, 0));
        }
        parameters = new RecordSet(format);
    }

    private Record parameter(String id, String dataType, String value) {
        // A null value leaves PARM_VAL null rather than empty. Tests keep setting fields on the
        // returned record after it has been posted.
        Record record = parameters.append();
        record.getField("PARM_ID").setString(id);
        record.getField("DATA_TYPE").setString(dataType);
        record.getField("VISIBLE").setString("T");
        if (value != null) {
            record.getField("PARM_VAL").setString(value);
        }
        record.post();
        return record;
    }

    @Test
    void textValueIsQuotedAndQuotedPlaceholdersStay() throws Exception {
        parameter("NAME", DataType.VARCHAR, "O'Brien");

        // The quote in O'Brien is doubled inside the literal, while :NAME written inside quotes is
        // left as it is.
        assertEquals("SELECT * FROM T WHERE NAME = 'O''Brien' AND NOTE = ':NAME'",
                ParameterHandler.parse("SELECT * FROM T WHERE NAME = :NAME AND NOTE = ':NAME'", parameters, null));
    }

    @Test
    void arrayRepeatsItsScopeOncePerValue() throws Exception {
        Record ids = parameter("IDS", DataType.NUMBER, "1;2");
        ids.getField("IS_ARRAY").setString("T");
        ids.getField("ITR_TYPE").setString("O");

        // With ITR_TYPE O the scope ID = :IDS is written once for 1 and once for 2, joined by OR
        // and wrapped in parentheses.
        assertEquals("SELECT * FROM T WHERE (ID = 1 OR ID = 2)",
                ParameterHandler.parse("SELECT * FROM T WHERE <IDS>ID = :IDS</IDS>", parameters, null));
    }

    @Test
    void aScopeWithTheSameArrayTwiceAndAnotherParameterIsExpandedWhole() throws Exception {
        Record ids = parameter("IDS", DataType.NUMBER, "1;2");
        ids.getField("IS_ARRAY").setString("T");
        ids.getField("ITR_TYPE").setString("O");
        parameter("CODE", DataType.VARCHAR, "A1");

        // The whole scope body is repeated per array value. Both :IDS in one copy take the same
        // value, and :CODE, which is not an array, is put into every copy.
        assertEquals("SELECT * FROM T WHERE ((ID = 1 OR PID = 1) AND C = 'A1' OR (ID = 2 OR PID = 2) AND C = 'A1')",
                ParameterHandler.parse("SELECT * FROM T WHERE <IDS>(ID = :IDS OR PID = :IDS) AND C = :CODE</IDS>",
                        parameters, null));
    }

    @Test
    void emptyIgnorableParameterDropsItsScopeAndHiddenDefaultsFollowAnotherParameter() throws Exception {
        Record from = parameter("FROM_DATE", DataType.DATE, null);
        from.getField("IGN_EMP").setString("T");
        parameter("CODE", DataType.VARCHAR, "A1");
        Record copy = parameter("CODE2", DataType.VARCHAR, null);
        copy.getField("VISIBLE").setString("F");
        copy.getField("PARM_DFLT_SRC").setString("P");
        copy.getField("DFLT_FML").setString("CODE");

        // FROM_DATE has no value and IGN_EMP = T, so its scope becomes (1 = 1). CODE2 is hidden
        // with default source P and formula CODE, so it takes CODE's value A1.
        assertEquals("SELECT * FROM T WHERE (1 = 1) AND C = 'A1'",
                ParameterHandler.parse("SELECT * FROM T WHERE <FROM_DATE>D >= :FROM_DATE</FROM_DATE> AND C = :CODE2",
                        parameters, null));
    }
}
