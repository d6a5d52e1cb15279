/*
 * Stand-in for com.borland.dx.dataset.ItemListDescriptor (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of values offered for a column: either fixed items, or the values of one column of a
 * data set (read when asked, so the list follows the data set). enforceIntegrity: only listed
 * values may be entered.
 */
public class ItemListDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] items;
    private final transient DataSet dataSet;
    private final String columnName;
    private final boolean enforceIntegrity;

    public ItemListDescriptor(Object[] items, boolean enforceIntegrity) {
        this.items = items == null ? new Object[0] : items.clone();
        this.dataSet = null;
        this.columnName = null;
        this.enforceIntegrity = enforceIntegrity;
    }

    public ItemListDescriptor(DataSet dataSet, String columnName, boolean enforceIntegrity) {
        this.items = null;
        this.dataSet = dataSet;
        this.columnName = columnName;
        this.enforceIntegrity = enforceIntegrity;
    }

    /** The listed values: the fixed items, or the column's values in the data set's row order. */
    public Object[] getItems() {
        if (dataSet == null) {
            return items.clone();
        }
        List<Object> values = new ArrayList<>();
        int n = dataSet.getRowCount();
        Variant v = new Variant();
        for (int row = 0; row < n; row++) {
            dataSet.getVariant(columnName, row, v);
            values.add(v.getAsObject());
        }
        return values.toArray();
    }

}
