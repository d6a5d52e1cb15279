/*
 * Stand-in for com.borland.jb.util.ErrorResponse (Borland JBuilder utilities), written for this
 * project from its callers; not the original library.
 */
package com.borland.jb.util;

/**
 * The answer an error handler (EditListener.addError/updateError/deleteError) gives about a failed
 * data set operation. Unless the handler calls {@link #abort()}, the error is passed on to the
 * caller; after abort() the operation just does not happen (a failed post leaves the row in edit).
 */
public class ErrorResponse {
    private boolean abort;

    public void abort() {
        abort = true;
    }

    /** True once a handler called abort(). */
    public boolean isAbort() {
        return abort;
    }
}
