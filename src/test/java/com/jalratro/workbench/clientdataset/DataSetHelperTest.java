/*
 * Exercises DataSetHelper, RecordSetProvider and DeltaRecordSetResolver against StorageDataSet. A
 * three-row record set is loaded through the provider, then rows are edited, inserted and deleted.
 * The tests check the DeltaRecordSet built from those changes: deletions first, then updates and
 * inserts in storage order, with ids taken from internal rows. They also cover the server answer
 * merged back on saveChanges, a pending resolution that the caller must end, and copying between
 * rows, records and formats. Finally, buildMeta turns field and sum definitions into columns,
 * including aggregate ones.
 */
package com.jalratro.workbench.clientdataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Loads a record set into a data set through the program's RecordSetProvider, edits, inserts and
 * deletes rows, and checks the DeltaRecordSet that DataSetHelper and DeltaRecordSetResolver make of
 * the changes, the values written back from the server's answer and the row states afterwards.
 */
class DataSetHelperTest {

    /**
     * Builds three records with UNIT_ID 1 to 3, codes A01 to A03 and QTY 1.50 × (i + 1), giving
     * 1.50, 3.00 and 4.50.
     */
    private static RecordSet units() {
        RecordFormat format = new RecordFormat("@");
        format.appendField(new RecordFieldFormat("UNIT_ID", "Unit id", DataType.NUMBER, 18, 0));
        format.appendField(new RecordFieldFormat("UNIT_CODE", "Code", DataType.VARCHAR, 20, 0));
        format.appendField(new RecordFieldFormat("QTY", "Quantity", DataType.NUMBER, 10, 2));
        RecordSet recordSet = new RecordSet(format);
        String[] codes = { "A01", "A02", "A03" };
        for (int i = 0; i < codes.length; i++) {
            Record record = recordSet.append();
            record.getField("UNIT_ID").setNumber(BigDecimal.valueOf(i + 1));
            record.getField("UNIT_CODE").setString(codes[i]);
            record.getField("QTY").setNumber(new BigDecimal("1.50").multiply(BigDecimal.valueOf(i + 1)));
        }
        return recordSet;
    }

    private static StorageDataSet loadedThroughProvider() {
        StorageDataSet dataSet = new StorageDataSet();
        RecordSetProvider provider = new RecordSetProvider(units());
        // The provider is enabled and set before open, because open is what pulls its rows into
        // the data set.
        provider.setEnabled(true);
        dataSet.setProvider(provider);
        dataSet.open();
        return dataSet;
    }

    @Test
    void providerLoadsRecordsAsUnchangedRowsWithColumnsFromTheFormat() {
        StorageDataSet dataSet = loadedThroughProvider();

        // The columns come from the format: captions from the field captions, NUMBER as BIGDECIMAL
        // and VARCHAR as STRING.
        assertEquals(3, dataSet.getColumnCount());
        assertEquals("Code", dataSet.getColumn("UNIT_CODE").getCaption());
        assertEquals(Variant.BIGDECIMAL, dataSet.getColumn("QTY").getDataType());
        assertEquals(Variant.STRING, dataSet.getColumn("UNIT_CODE").getDataType());
        assertEquals(3, dataSet.getRowCount());
        assertFalse(dataSet.changesPending());
        dataSet.first();
        assertEquals(RowStatus.LOADED, dataSet.getStatus() & RowStatus.LOADED);
        assertEquals("A01", dataSet.getString("UNIT_CODE"));
        // compareTo is used because 1.50 and 1.5 differ in scale, and equals would treat them as
        // different.
        assertEquals(0, new BigDecimal("1.5").compareTo(dataSet.getBigDecimal("QTY")));

        DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta);
        // A freshly loaded data set has no changes, so its delta stays empty.
        assertEquals(0, delta.recordCount());
    }

    @Test
    void editInsertDeleteGiveTheRightDelta() {
        StorageDataSet dataSet = loadedThroughProvider();

        // Edit A01, delete A02, insert A09.
        dataSet.first();
        // Internal row numbers are taken here to match against the delta ids later.
        long editedRow = dataSet.getInternalRow();
        dataSet.setString("UNIT_CODE", "A01X");
        dataSet.post();
        dataSet.next();
        long deletedRow = dataSet.getInternalRow();
        dataSet.deleteRow();
        dataSet.last();
        // Inserting with false after moving to the last row puts the new row at the end.
        dataSet.insertRow(false);
        dataSet.setString("UNIT_CODE", "A09");
        dataSet.setBigDecimal("QTY", new BigDecimal("7"));
        dataSet.post();
        long insertedRow = dataSet.getInternalRow();

        DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, false, false);

        // One entry per changed row. The format carries all three columns.
        assertEquals(3, delta.recordCount());
        assertEquals(3, delta.getFormat().fieldCount());

        // Deleted rows come first.
        assertEquals(DeltaRecordSet.STATE_DELETED, delta.getState(0));
        // A delta id is the row's internal row number cast to int.
        assertEquals((int) deletedRow, delta.getId(0));
        // For a deleted row, the new and old records both hold the loaded values.
        assertEquals("A02", delta.getNewRecord(0).getField("UNIT_CODE").getString());
        assertEquals("A02", delta.getOldRecord(0).getField("UNIT_CODE").getString());

        // Then updated and inserted rows in storage order.
        assertEquals(DeltaRecordSet.STATE_MODIFIED, delta.getState(1));
        assertEquals((int) editedRow, delta.getId(1));
        assertEquals("A01X", delta.getNewRecord(1).getField("UNIT_CODE").getString());
        assertEquals("A01", delta.getOldRecord(1).getField("UNIT_CODE").getString());
        // The old record holds every loaded column, including columns that were not edited.
        assertEquals(0, BigDecimal.ONE.compareTo(delta.getOldRecord(1).getField("UNIT_ID").getNumber()));

        assertEquals(DeltaRecordSet.STATE_ADDED, delta.getState(2));
        assertEquals((int) insertedRow, delta.getId(2));
        assertEquals("A09", delta.getNewRecord(2).getField("UNIT_CODE").getString());
        // UNIT_ID was never set on the inserted row, so it stays null. An added entry has no old
        // record.
        assertTrue(delta.getNewRecord(2).getField("UNIT_ID").isNull());
        assertNull(delta.getOldRecord(2));

        // Saving again replaces the entries; nothing was marked pending.
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, false, false);
        // Reusing the same delta object still gives three entries, not six.
        assertEquals(3, delta.recordCount());
        assertEquals(0, dataSet.getStatus() & RowStatus.PENDING_RESOLVED);
    }

    /**
     * A row whose posted values equal the loaded ones counts as unchanged, even though it was
     * edited twice.
     */
    @Test
    void aRowEditedBackToItsLoadedValuesIsNotSent() {
        StorageDataSet dataSet = loadedThroughProvider();
        dataSet.first();
        dataSet.setString("UNIT_CODE", "ZZ");
        dataSet.post();
        dataSet.setString("UNIT_CODE", "A01");
        dataSet.post();

        DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, false, false);
        assertEquals(0, delta.recordCount());
    }

    /**
     * The anonymous writer stands in for the server. It keeps a clone of what it was sent and
     * answers with a second clone in which every added row gets UNIT_ID 100.
     */
    @Test
    void resolverWritesTheDeltaBackfillsKeysAndMergesTheChanges() {
        final List<DeltaRecordSet> written = new ArrayList<DeltaRecordSet>();
        StorageDataSet dataSet = loadedThroughProvider();
        // The "server" gives the inserted row its key and answers with the delta.
        dataSet.setResolver(new DeltaRecordSetResolver(new DeltaRecordSetWriter() {
            public DeltaRecordSet write(DeltaRecordSet deltaRecordSet) {
                DeltaRecordSet sent = (DeltaRecordSet) deltaRecordSet.clone();
                written.add(sent);
                DeltaRecordSet returned = (DeltaRecordSet) deltaRecordSet.clone();
                for (int i = 0; i < returned.recordCount(); i++) {
                    if (returned.getState(i) == DeltaRecordSet.STATE_ADDED) {
                        returned.getNewRecord(i).getField("UNIT_ID").setNumber(new BigDecimal("100"));
                    }
                }
                return returned;
            }
        }));

        dataSet.first();
        // No post follows: moving with next carries the edit into the row, as the MODIFIED entry
        // in the sent delta shows.
        dataSet.setBigDecimal("QTY", new BigDecimal("9.25"));
        dataSet.next();
        dataSet.deleteRow();
        dataSet.last();
        dataSet.insertRow(false);
        dataSet.setString("UNIT_CODE", "B01");
        // saveChanges hands the delta to the writer once and merges its answer back into the data
        // set.
        dataSet.saveChanges();

        assertEquals(1, written.size());
        DeltaRecordSet sent = written.get(0);
        assertEquals(3, sent.recordCount());
        assertEquals(DeltaRecordSet.STATE_DELETED, sent.getState(0));
        assertEquals(DeltaRecordSet.STATE_MODIFIED, sent.getState(1));
        assertEquals(0, new BigDecimal("9.25").compareTo(sent.getNewRecord(1).getField("QTY").getNumber()));
        // The old record of the modified row keeps QTY 1.5 from the load.
        assertEquals(0, new BigDecimal("1.5").compareTo(sent.getOldRecord(1).getField("QTY").getNumber()));
        assertEquals(DeltaRecordSet.STATE_ADDED, sent.getState(2));
        assertEquals("B01", sent.getNewRecord(2).getField("UNIT_CODE").getString());

        // Backfilled key, merged rows, deleted row gone.
        assertFalse(dataSet.changesPending());
        // Three rows: three loaded, minus one deleted, plus one inserted.
        assertEquals(3, dataSet.getRowCount());
        DataRow key = new DataRow(dataSet, "UNIT_CODE");
        key.setString("UNIT_CODE", "B01");
        assertTrue(dataSet.locate(key, 32));
        // The key 100 from the answer has replaced the null UNIT_ID of the inserted row.
        assertEquals(0, new BigDecimal("100").compareTo(dataSet.getBigDecimal("UNIT_ID")));
        // After merging, the row is plain LOADED, with no inserted or pending bits left.
        assertEquals(RowStatus.LOADED, dataSet.getStatus());

        // Nothing left to send.
        DeltaRecordSet delta = new DeltaRecordSet();
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta);
        assertEquals(0, delta.recordCount());
    }

    @Test
    void markPendingStartsAResolutionTheCallerEnds() {
        StorageDataSet dataSet = loadedThroughProvider();
        dataSet.first();
        dataSet.setString("UNIT_CODE", "P01");
        dataSet.post();

        DeltaRecordSet delta = new DeltaRecordSet();
        // With markPending true, the sent rows are marked PENDING_RESOLVED. The resolution stays
        // open until resetPendingStatus and endResolution are called.
        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, true, false);
        assertEquals(1, delta.recordCount());
        assertEquals(RowStatus.PENDING_RESOLVED, dataSet.getStatus() & RowStatus.PENDING_RESOLVED);

        // A failed save keeps the change.
        dataSet.resetPendingStatus(false);
        com.borland.dx.dataset.ProviderHelp.endResolution(dataSet);
        assertTrue(dataSet.changesPending());

        DataSetHelper.saveToDeltaRecordSet(dataSet, delta, true, false);
        // true accepts the pending changes, so after endResolution nothing remains to save and the
        // row keeps P01.
        dataSet.resetPendingStatus(true);
        com.borland.dx.dataset.ProviderHelp.endResolution(dataSet);
        assertFalse(dataSet.changesPending());
        assertEquals("P01", dataSet.getString("UNIT_CODE"));
    }

    @Test
    void recordsRowsAndMetaTravelBothWays() {
        StorageDataSet dataSet = loadedThroughProvider();

        RecordSet saved = new RecordSet();
        // With meta true, the record set's format is built from the columns, mapping the types
        // back to NUMBER and VARCHAR.
        DataSetHelper.saveToRecordSet(dataSet, saved, true, null);
        assertEquals(3, saved.recordCount());
        assertEquals(DataType.NUMBER, saved.getFormat().getField("QTY").getType());
        assertEquals(DataType.VARCHAR, saved.getFormat().getField("UNIT_CODE").getType());
        assertEquals("A02", saved.getRecord(1).getField("UNIT_CODE").getString());

        // Into a data set with its own columns: matched by name, extra fields ignored.
        StorageDataSet other = new StorageDataSet();
        other.setColumns(new Column[] { new Column("UNIT_CODE", "Code", Variant.STRING) });
        other.open();
        DataSetHelper.loadFromRecordSet(other, saved);
        assertEquals(1, other.getColumnCount());
        assertEquals(3, other.getRowCount());
        // withMeta adds the missing columns.
        other.empty();
        DataSetHelper.loadFromRecordSet(other, saved, true, null);
        // The two missing columns, UNIT_ID and QTY, are added beside UNIT_CODE.
        assertEquals(3, other.getColumnCount());
        assertEquals(0, new BigDecimal("1.5").compareTo(other.getBigDecimal("QTY")));
        other.last();
        // The last row is A03, with QTY 1.50 × 3 = 4.5.
        assertEquals(0, new BigDecimal("4.5").compareTo(other.getBigDecimal("QTY")));

        // Row <-> record.
        RecordFormat format = new RecordFormat("@");
        // The format is built from dataSet's columns so that record has the same fields as a row.
        DataSetHelper.saveMetaToRecordFormat(dataSet, format);
        Record record = new Record(format);
        dataSet.first();
        DataSetHelper.saveRowToRecord(dataSet, record);
        assertEquals("A01", record.getField("UNIT_CODE").getString());
        record.getField("UNIT_CODE").setString("N01");
        dataSet.insertRow(false);
        // Passing true posts the loaded row, so editing ends and the new row counts as INSERTED.
        DataSetHelper.loadRowFromRecord(dataSet, record, true);
        assertFalse(dataSet.isEditing());
        assertEquals("N01", dataSet.getString("UNIT_CODE"));
        assertEquals(RowStatus.INSERTED, dataSet.getStatus() & RowStatus.INSERTED);
        assertEquals("N01", DataSetHelper.getValueFromField(Variant.STRING, record.getField("UNIT_CODE")).getString());
        // Values are joined in the order of the column names given: UNIT_CODE N01 and UNIT_ID 1,
        // copied from A01's record.
        assertEquals("N01|1", DataSetHelper.describeRow(dataSet, new String[] { "UNIT_CODE", "UNIT_ID" }, "|"));

        // Loading a limited number of rows, then resetStatus makes the rows unchanged.
        StorageDataSet limited = new StorageDataSet();
        // Only the first 2 of the 3 records are loaded. Meta is true because the empty data set
        // has no columns yet.
        DataSetHelper.loadFromRecordSet(limited, saved, true, null, 2);
        assertEquals(2, limited.getRowCount());
        limited.first();
        limited.deleteRow();
        assertTrue(limited.changesPending());
        // resetStatus makes the deletion part of the loaded state, leaving one row and no pending
        // change.
        DataSetHelper.resetStatus(limited);
        assertFalse(limited.changesPending());
        assertEquals(1, limited.getRowCount());

        // dataSet still holds the inserted N01 row, yet the copy shows no pending changes.
        StorageDataSet copy = DataSetHelper.cloneDataSet(dataSet);
        assertEquals(dataSet.getRowCount(), copy.getRowCount());
        assertFalse(copy.changesPending());
    }

    @Test
    void buildMetaMakesResultAndSumColumns() {
        // Every definition field is VARCHAR except DATA_LEN, DATA_DEC and WIDTH, which are
        // numbers.
        RecordFormat fieldFormat = new RecordFormat("@");
        for (String name : new String[] { "FLD_ID", "FLD_RS_ID", "FLD_NAME", "DATA_TYPE", "CHAR_CASE",
                "SUM_OPR", "EXPRESSION" }) {
            fieldFormat.appendField(new RecordFieldFormat(name, name, DataType.VARCHAR, 60, 0));
        }
        for (String name : new String[] { "DATA_LEN", "DATA_DEC", "WIDTH" }) {
            fieldFormat.appendField(new RecordFieldFormat(name, name, DataType.NUMBER, 10, 0));
        }
        RecordSet fields = new RecordSet(fieldFormat);
        Record code = fields.append();
        code.getField("FLD_ID").setString("CODE");
        code.getField("FLD_NAME").setString("Code");
        code.getField("DATA_TYPE").setString("VARCHAR");
        // CHAR_CASE U becomes the upper-case character setting of the CODE column.
        code.getField("CHAR_CASE").setString("U");
        Record amount = fields.append();
        amount.getField("FLD_ID").setString("AMOUNT");
        amount.getField("FLD_NAME").setString("Amount");
        amount.getField("DATA_TYPE").setString("NUMBER");
        amount.getField("DATA_LEN").setInt(12);
        amount.getField("DATA_DEC").setInt(2);

        RecordSet sums = new RecordSet(fieldFormat);
        // Each pair holds a sum column id and its operation. SUM and MAX take the expression
        // AMOUNT, while RWC takes an empty expression.
        String[][] sumDefs = { { "AMOUNT.0", "SUM" }, { "AMOUNT.1", "MAX" }, { "ROWS", "RWC" } };
        for (String[] def : sumDefs) {
            Record sum = sums.append();
            sum.getField("FLD_ID").setString(def[0]);
            sum.getField("FLD_NAME").setString(def[0]);
            sum.getField("DATA_TYPE").setString("NUMBER");
            sum.getField("SUM_OPR").setString(def[1]);
            sum.getField("EXPRESSION").setString(def[1].equals("RWC") ? "" : "AMOUNT");
        }

        StorageDataSet result = new StorageDataSet();
        DataSetHelper.buildMeta(result, fields, sums);
        // Two field columns plus three sum columns give five.
        assertEquals(5, result.getColumnCount());
        assertEquals("Amount", result.getColumn("AMOUNT").getCaption());
        assertEquals(2, result.getColumn("AMOUNT").getScale());
        assertEquals(com.borland.dx.dataset.CharacterCase.upperCase, result.getColumn("CODE").getCharacterCase());
        // A sum column is an aggregate calculated column, not a value read from the rows.
        assertEquals(CalcType.AGGREGATE, result.getColumn("AMOUNT.0").getCalcType());

        RecordFormat rowFormat = new RecordFormat("@");
        rowFormat.appendField(new RecordFieldFormat("CODE", "CODE", DataType.VARCHAR, 10, 0));
        rowFormat.appendField(new RecordFieldFormat("AMOUNT", "AMOUNT", DataType.NUMBER, 12, 2));
        RecordSet rows = new RecordSet(rowFormat);
        // AMOUNT values 1.25, 3.50 and 2 give a sum of 6.75, a maximum of 3.50 and three rows.
        // CODE stays null.
        for (String value : new String[] { "1.25", "3.50", "2" }) {
            rows.append().getField("AMOUNT").setNumber(new BigDecimal(value));
        }
        DataSetHelper.loadFromRecordSet(result, rows);
        result.first();
        assertEquals(0, new BigDecimal("6.75").compareTo(result.getBigDecimal("AMOUNT.0")));
        assertEquals(0, new BigDecimal("3.5").compareTo(result.getBigDecimal("AMOUNT.1")));
        result.last();
        // The row count is read on the last row and equals the three loaded rows.
        assertEquals(3, result.getBigDecimal("ROWS").intValue());

        // Sum columns are no stored values: a delta of the rows leaves them empty.
        RecordSet saved = new RecordSet();
        // The saved format includes the aggregate column, and the first record carries its value,
        // 6.75.
        DataSetHelper.saveToRecordSet(result, saved, true, null);
        assertNotNull(saved.getFormat().getField("AMOUNT.0"));
        assertEquals(0, new BigDecimal("6.75").compareTo(saved.getRecord(0).getField("AMOUNT.0").getNumber()));
    }
}
