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
    public static final int THROW = 0;
    public static final int ABORT = 1;

    private int response = THROW;

    public void abort() {
        response = ABORT;
    }

    public boolean isAbort() {
        return response == ABORT;
    }

    public int getResponse() {
        return response;
    }
}
