/*
 * Drives ModelAnalyzer on one shared server. start() seeds the codes fixture and model ZCODEM, and
 * adds ZCODEM's system template ZS1. It builds model ZDER from a table entity, an SQL entity and a
 * sub-model entity that reuses ZS1, and adds two malformed models. Each test fills template fields
 * into a SYS_ATP_FLD record set and takes the parameters from prepare, with the first one set to a
 * prefix. It then runs the model and compares the rows as text from line().
 */
package com.jalratro.workbench.analysis.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.condutil.SortNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How ModelAnalyzer composes the query of a run from the model (entities of type table, SQL and
 * sub-model with their relations and filters), the template fields (plain, calculated with
 * SUM/CNT/MAX/RWC), the runtime filter and sort, and how a broken model is refused.
 */
class ModelAnalyzerWaiterTest {

	/**
	 * Shared by all tests: start() seeds the rows once and stop() closes the server.
	 */
	private static TestServer wb;

	@BeforeAll
	static void start() throws Exception {
		wb = new TestServer("almwaiter").signIn();
		AnalysisFixture.codes(wb);
		AnalysisFixture.model(wb);
		// System template ZS1 of ZCODEM: codes per code table, used as a sub-model.
		AnalysisFixture.insert(wb, "SYS_ATP", "ALM_ID, USER_ID, ATP_NUM, ATP_NAME, ATP_TYPE, BND_TREE, COND_TREE",
				"ZCODEM", 0, "ZS1", "Codes per table", "S", "", "");
		// ZS1 groups by the plain field A.CODE_TYPE and counts A.CODE, so used as a sub-model it
		// gives one CODE_TYPE and CNT row per code type.
		AnalysisFixture.insert(wb, "SYS_ATP_FLD", "ALM_ID, USER_ID, ATP_NUM, FLD_ID, LINE_NUM, FLD_KIND, EXPRESSION",
				"ZCODEM", 0, "ZS1", "CODE_TYPE", 1, "S", "A.CODE_TYPE");
		AnalysisFixture.insert(wb, "SYS_ATP_FLD", "ALM_ID, USER_ID, ATP_NUM, FLD_ID, LINE_NUM, FLD_KIND, SUM_OPR, EXPRESSION, DATA_TYPE, DATA_LEN, DATA_DEC",
				"ZCODEM", 0, "ZS1", "CNT", 2, "C", "CNT", "A.CODE", "NUMBER", 10, 0);
		// ZDER: code tables (C) with an SQL entity (S1, largest sequence) and the sub-model (M1).
		AnalysisFixture.insert(wb, "SYS_ALM", "ALM_ID, ALM_NAME", "ZDER", "Derived");
		// Column list shared by the three ZDER entity rows. Each row fills only the columns its
		// ENT_TYPE uses and leaves the rest null.
		String columns = "ALM_ID, ENT_ID, LINE_NUM, ENT_TYPE, TBL_ID, SQL, SUB_ALM_ID, SUB_ATP_NUM, REL_ENT_ID, REL_TYPE, REL_COND, FLTR_COND, VISIBLE";
		// C has no REL_ENT_ID, which makes it the root. Its filter binds the model parameter
		// PREFIX declared below.
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", columns, "ZDER", "C", 1, "T", "SYS_CODE", null, null, null, null, null, null,
				"C.CODE_TYPE LIKE :PREFIX", "T");
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", columns, "ZDER", "S1", 2, "S", null,
				"SELECT CODE_TYPE, MAX(SEQ_NUM) AS TOP_SEQ FROM SYS_CODE_DTL GROUP BY CODE_TYPE", null, null, "C", "I",
				"S1.CODE_TYPE = C.CODE_TYPE", null, "T");
		// M1 takes its rows from template ZS1 of ZCODEM and relates to C with REL_TYPE L on
		// CODE_TYPE.
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", columns, "ZDER", "M1", 3, "M", null, null, "ZCODEM", "ZS1", "C", "L",
				"M1.CODE_TYPE = C.CODE_TYPE", null, "T");
		// One visible field per entity. Line numbers run 1 to 3 from the loop index, and each
		// field has length 40 and no decimals.
		String[][] fields = { { "C", "CODE_TYPE", "VARCHAR" }, { "S1", "TOP_SEQ", "NUMBER" }, { "M1", "CNT", "NUMBER" } };
		for (int i = 0; i < fields.length; i++) {
			AnalysisFixture.insert(wb, "SYS_ALM_FLD", "ALM_ID, ENT_ID, FLD_ID, LINE_NUM, FLD_NAME, DATA_TYPE, DATA_LEN, DATA_DEC, VISIBLE",
					"ZDER", fields[i][0], fields[i][1], i + 1, fields[i][1], fields[i][2], 40, 0, "T");
		}
		// PREFIX is ZDER's only parameter, so it is the first parameter row that options() sets.
		AnalysisFixture.insert(wb, "SYS_ALM_PARM", "ALM_ID, PARM_ID, LINE_NUM, DATA_TYPE, VISIBLE", "ZDER", "PREFIX", 1, "VARCHAR", "T");
		// ZLOOP has no root entity, ZTWO two of them.
		AnalysisFixture.insert(wb, "SYS_ALM", "ALM_ID, ALM_NAME", "ZLOOP", "No root");
		// ZLOOP's only entity relates to itself, so no entity is left without a relation.
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", "ALM_ID, ENT_ID, ENT_TYPE, TBL_ID, REL_ENT_ID, REL_COND", "ZLOOP", "A", "T", "SYS_CODE", "A", "1 = 1");
		AnalysisFixture.insert(wb, "SYS_ALM", "ALM_ID, ALM_NAME", "ZTWO", "Two roots");
		// Neither ZTWO entity has a relation, so both qualify as roots.
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", "ALM_ID, ENT_ID, ENT_TYPE, TBL_ID", "ZTWO", "A", "T", "SYS_CODE");
		AnalysisFixture.insert(wb, "SYS_ALM_ENT", "ALM_ID, ENT_ID, ENT_TYPE, TBL_ID", "ZTWO", "B", "T", "SYS_CODE_DTL");
	}

	@AfterAll
	static void stop() {
		if (wb != null) {
			wb.close();
		}
	}

	/** A template field line as the client's field set sends it. */
	private static void field(RecordSet fields, String id, String kind, String operator, String expression) {
		// LINE_NUM is the record count after append, so fields are numbered 1, 2, 3 in call order.
		// Only calculated fields (kind C) get SUM_OPR and a NUMBER type of length 12 with no
		// decimals. For plain fields the operator argument is ignored.
		Record r = fields.append();
		r.getField("FLD_ID").setString(id);
		r.getField("LINE_NUM").setInt(fields.recordCount());
		r.getField("FLD_KIND").setString(kind);
		r.getField("FLD_NAME").setString(id);
		r.getField("EXPRESSION").setString(expression);
		if (kind.equals("C")) {
			r.getField("SUM_OPR").setString(operator);
			r.getField("DATA_TYPE").setString("NUMBER");
			r.getField("DATA_LEN").setInt(12);
			r.getField("DATA_DEC").setInt(0);
		}
		r.post();
	}

	private static HashMap<String, Object> options(ModelAnalyzer analyzer, String almId, String prefix, RecordSet fields)
			throws Exception {
		// Fails the test when prepare is refused. The prefix goes into the first parameter row,
		// which relies on the model declaring its prefix parameter first.
		VariantHolder<Object> prepared = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(analyzer.prepare(almId, prepared, error), error.value);
		RecordSet parameters = ((RecordSet[]) prepared.value)[1];
		parameters.getRecord(0).getField("PARM_VAL").setString(prefix);
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("parameters", parameters);
		options.put("fields", fields);
		return options;
	}

	private static RecordSet run(ModelAnalyzer analyzer, String almId, HashMap<String, Object> options) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(analyzer.run(almId, options, result, error), error.value);
		return (RecordSet) result.value;
	}

	private static String line(Record r, String... names) {
		// Joins the named fields with "|". Numeric text is rewritten through
		// stripTrailingZeros().toPlainString(), so "60.00" becomes "60" and "7" stays "7", and the
		// assertions do not depend on the scale the database returns.
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			String text = r.getField(n).getString();
			sb.append(sb.length() == 0 ? "" : "|").append(text.matches("-?[0-9.]+")
					? new BigDecimal(text).stripTrailingZeros().toPlainString() : text);
		}
		return sb.toString();
	}

	@Test
	void fieldsSumsFilterAndSortMakeOneGroupedQuery() throws Exception {
		ModelAnalyzer analyzer = wb.stub(ModelAnalyzer.class);
		// Empty record set in the SYS_ATP_FLD format of the default data model, as the client's
		// field set uses.
		RecordSet fields = new RecordSet(DataModel.getDefault().getFormatTable().getRecord("SYS_ATP_FLD"));
		field(fields, "CODE_TYPE", "S", null, "A.CODE_TYPE");
		field(fields, "TABLE_NAME", "S", null, "B.DESCRIPTION");
		field(fields, "CNT", "C", "CNT", "A.CODE");
		field(fields, "TOTAL", "C", "SUM", "A.SEQ_NUM");
		field(fields, "TOP", "C", "MAX", "A.SEQ_NUM");
		// RWC is given no expression, and the assertions expect it to equal CNT in each group.
		field(fields, "ROWS", "C", "RWC", "");
		HashMap<String, Object> options = options(analyzer, "ZCODEM", "Z%", fields);
		// The expected ZCHANNEL line (CNT 1, TOTAL 7, TOP 7) shows that the filter A.SEQ_NUM >= 7
		// acts on code rows before they are summed.
		ConditionLeafNode atLeast7 = new ConditionLeafNode("A.SEQ_NUM", 1, ">=");
		atLeast7.setNumber(new BigDecimal(7));
		options.put("filter", new ConditionTree(atLeast7));
		SortList sort = new SortList();
		// The sort on result field CODE_TYPE is descending, which puts ZREGION before ZCHANNEL.
		sort.add(new SortNode("CODE_TYPE", "D"));
		options.put("sort", sort);

		RecordSet rows = run(analyzer, "ZCODEM", options);

		assertEquals(2, rows.recordCount());
		String[] columns = { "CODE_TYPE", "TABLE_NAME", "CNT", "TOTAL", "TOP", "ROWS" };
		// Three ZREGION code rows pass the filter. Their SEQ_NUM values sum to 60 and peak at 30.
		assertEquals("ZREGION|Sales regions|3|60|30|3", line(rows.getRecord(0), columns));
		assertEquals("ZCHANNEL|Sales channels|1|7|7|1", line(rows.getRecord(1), columns));
	}

	@Test
	void sqlAndSubModelEntitiesJoinAsDerivedTables() throws Exception {
		ModelAnalyzer analyzer = wb.stub(ModelAnalyzer.class);
		RecordSet fields = new RecordSet(DataModel.getDefault().getFormatTable().getRecord("SYS_ATP_FLD"));
		// Fields reach each entity by its alias: C for the table, S1 for the SQL entity's TOP_SEQ
		// and M1 for the sub-model's CNT.
		field(fields, "CODE_TYPE", "S", null, "C.CODE_TYPE");
		field(fields, "TOP_SEQ", "S", null, "S1.TOP_SEQ");
		field(fields, "CNT", "S", null, "M1.CNT");
		SortList sort = new SortList();
		sort.add(new SortNode("CODE_TYPE", "A"));
		HashMap<String, Object> options = options(analyzer, "ZDER", "Z%", fields);
		options.put("sort", sort);

		RecordSet rows = run(analyzer, "ZDER", options);

		assertEquals(2, rows.recordCount());
		// ZCHANNEL gets TOP_SEQ 7 from S1 and CNT 2 from M1. Unlike the filtered run above, which
		// counted one ZCHANNEL row, this count covers all its codes.
		assertEquals("ZCHANNEL|7|2", line(rows.getRecord(0), "CODE_TYPE", "TOP_SEQ", "CNT"));
		assertEquals("ZREGION|30|3", line(rows.getRecord(1), "CODE_TYPE", "TOP_SEQ", "CNT"));
	}

	@Test
	void aModelNeedsExactlyOneRootEntity() throws Exception {
		ModelAnalyzer analyzer = wb.stub(ModelAnalyzer.class);
		RecordSet fields = new RecordSet(DataModel.getDefault().getFormatTable().getRecord("SYS_ATP_FLD"));
		field(fields, "A_ID", "S", null, "A.CODE_TYPE");

		// Each model is run with an empty parameter set and must fail with its own id in the
		// error. ZLOOP has no root, ZTWO has two, and ZNONE is never inserted by start().
		for (String almId : new String[] { "ZLOOP", "ZTWO", "ZNONE" }) {
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("parameters", new RecordSet());
			options.put("fields", fields);
			VariantHolder<String> error = new VariantHolder<String>();
			assertFalse(analyzer.run(almId, options, new VariantHolder<Object>(), error), almId);
			assertTrue(error.value.contains(almId), error.value);
		}
	}
}
