// Stand-in for com.jalratro.econnect.dataformat.RecordFormat, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ordered field formats of a record. Field names are looked up exactly first, then ignoring
 * case; an unknown name gives null.
 */
public class RecordFormat implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;

    private ArrayList<RecordFieldFormat> fields = new ArrayList<RecordFieldFormat>();

    private transient HashMap<String, RecordFieldFormat> byName;

    public RecordFormat(String name) {
        this.name = name;
    }

    /**
     * Appends a field. A field format that already belongs to another record format is copied
     * first, so that both keep their own positions.
     */
    public void appendField(RecordFieldFormat field) {
        insertField(field, fields.size());
    }

    public void insertField(RecordFieldFormat field, int position) {
        if (field.owner != null && field.owner != this) {
            field = (RecordFieldFormat) field.clone();
        }
        if (field.owner == this) {
            fields.remove(field);
        }
        field.owner = this;
        fields.add(Math.max(0, Math.min(position, fields.size())), field);
        invalidate();
    }

    /** Removes a field format of this record format (null or a foreign one: nothing happens). */
    public void removeField(RecordFieldFormat field) {
        if (field != null && field.owner == this) {
            fields.remove(field);
            field.owner = null;
            field.index = -1;
            invalidate();
        }
    }

    public void clearFields() {
        for (RecordFieldFormat field : fields) {
            field.owner = null;
            field.index = -1;
        }
        fields.clear();
        invalidate();
    }

    public int fieldCount() {
        return fields.size();
    }

    public RecordFieldFormat getField(int index) {
        return fields.get(index);
    }

    public RecordFieldFormat getField(String name) {
        if (name == null) {
            return null;
        }
        HashMap<String, RecordFieldFormat> map = byName;
        if (map == null) {
            map = new HashMap<String, RecordFieldFormat>();
            for (RecordFieldFormat field : fields) {
                if (field.getName() != null) {
                    map.putIfAbsent(field.getName(), field);
                }
            }
            for (RecordFieldFormat field : fields) {
                if (field.getName() != null) {
                    map.putIfAbsent(field.getName().toUpperCase(), field);
                }
            }
            byName = map;
        }
        RecordFieldFormat field = map.get(name);
        return field != null ? field : map.get(name.toUpperCase());
    }

    /** The field formats in order (the live list). */
    public ArrayList<RecordFieldFormat> getFields() {
        return fields;
    }

    void invalidate() {
        byName = null;
        for (int i = 0; i < fields.size(); i++) {
            fields.get(i).index = i;
        }
    }

    /** A deep copy: the copy owns copies of the field formats. */
    @Override
    public Object clone() {
        try {
            RecordFormat copy = (RecordFormat) super.clone();
            copy.fields = new ArrayList<RecordFieldFormat>();
            copy.byName = null;
            for (RecordFieldFormat field : fields) {
                copy.appendField((RecordFieldFormat) field.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        invalidate();
    }

    @Override
    public String toString() {
        return name + fields;
    }
}
