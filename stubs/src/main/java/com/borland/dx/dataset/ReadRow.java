/*
 * Stand-in for com.borland.dx.dataset.ReadRow (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A row of values that can be read by column name or position: a DataRow, or the current row of a
 * DataSet. Column names are matched without regard to case. Reading a null gives "" for strings,
 * null for objects (BigDecimal, dates) and 0/false for primitives.
 */
public abstract class ReadRow {
    /** The columns of the row, by position. */
    abstract Column[] columnArray();

    /** The stored value (null for null) at a position of columnArray(). */
    abstract Object rawValue(int index);

    /** Position of a column name in columnArray(), -1 when absent. */
    abstract int indexOf(String columnName);

    static Map<String, Integer> nameIndex(Column[] columns) {
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            String name = columns[i].getColumnName();
            if (name != null) {
                map.putIfAbsent(key(name), i);
            }
        }
        return map;
    }

    static String key(String columnName) {
        return columnName.toUpperCase(Locale.ROOT);
    }

    int requireIndex(String columnName) {
        int index = columnName == null ? -1 : indexOf(columnName);
        if (index < 0) {
            throw new DataSetException(ValidationException.INVALID_VALUE,
                    "Column not found: " + columnName);
        }
        return index;
    }

    int requireIndex(int index) {
        if (index < 0 || index >= columnArray().length) {
            throw new DataSetException(ValidationException.INVALID_VALUE,
                    "Column index out of range: " + index);
        }
        return index;
    }

    // ---- columns ----

    public int getColumnCount() {
        return columnArray().length;
    }

    public Column[] getColumns() {
        return columnArray().clone();
    }

    public Column getColumn(int index) {
        return columnArray()[requireIndex(index)];
    }

    /** The named column; throws DataSetException when there is none. */
    public Column getColumn(String columnName) {
        return columnArray()[requireIndex(columnName)];
    }

    /** The named column, or null when there is none. */
    public Column hasColumn(String columnName) {
        int index = columnName == null ? -1 : indexOf(columnName);
        return index < 0 ? null : columnArray()[index];
    }

    // ---- generic access ----

    public void getVariant(int index, Variant value) {
        Object raw = rawValue(requireIndex(index));
        value.setRaw(columnArray()[index].valueType(raw), raw);
    }

    public void getVariant(String columnName, Variant value) {
        getVariant(requireIndex(columnName), value);
    }

    Variant variant(int index) {
        Variant v = new Variant();
        getVariant(index, v);
        return v;
    }

    public boolean isNull(String columnName) {
        return rawValue(requireIndex(columnName)) == null;
    }

    // ---- typed access ----

    public String getString(String columnName) {
        return variant(requireIndex(columnName)).getString();
    }

    public BigDecimal getBigDecimal(String columnName) {
        return variant(requireIndex(columnName)).getBigDecimal();
    }

    // ---- copying ----

    /**
     * Copies the values of the columns this row and the destination share (by name, calculated
     * destination columns left out) into the destination. A DataSet destination takes them into
     * its current row as an edit (EditListener.modifying, DataChangeEvent), without running
     * column validation.
     */
    public void copyTo(ReadWriteRow destination) {
        Column[] columns = columnArray();
        Column[] target = destination.columnArray();
        for (int i = 0; i < target.length; i++) {
            if (target[i].isCalculated()) {
                continue;
            }
            int from = indexOf(target[i].getColumnName());
            if (from >= 0 && from < columns.length) {
                destination.storeQuietly(i, rawValue(from));
            }
        }
        destination.quietStoreDone();
    }
}
