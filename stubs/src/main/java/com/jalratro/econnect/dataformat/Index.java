// Stand-in for com.jalratro.econnect.dataformat.Index, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A sorted view of the records of a RecordSet by key fields. list() gives all records in key
 * order (records with equal keys keep their order in the set); list(key...) gives the records whose
 * leading key fields equal the given values, or null when there are none. After build the index
 * follows later changes of its record set.
 */
public class Index implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] fields;

    private final boolean[] ignoreCase;

    private final boolean descending;

    private transient RecordSet source;

    private transient Record[] sorted;

    private transient int builtAt;

    public Index(String[] fields) {
        this(fields, null, false);
    }

    /**
     * @param fields     the key fields, most significant first
     * @param ignoreCase per key field, whether text is compared ignoring case (null: none)
     * @param descending whether the whole order is reversed
     */
    public Index(String[] fields, boolean[] ignoreCase, boolean descending) {
        this.fields = fields.clone();
        this.ignoreCase = new boolean[fields.length];
        if (ignoreCase != null) {
            System.arraycopy(ignoreCase, 0, this.ignoreCase, 0, Math.min(ignoreCase.length, fields.length));
        }
        this.descending = descending;
    }

    /** Builds the index over a record set. */
    public void build(RecordSet recordSet) {
        source = recordSet;
        rebuild();
    }

    /** All records of the set in key order; an empty array before build. */
    public Record[] list() {
        ensureCurrent();
        return sorted == null ? new Record[0] : sorted.clone();
    }

    /** The records whose leading key fields equal the values, or null when none match. */
    public Record[] list(Object... key) {
        ensureCurrent();
        if (sorted == null || key == null) {
            return null;
        }
        int n = Math.min(key.length, fields.length);
        ArrayList<Record> found = new ArrayList<Record>();
        for (Record record : sorted) {
            if (matches(record, key, n)) {
                found.add(record);
            }
        }
        return found.isEmpty() ? null : found.toArray(new Record[0]);
    }

    private boolean matches(Record record, Object[] key, int n) {
        for (int i = 0; i < n; i++) {
            RecordFieldFormat field = record.getFormat().getField(fields[i]);
            Object value = field == null ? null : record.get(field.getIndex());
            Object wanted;
            try {
                wanted = field == null ? key[i] : Values.convert(key[i], field.getType());
            } catch (DataException e) {
                return false;
            }
            if (Values.compare(value, wanted, ignoreCase[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    private void ensureCurrent() {
        if (source != null && (sorted == null || builtAt != source.modCount)) {
            rebuild();
        }
    }

    private void rebuild() {
        Record[] records = new Record[source.recordCount()];
        for (int i = 0; i < records.length; i++) {
            records[i] = source.getRecord(i);
        }
        Comparator<Record> order = (a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                int c = Values.compare(valueOf(a, i), valueOf(b, i), ignoreCase[i]);
                if (c != 0) {
                    return descending ? -c : c;
                }
            }
            return 0;
        };
        Arrays.sort(records, order);
        sorted = records;
        builtAt = source.modCount;
    }

    private Object valueOf(Record record, int keyIndex) {
        RecordFieldFormat field = record.getFormat().getField(fields[keyIndex]);
        return field == null ? null : record.get(field.getIndex());
    }
}
