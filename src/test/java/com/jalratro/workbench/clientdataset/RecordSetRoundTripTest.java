/*
 * Covers the two DeltaRecordSetResolver paths not taken in DataSetHelperTest. A writer that throws
 * must leave the edits pending so that a second saveChanges can send them. A resolver built on a
 * bare DeltaRecordSet only fills that delta and leaves the rows changed. Both data sets get the
 * same ID and NAME columns from the dataSet helper and load three records through
 * RecordSetProvider when opened.
 */
package com.jalratro.workbench.clientdataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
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
 * DeltaRecordSetResolver's own branches beside DataSetHelperTest's round trip: a writer that fails
 * (the changes stay for a retry) and a resolver without a writer (it only collects the delta).
 */
class RecordSetRoundTripTest {

    /**
     * Three posted records in format T_CODE: IDs 1 to 3 with names ONE, TWO and THREE.
     */
    private static RecordSet codes() {
        RecordFormat format = new RecordFormat("T_CODE");
        format.appendField(new RecordFieldFormat("ID", "Id", DataType.NUMBER, 10, 0));
        format.appendField(new RecordFieldFormat("NAME", "Name", DataType.VARCHAR, 20, 0));
        RecordSet recordSet = new RecordSet(format);
        String[] names = { "ONE", "TWO", "THREE" };
        for (int i = 0; i < names.length; i++) {
            Record record = recordSet.append();
            record.getField("ID").setNumber(BigDecimal.valueOf(i + 1));
            record.getField("NAME").setString(names[i]);
            recordSet.post();
        }
        return recordSet;
    }

    /**
     * Columns are set up front and the provider is enabled before it is attached. The caller still
     * has to open the data set to load the rows.
     */
    private static StorageDataSet dataSet(RecordSetProvider provider, DeltaRecordSetResolver resolver) {
        StorageDataSet dataSet = new StorageDataSet();
        Column id = new Column("ID", "Id", Variant.BIGDECIMAL);
        Column name = new Column("NAME", "Name", Variant.STRING);
        dataSet.setColumns(new Column[] { id, name });
        provider.setEnabled(true);
        dataSet.setProvider(provider);
        dataSet.setResolver(resolver);
        return dataSet;
    }

    /** Records what it was asked to write, or refuses it like a server that fails. */
    private static class RecordingWriter implements DeltaRecordSetWriter {
        final List<String> written = new ArrayList<>();
        boolean fail;

        /**
         * When fail is set, it throws before recording anything. Otherwise each entry is recorded
         * as "state:new" plus "<old" when an old record exists, for example "2:DREI<THREE" for the
         * edit in failedSaveKeepsChangesForRetry.
         */
        public DeltaRecordSet write(DeltaRecordSet delta) {
            if (fail) {
                throw new IllegalStateException("server refused");
            }
            for (int i = 0; i < delta.recordCount(); i++) {
                Record newRecord = delta.getNewRecord(i);
                Record oldRecord = delta.getOldRecord(i);
                written.add(delta.getState(i) + ":" + newRecord.getField("NAME").getString()
                        + (oldRecord == null ? "" : "<" + oldRecord.getField("NAME").getString()));
            }
            // A null answer leaves nothing to merge back, yet the successful save still ends with
            // no changes pending.
            return null;
        }
    }

    @Test
    void failedSaveKeepsChangesForRetry() {
        RecordingWriter writer = new RecordingWriter();
        StorageDataSet dataSet = dataSet(new RecordSetProvider(codes()), new DeltaRecordSetResolver(writer));
        dataSet.open();
        // Row 2 counts from zero, so it is THREE, as the old value in the recorded entry shows.
        dataSet.goToRow(2);
        dataSet.setString("NAME", "DREI");

        writer.fail = true;
        // The writer's exception passes out of saveChanges with its message unchanged.
        RuntimeException e = assertThrows(RuntimeException.class, dataSet::saveChanges);
        assertEquals("server refused", e.getMessage());
        assertTrue(dataSet.changesPending(), "a failed save leaves the changes pending");
        // The throw happens before the loop, so the failed attempt records nothing.
        assertTrue(writer.written.isEmpty());

        writer.fail = false;
        dataSet.saveChanges();
        // Only the retry is recorded: a single modified entry from THREE to DREI.
        assertEquals(List.of("2:DREI<THREE"), writer.written);
        assertFalse(dataSet.changesPending());
    }

    @Test
    void resolverWithoutWriterOnlyCollectsTheDelta() {
        DeltaRecordSet delta = new DeltaRecordSet();
        StorageDataSet dataSet = dataSet(new RecordSetProvider(codes()), new DeltaRecordSetResolver(delta));
        dataSet.open();
        // true inserts the new row before the current one.
        dataSet.insertRow(true);
        dataSet.setBigDecimal("ID", BigDecimal.TEN);
        dataSet.setString("NAME", "TEN");
        // With no writer, saveChanges only copies the changes into delta and nothing is merged
        // back.
        dataSet.saveChanges();

        assertEquals(1, delta.recordCount());
        assertEquals(DeltaRecordSet.STATE_ADDED, delta.getState(0));
        assertEquals("TEN", delta.getNewRecord(0).getField("NAME").getString());
        assertNull(delta.getOldRecord(0));
        assertTrue(dataSet.changesPending(), "without a writer the rows stay changed");
    }
}
