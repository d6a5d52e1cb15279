/*
 * Stand-in for com.borland.dx.dataset.EditAdapter (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;

/** EditListener with empty methods. */
public class EditAdapter implements EditListener {
    public void canceling(DataSet dataSet) throws Exception {
    }

    public void inserting(DataSet dataSet) throws Exception {
    }

    public void inserted(DataSet dataSet) throws Exception {
    }

    public void modifying(DataSet dataSet) throws Exception {
    }

    public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
    }

    public void added(DataSet dataSet) throws Exception {
    }

    public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
    }

    public void updated(DataSet dataSet) throws Exception {
    }

    public void deleting(DataSet dataSet) throws Exception {
    }

    public void deleted(DataSet dataSet) throws Exception {
    }

    public void addError(DataSet dataSet, ReadWriteRow row, DataSetException exception, ErrorResponse response) {
    }

    public void updateError(DataSet dataSet, ReadWriteRow row, DataSetException exception, ErrorResponse response) {
    }

    public void deleteError(DataSet dataSet, DataSetException exception, ErrorResponse response) {
    }
}
