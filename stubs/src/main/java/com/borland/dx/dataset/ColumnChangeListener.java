/*
 * Stand-in for com.borland.dx.dataset.ColumnChangeListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Listens to value changes of one column (Column.addColumnChangeListener) or of every column
 * (DataSet.addColumnChangeListener). validate runs before the new value is stored: it may change
 * the value in place or refuse it by throwing. changed runs after it was stored.
 */
public interface ColumnChangeListener extends EventListener {
    void validate(DataSet dataSet, Column column, Variant value) throws Exception;

    void changed(DataSet dataSet, Column column, Variant value);
}
