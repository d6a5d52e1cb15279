/*
 * Stand-in for com.borland.dx.dataset.StoreEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The source StorageDataSet finished saving its changes through its Resolver. */
public class StoreEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int STORE_FINISHED = 1;

    private final int id;

    public StoreEvent(Object source) {
        this(source, STORE_FINISHED);
    }

    public StoreEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
