/*
 * Stand-in for com.borland.dx.dataset.DataRow (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.Map;

/**
 * A detached row with all or some of the columns of a data set; used to search (DataSet.locate),
 * to read rows (getDataRow) and to add rows (DataSet.addRow). Values are converted to the types
 * of the data set's columns; setting them runs no listeners.
 */
public class DataRow extends ReadWriteRow {
    private final Column[] columns;
    private final Map<String, Integer> names;
    private final Object[] values;
    private final DataSet dataSet;

    /** A row with all columns of the data set. */
    public DataRow(DataSet dataSet) {
        this(dataSet, dataSet.columnArray().clone());
    }

    /** A row with one column of the data set. */
    public DataRow(DataSet dataSet, String columnName) {
        this(dataSet, new String[] { columnName });
    }

    /** A row with the named columns of the data set, in the given order. */
    public DataRow(DataSet dataSet, String[] columnNames) {
        this(dataSet, pick(dataSet, columnNames));
    }

    private DataRow(DataSet dataSet, Column[] columns) {
        this.dataSet = dataSet;
        this.columns = columns;
        this.names = nameIndex(columns);
        this.values = new Object[columns.length];
    }

    private static Column[] pick(DataSet dataSet, String[] columnNames) {
        Column[] picked = new Column[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            picked[i] = dataSet.getColumn(columnNames[i]);
        }
        return picked;
    }

    @Override
    Column[] columnArray() {
        return columns;
    }

    @Override
    Object rawValue(int index) {
        return values[index];
    }

    @Override
    int indexOf(String columnName) {
        Integer i = names.get(key(columnName));
        return i == null ? -1 : i;
    }

    @Override
    void store(int index, Variant value) {
        values[index] = columns[index].coerce(value);
    }

    @Override
    void storeQuietly(int index, Object raw) {
        values[index] = columns[index].coerce(raw);
    }

    @Override
    void quietStoreDone() {
    }
}
