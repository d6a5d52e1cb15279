/*
 * Stand-in for com.borland.dx.dataset.ColumnChangeAdapter (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** ColumnChangeListener with empty methods. */
public class ColumnChangeAdapter implements ColumnChangeListener {
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
    }

    public void changed(DataSet dataSet, Column column, Variant value) {
    }
}
