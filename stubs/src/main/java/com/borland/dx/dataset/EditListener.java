/*
 * Stand-in for com.borland.dx.dataset.EditListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;

import java.util.EventListener;

/**
 * Listens to row edits of a data set. The "-ing" methods run before the step and may refuse it by
 * throwing; the "-ed" methods run after it. The error methods are told when an add, update or
 * delete failed and may abort it quietly through the ErrorResponse.
 * <p>
 * Order: modifying (first value change of a row), inserting/inserted (insertRow), adding/added or
 * updating/updated (post), deleting/deleted (deleteRow), canceling (cancel of an edit).
 */
public interface EditListener extends EventListener {
    void canceling(DataSet dataSet) throws Exception;

    void inserting(DataSet dataSet) throws Exception;

    void inserted(DataSet dataSet) throws Exception;

    void modifying(DataSet dataSet) throws Exception;

    void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception;

    void added(DataSet dataSet) throws Exception;

    void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception;

    void updated(DataSet dataSet) throws Exception;

    void deleting(DataSet dataSet) throws Exception;

    void deleted(DataSet dataSet) throws Exception;

    void addError(DataSet dataSet, ReadWriteRow row, DataSetException exception, ErrorResponse response);

    void updateError(DataSet dataSet, ReadWriteRow row, DataSetException exception, ErrorResponse response);

    void deleteError(DataSet dataSet, DataSetException exception, ErrorResponse response);
}
