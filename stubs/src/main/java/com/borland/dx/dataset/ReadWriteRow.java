/*
 * Stand-in for com.borland.dx.dataset.ReadWriteRow (Borland DataExpress), written for this project
 * from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.InputStream;
import java.math.BigDecimal;

/**
 * A row whose values can also be set: a DataRow, or the current row of a DataSet. Values are
 * converted to the column's type. On a DataSet a set value goes through the edit of the current
 * row (see DataSet).
 */
public abstract class ReadWriteRow extends ReadRow {
    /** Stores a value given by the program (converted, validated where the row does that). */
    abstract void store(int index, Variant value);

    /** Stores a raw value without validation; used by copyTo. */
    abstract void storeQuietly(int index, Object raw);

    /** Called once after a series of storeQuietly calls. */
    abstract void quietStoreDone();

    // ---- generic ----

    public void setVariant(int index, Variant value) {
        store(requireIndex(index), value == null ? new Variant(Variant.ASSIGNED_NULL) : value);
    }

    public void setVariant(String columnName, Variant value) {
        setVariant(requireIndex(columnName), value);
    }

    private void set(int index, int type, Object value) {
        Variant v = new Variant();
        if (value == null) {
            v.setNull(Variant.ASSIGNED_NULL);
        } else {
            v.setAsObject(value, type);
        }
        store(requireIndex(index), v);
    }

    public void setAssignedNull(int index) {
        set(index, Variant.ASSIGNED_NULL, null);
    }

    public void setAssignedNull(String columnName) {
        setAssignedNull(requireIndex(columnName));
    }

    public void setUnassignedNull(String columnName) {
        Variant v = new Variant();
        v.setUnassignedNull();
        store(requireIndex(columnName), v);
    }

    // ---- typed ----

    public void setString(String columnName, String value) {
        set(requireIndex(columnName), Variant.STRING, value);
    }

    public void setBigDecimal(String columnName, BigDecimal value) {
        set(requireIndex(columnName), Variant.BIGDECIMAL, value);
    }

    public void setDate(String columnName, java.util.Date value) {
        set(requireIndex(columnName), Variant.DATE, value);
    }

    public void setInputStream(String columnName, InputStream value) {
        set(requireIndex(columnName), Variant.INPUTSTREAM, value);
    }
}
