// Stand-in for com.jalratro.econnect.dataformat.Record, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * One row of values laid out by a RecordFormat. A record that belongs to a traced RecordSet
 * remembers whether it was added or changed, and its values before the first change, so that
 * RecordSetHelper.saveToDeltaRecordSet can send only the changes.
 */
public class Record implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Record states as kept in record sets and deltas. */
    static final int UNCHANGED = 0;
    static final int ADDED = 1;
    static final int MODIFIED = 2;

    RecordFormat format;

    Object[] values;

    /** The values before the first change, kept only while the record is traced. */
    Object[] originals;

    int status = UNCHANGED;

    /** Row id given by the record set; deltas carry it so changes can be written back. */
    int id;

    transient RecordSet owner;

    private transient RecordField[] fieldViews;

    public Record(RecordFormat format) {
        this.format = format == null ? new RecordFormat("@") : format;
        this.values = new Object[this.format.fieldCount()];
    }

    public RecordFormat getFormat() {
        return format;
    }

    public int fieldCount() {
        return format.fieldCount();
    }

    public RecordField getField(int index) {
        int count = format.fieldCount();
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("Field index " + index + " of " + count);
        }
        RecordField[] views = fieldViews;
        if (views == null || views.length != count) {
            RecordField[] newViews = new RecordField[count];
            if (views != null) {
                System.arraycopy(views, 0, newViews, 0, Math.min(views.length, count));
            }
            fieldViews = views = newViews;
        }
        RecordField view = views[index];
        if (view == null || view.index != index) {
            views[index] = view = new RecordField(this, index);
        }
        return view;
    }

    /** The named field, or null when the format has no such field. */
    public RecordField getField(String name) {
        RecordFieldFormat field = format.getField(name);
        return field == null ? null : getField(field.getIndex());
    }

    /** Ends an edit of this record; indexes over its record set see the new values. */
    public void post() {
        if (owner != null) {
            owner.changed();
        }
    }

    /**
     * Copies values from another record. Every field of this record takes the value of the source
     * field with the same name (fields missing in the source are left alone); a map adds renamed
     * copies on top, each key naming a field of this record and its value the source field.
     */
    public void copyFrom(Record source, Map<String, String> map) {
        for (int i = 0; i < format.fieldCount(); i++) {
            RecordFieldFormat sourceField = source.format.getField(format.getField(i).getName());
            if (sourceField != null) {
                set(i, source.get(sourceField.getIndex()));
            }
        }
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                RecordFieldFormat field = format.getField(entry.getKey());
                RecordFieldFormat sourceField = source.format.getField(entry.getValue());
                if (field != null && sourceField != null) {
                    set(field.getIndex(), source.get(sourceField.getIndex()));
                }
            }
        }
    }

    /**
     * Copies values into another record: the reverse of copyFrom, with the map (when given)
     * naming fields of this record as keys and fields of the target as values.
     */
    public void copyTo(Record target, Map<String, String> map) {
        target.copyFrom(this, null);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                RecordFieldFormat field = format.getField(entry.getKey());
                RecordFieldFormat targetField = target.format.getField(entry.getValue());
                if (field != null && targetField != null) {
                    target.set(targetField.getIndex(), get(field.getIndex()));
                }
            }
        }
    }

    /** The values of this record, by position, as bytes (see setBytes). */
    public byte[] getBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            Object[] copy = new Object[format.fieldCount()];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = get(i);
            }
            out.writeObject(copy);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new DataException(e.getMessage(), e);
        }
    }

    /** Sets the values by position from bytes made by getBytes, converted to this format's types. */
    public void setBytes(byte[] bytes) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object[] data = (Object[]) in.readObject();
            in.close();
            for (int i = 0; i < format.fieldCount() && i < data.length; i++) {
                set(i, data[i]);
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new DataException(e.getMessage(), e);
        }
    }

    /** A copy with its own values that belongs to no record set. */
    @Override
    public Object clone() {
        try {
            Record copy = (Record) super.clone();
            copy.owner = null;
            copy.fieldViews = null;
            copy.values = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                copy.values[i] = Values.copy(values[i]);
            }
            if (originals != null) {
                copy.originals = new Object[originals.length];
                for (int i = 0; i < originals.length; i++) {
                    copy.originals[i] = Values.copy(originals[i]);
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    // ---- value access shared with RecordField, RecordSet and RecordSetHelper

    private void ensureSize() {
        int count = format.fieldCount();
        if (values.length < count) {
            values = java.util.Arrays.copyOf(values, count);
        }
        if (originals != null && originals.length < count) {
            originals = java.util.Arrays.copyOf(originals, count);
        }
    }

    Object get(int index) {
        ensureSize();
        return values[index];
    }

    int typeOf(int index) {
        return format.getField(index).getType();
    }

    /** Sets a value, converted to the field's type; a traced record remembers its first change. */
    void set(int index, Object value) {
        ensureSize();
        Object converted = Values.convert(value, typeOf(index));
        if (Values.same(values[index], converted)) {
            return;
        }
        if (status == UNCHANGED && owner != null && owner.tracking()) {
            originals = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                originals[i] = Values.copy(values[i]);
            }
            status = MODIFIED;
        }
        values[index] = converted;
        if (owner != null) {
            owner.changed();
        }
    }

    /** Sets a value without tracking it as a change (loading and backfilling). */
    void load(int index, Object value) {
        ensureSize();
        values[index] = Values.convert(value, typeOf(index));
    }

    /** True when a modified record really differs from its values before the change. */
    boolean differsFromOriginal() {
        if (originals == null) {
            return false;
        }
        ensureSize();
        for (int i = 0; i < values.length; i++) {
            if (!Values.same(values[i], originals[i])) {
                return true;
            }
        }
        return false;
    }

    /** A copy holding the values before the change (or the current ones when unchanged). */
    Record originalRecord() {
        Record copy = (Record) clone();
        if (originals != null) {
            copy.values = copy.originals;
        }
        copy.originals = null;
        copy.status = UNCHANGED;
        return copy;
    }

    @Override
    public String toString() {
        ensureSize();
        StringBuilder buffer = new StringBuilder("{");
        for (int i = 0; i < format.fieldCount(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(format.getField(i).getName()).append('=').append(values[i]);
        }
        return buffer.append('}').toString();
    }
}
