// Stand-in for com.jalratro.econnect.dataformat.RecordSet, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An ordered list of records sharing one format. While tracing is on (the default) the set
 * remembers which records were added, changed or deleted, so that
 * RecordSetHelper.saveToDeltaRecordSet can turn them into a DeltaRecordSet; records loaded by
 * RecordSetHelper count as unchanged.
 */
public class RecordSet implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** locate option: compare text ignoring case. */
    public static final int LOCATE_IGNORE_CASE = 1;

    /** locate option: a text value matches the start of the field (prefix search). */
    public static final int LOCATE_PARTIAL = 2;

    protected RecordFormat format;

    protected ArrayList<Record> records = new ArrayList<Record>();

    /** Records deleted while traced, kept for the delta. */
    protected ArrayList<Record> deleted = new ArrayList<Record>();

    protected boolean trace = true;

    protected int lastId;

    private transient LinkedHashMap<String, Index> indexes;

    transient int modCount;

    public RecordSet() {
        this(new RecordFormat("@"));
    }

    public RecordSet(RecordFormat format) {
        this.format = format == null ? new RecordFormat("@") : format;
    }

    public RecordFormat getFormat() {
        return format;
    }

    public int recordCount() {
        return records.size();
    }

    public Record getRecord(int index) {
        return records.get(index);
    }

    /** Appends a new empty record and returns it. */
    public Record append() {
        return insert(records.size());
    }

    /** Appends the given record itself (not a copy). */
    public Record append(Record record) {
        return insert(record, records.size());
    }

    /** Inserts a new empty record at the position and returns it. */
    public Record insert(int position) {
        return insert(new Record(format), position);
    }

    /** Inserts the given record itself at the position. */
    public Record insert(Record record, int position) {
        addRecord(position, record);
        return record;
    }

    /** Deletes a record; a traced set keeps it for the delta unless it was added since. */
    public void delete(int index) {
        removeRecord(index);
    }

    /** Removes every record (nothing is kept for the delta); the format stays. */
    public void clear() {
        for (Record record : records) {
            record.owner = null;
        }
        records.clear();
        deleted.clear();
        changed();
    }

    /** Removes every record and takes a new format. */
    public void clear(RecordFormat format) {
        clear();
        this.format = format == null ? new RecordFormat("@") : format;
    }

    /** Ends an edit: indexes over this set see the changed values. */
    public void post() {
        changed();
    }

    /**
     * Turns change tracing on or off. Records added while tracing is off count as unchanged, and
     * records deleted then are forgotten.
     */
    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /**
     * The first record at or after start whose field equals the value (converted to the field's
     * type), or -1. Options: LOCATE_IGNORE_CASE, LOCATE_PARTIAL.
     */
    public int locate(int start, String fieldName, Object value, int options) {
        return locate(start, new String[] { fieldName }, new Object[] { value }, options);
    }

    /** As locate with one field, all given fields must match. */
    public int locate(int start, String[] fieldNames, Object[] values, int options) {
        int[] positions = new int[fieldNames.length];
        Object[] keys = new Object[fieldNames.length];
        for (int f = 0; f < fieldNames.length; f++) {
            RecordFieldFormat field = format.getField(fieldNames[f]);
            if (field == null) {
                return -1;
            }
            positions[f] = field.getIndex();
            try {
                keys[f] = Values.convert(values[f], field.getType());
            } catch (DataException e) {
                return -1;
            }
        }
        boolean ignoreCase = (options & LOCATE_IGNORE_CASE) != 0;
        boolean partial = (options & LOCATE_PARTIAL) != 0;
        for (int i = Math.max(0, start); i < records.size(); i++) {
            Record record = records.get(i);
            boolean match = true;
            for (int f = 0; f < positions.length && match; f++) {
                Object value = positions[f] < record.format.fieldCount() ? record.get(positions[f]) : null;
                if (keys[f] instanceof String && value instanceof String && (ignoreCase || partial)) {
                    String a = (String) value;
                    String b = (String) keys[f];
                    if (ignoreCase) {
                        a = a.toUpperCase();
                        b = b.toUpperCase();
                    }
                    match = partial ? a.startsWith(b) : a.equals(b);
                } else {
                    match = Values.same(value, keys[f]);
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /** Keeps an index over this set, built now and kept up to date with later changes. */
    public void addIndex(String name, Index index) {
        if (indexes == null) {
            indexes = new LinkedHashMap<String, Index>();
        }
        indexes.put(name, index);
        index.build(this);
    }

    /** This set (format, records, change state) as bytes, for files; see unmarshal. */
    public byte[] marshal() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(this);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new DataException(e.getMessage(), e);
        }
    }

    /** Replaces the content of this set with the set marshalled into the bytes. */
    public void unmarshal(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            RecordSet other = (RecordSet) in.readObject();
            in.close();
            copyState(other);
        } catch (IOException | ClassNotFoundException e) {
            throw new DataException(e.getMessage(), e);
        }
    }

    /**
     * A deep copy: same format, copies of the records (and of the deleted ones) with their change
     * state; indexes are not copied.
     */
    @Override
    public Object clone() {
        try {
            RecordSet copy = (RecordSet) super.clone();
            copy.records = new ArrayList<Record>();
            for (Record record : records) {
                Record recordCopy = (Record) record.clone();
                recordCopy.owner = copy;
                copy.records.add(recordCopy);
            }
            copy.deleted = new ArrayList<Record>();
            for (Record record : deleted) {
                copy.deleted.add((Record) record.clone());
            }
            copy.indexes = null;
            copy.modCount = 0;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    // ---- internals shared with DeltaRecordSet and RecordSetHelper

    /** True when changes of the records are remembered. */
    boolean tracking() {
        return trace;
    }

    void changed() {
        modCount++;
    }

    void addRecord(int position, Record record) {
        record.owner = this;
        record.id = ++lastId;
        record.status = tracking() ? Record.ADDED : Record.UNCHANGED;
        record.originals = null;
        records.add(Math.max(0, Math.min(position, records.size())), record);
        changed();
    }

    /** Appends a record as loaded: unchanged whether or not the set is traced. */
    void addLoaded(Record record) {
        record.owner = this;
        record.id = ++lastId;
        record.status = Record.UNCHANGED;
        record.originals = null;
        records.add(record);
        changed();
    }

    void removeRecord(int index) {
        Record record = records.remove(index);
        if (tracking() && record.status != Record.ADDED) {
            deleted.add(record);
        }
        record.owner = null;
        changed();
    }

    protected void copyState(RecordSet other) {
        this.format = other.format;
        this.records = other.records;
        this.deleted = other.deleted;
        this.trace = other.trace;
        this.lastId = other.lastId;
        relink();
        changed();
    }

    private void relink() {
        for (Record record : records) {
            record.owner = this;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        relink();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + records;
    }
}
