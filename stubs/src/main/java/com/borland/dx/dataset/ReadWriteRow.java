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

    public void setUnassignedNull(int index) {
        Variant v = new Variant();
        v.setUnassignedNull();
        store(requireIndex(index), v);
    }

    public void setUnassignedNull(String columnName) {
        setUnassignedNull(requireIndex(columnName));
    }

    // ---- typed ----

    public void setString(int index, String value) {
        set(index, Variant.STRING, value);
    }

    public void setString(String columnName, String value) {
        setString(requireIndex(columnName), value);
    }

    public void setBigDecimal(int index, BigDecimal value) {
        set(index, Variant.BIGDECIMAL, value);
    }

    public void setBigDecimal(String columnName, BigDecimal value) {
        setBigDecimal(requireIndex(columnName), value);
    }

    public void setInt(int index, int value) {
        set(index, Variant.INT, value);
    }

    public void setInt(String columnName, int value) {
        setInt(requireIndex(columnName), value);
    }

    public void setLong(String columnName, long value) {
        set(requireIndex(columnName), Variant.LONG, value);
    }

    public void setDouble(String columnName, double value) {
        set(requireIndex(columnName), Variant.DOUBLE, value);
    }

    public void setBoolean(String columnName, boolean value) {
        set(requireIndex(columnName), Variant.BOOLEAN, value);
    }

    public void setDate(int index, java.util.Date value) {
        set(index, Variant.DATE, value);
    }

    public void setDate(String columnName, java.util.Date value) {
        setDate(requireIndex(columnName), value);
    }

    public void setTime(String columnName, java.util.Date value) {
        set(requireIndex(columnName), Variant.TIME, value);
    }

    public void setTimestamp(int index, java.util.Date value) {
        set(index, Variant.TIMESTAMP, value);
    }

    public void setTimestamp(String columnName, java.util.Date value) {
        setTimestamp(requireIndex(columnName), value);
    }

    public void setObject(String columnName, Object value) {
        set(requireIndex(columnName), Variant.OBJECT, value);
    }

    public void setInputStream(String columnName, InputStream value) {
        set(requireIndex(columnName), Variant.INPUTSTREAM, value);
    }
}
