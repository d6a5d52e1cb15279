/*
 * Stand-in for com.borland.dx.dataset.LoadEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The source StorageDataSet finished a load through its Provider. */
public class LoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int LOAD_FINISHED = 1;

    private final int id;

    public LoadEvent(Object source) {
        this(source, LOAD_FINISHED);
    }

    public LoadEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
