/*
 * Stand-in for com.borland.dx.dataset.NavigationEvent (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/** The current row of the source data set moved (read the new position with getRow()). */
public class NavigationEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public NavigationEvent(Object source) {
        super(source);
    }
}
