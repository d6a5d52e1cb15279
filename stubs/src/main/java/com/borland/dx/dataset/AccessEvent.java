/*
 * Stand-in for com.borland.dx.dataset.AccessEvent (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventObject;

/**
 * Open, close or structure change of the source data set. getID(): OPEN (1), CLOSE (2). A CLOSE
 * caused by a change of the columns has getReason() STRUCTURE_CHANGE and is followed by an OPEN;
 * a change of a column property (caption, width, visibility, editability, pick list ...) comes as
 * a CLOSE with reason PROPERTY_CHANGE followed by an OPEN.
 */
public class AccessEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public static final int OPEN = 1;
    public static final int CLOSE = 2;

    public static final int UNSPECIFIED = 0;
    public static final int STRUCTURE_CHANGE = 1;
    public static final int PROPERTY_CHANGE = 2;

    private final int id;
    private final int reason;

    public AccessEvent(Object source, int id, int reason) {
        super(source);
        this.id = id;
        this.reason = reason;
    }

    public int getID() {
        return id;
    }

    public int getReason() {
        return reason;
    }
}
