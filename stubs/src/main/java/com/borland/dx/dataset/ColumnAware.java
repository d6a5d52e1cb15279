/*
 * Stand-in for com.borland.dx.dataset.ColumnAware (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** A component that shows one column of a data set. */
public interface ColumnAware extends DataSetAware {
    String getColumnName();

    void setColumnName(String columnName);
}
