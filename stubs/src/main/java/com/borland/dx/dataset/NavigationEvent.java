/*
 * Stand-in for com.borland.dx.dataset.NavigationEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The current row of the source data set moved; carries the old and new view row index. */
public class NavigationEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int oldRow;
    private final int newRow;

    public NavigationEvent(Object source) {
        this(source, -1, -1);
    }

    public NavigationEvent(Object source, int oldRow, int newRow) {
        super(source);
        this.oldRow = oldRow;
        this.newRow = newRow;
    }

    public int getOldRow() {
        return oldRow;
    }

    public int getNewRow() {
        return newRow;
    }
}
