/*
 * Stand-in for com.borland.dx.dataset.RowFilterListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Decides which rows a data set shows: for each row it calls response.add() to show it or
 * response.ignore() to hide it. Run again for all rows by DataSet.refilter().
 */
public interface RowFilterListener extends EventListener {
    void filterRow(ReadRow row, RowFilterResponse response);
}
