/*
 * Stand-in for com.borland.dx.dataset.DataSetAware (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** A component that shows a data set. */
public interface DataSetAware {
    DataSet getDataSet();

    void setDataSet(DataSet dataSet);
}
