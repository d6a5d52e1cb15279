/*
 * Stand-in for com.borland.dx.dataset.LoadEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The source StorageDataSet finished a load through its Provider. */
public class LoadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadEvent(Object source) {
        super(source);
    }
}
