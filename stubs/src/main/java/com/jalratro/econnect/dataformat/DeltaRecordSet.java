// Stand-in for com.jalratro.econnect.dataformat.DeltaRecordSet, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.util.ArrayList;

/**
 * A list of changes: each entry has a row id, a state (1 added, 2 modified, 3 deleted, 0 to be
 * skipped), the new record (for a deletion, the deleted values) and the old record (the values
 * before a modification). getRecord(i) is the new record of entry i.
 */
public class DeltaRecordSet extends RecordSet {
    private static final long serialVersionUID = 1L;

    public static final int STATE_ADDED = 1;
    public static final int STATE_MODIFIED = 2;
    public static final int STATE_DELETED = 3;

    private ArrayList<Integer> ids = new ArrayList<Integer>();

    private ArrayList<Integer> states = new ArrayList<Integer>();

    private ArrayList<Record> oldRecords = new ArrayList<Record>();

    public DeltaRecordSet() {
        super();
    }

    public DeltaRecordSet(RecordFormat format) {
        super(format);
    }

    /**
     * Appends an entry. The records are kept as given; the id is the row id of the changed row
     * (its internal row, or its position), used to write values back.
     */
    public void append(int id, int state, Record newRecord, Record oldRecord) {
        if (format.fieldCount() == 0 && newRecord != null) {
            format = newRecord.getFormat();
        }
        insertEntry(records.size(), id, state, newRecord != null ? newRecord : new Record(format),
                oldRecord);
        lastId = Math.max(lastId, id);
    }

    public Record getNewRecord(int index) {
        return records.get(index);
    }

    public Record getOldRecord(int index) {
        return oldRecords.get(index);
    }

    public int getState(int index) {
        return states.get(index);
    }

    public void setState(int index, int state) {
        states.set(index, state);
    }

    /** The row id given when the entry was appended. */
    public int getId(int index) {
        return ids.get(index);
    }

    @Override
    public void clear() {
        super.clear();
        ids.clear();
        states.clear();
        oldRecords.clear();
    }

    @Override
    boolean tracking() {
        return false;
    }

    @Override
    void addRecord(int position, Record record) {
        insertEntry(Math.max(0, Math.min(position, records.size())), ++lastId, STATE_ADDED, record,
                null);
    }

    @Override
    void addLoaded(Record record) {
        addRecord(records.size(), record);
    }

    @Override
    void removeRecord(int index) {
        records.remove(index).owner = null;
        ids.remove(index);
        states.remove(index);
        oldRecords.remove(index);
        changed();
    }

    private void insertEntry(int position, int id, int state, Record newRecord, Record oldRecord) {
        newRecord.owner = this;
        records.add(position, newRecord);
        ids.add(position, id);
        states.add(position, state);
        oldRecords.add(position, oldRecord);
        changed();
    }

    @Override
    protected void copyState(RecordSet other) {
        super.copyState(other);
        if (other instanceof DeltaRecordSet) {
            DeltaRecordSet delta = (DeltaRecordSet) other;
            ids = delta.ids;
            states = delta.states;
            oldRecords = delta.oldRecords;
        } else {
            ids = new ArrayList<Integer>();
            states = new ArrayList<Integer>();
            oldRecords = new ArrayList<Record>();
            for (Record record : records) {
                ids.add(record.id);
                states.add(STATE_ADDED);
                oldRecords.add(null);
            }
        }
    }

    @Override
    public Object clone() {
        DeltaRecordSet copy = (DeltaRecordSet) super.clone();
        copy.ids = new ArrayList<Integer>(ids);
        copy.states = new ArrayList<Integer>(states);
        copy.oldRecords = new ArrayList<Record>();
        for (Record record : oldRecords) {
            copy.oldRecords.add(record == null ? null : (Record) record.clone());
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("DeltaRecordSet[");
        for (int i = 0; i < records.size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(ids.get(i)).append(':').append(states.get(i)).append(records.get(i));
        }
        return buffer.append(']').toString();
    }
}
