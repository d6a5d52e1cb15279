/*
 * Stand-in for com.borland.dx.dataset.RowFilterResponse (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** The answer of a RowFilterListener for one row; a row is shown only when add() was called last. */
public class RowFilterResponse {
    private boolean add = false;

    public void add() {
        add = true;
    }

    public void ignore() {
        add = false;
    }

    public boolean canAdd() {
        return add;
    }
}
