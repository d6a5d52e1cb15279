/*
 * Stand-in for com.borland.dx.dataset.StoreEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The source StorageDataSet finished saving its changes through its Resolver. */
public class StoreEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public StoreEvent(Object source) {
        super(source);
    }
}
