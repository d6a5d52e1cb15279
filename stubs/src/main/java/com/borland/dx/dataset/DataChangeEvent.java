/*
 * Stand-in for com.borland.dx.dataset.DataChangeEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/**
 * A change of the rows a data set shows. getID() tells the kind; getRowAffected() is the view row
 * index concerned (-1 when the change is not about one row).
 * <ul>
 * <li>ROW_ADDED (1): a row was added at getRowAffected() (insertRow, addRow, a posted row that
 * moved into the view).</li>
 * <li>ROW_DELETED (2): the row at getRowAffected() left the view (deleteRow, cancel of a new row,
 * a posted row that no longer passes the filter).</li>
 * <li>ROW_CHANGED (3): values of the row at getRowAffected() changed.</li>
 * <li>DATA_CHANGED (4): any number of rows changed (load, empty, sort, filter, reset, merge).</li>
 * <li>POST_ROW (5): the id of the event given to DataChangeListener.postRow.</li>
 * </ul>
 */
public class DataChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int ROW_ADDED = 1;
    public static final int ROW_DELETED = 2;
    public static final int ROW_CHANGED = 3;
    public static final int DATA_CHANGED = 4;
    public static final int POST_ROW = 5;

    private final int id;
    private final int rowAffected;

    public DataChangeEvent(Object source, int id, int rowAffected) {
        super(source);
        this.id = id;
        this.rowAffected = rowAffected;
    }

    public int getID() {
        return id;
    }

    public int getRowAffected() {
        return rowAffected;
    }
}
