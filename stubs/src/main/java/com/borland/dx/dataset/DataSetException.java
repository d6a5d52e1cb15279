/*
 * Stand-in for com.borland.dx.dataset.DataSetException (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.awt.Component;

/**
 * Unchecked error of a data set operation. Also keeps the global list of ExceptionListeners: the
 * program registers its DataSetExceptionAdapter there, and data-aware components hand errors of
 * user actions to {@link #handleException(DataSet, Component, Throwable)}, which dispatches them
 * to those listeners (or rethrows when there are none).
 */
public class DataSetException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Error code used when none is given. */
    public static final int GENERIC_ERROR = 0;

    private final int errorCode;

    public DataSetException(String message) {
        this(GENERIC_ERROR, message, null);
    }

    public DataSetException(String message, Throwable cause) {
        this(GENERIC_ERROR, message, cause);
    }

    public DataSetException(int errorCode, String message) {
        this(errorCode, message, null);
    }

    public DataSetException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    // ---- global exception listeners ----

    private static ExceptionMulticaster listeners;

    public static synchronized void addExceptionListener(ExceptionListener listener) {
        if (listeners == null) {
            listeners = new ExceptionMulticaster();
        }
        listeners.add(listener);
    }

    /** The registered listeners, or null when none is registered. */
    public static synchronized ExceptionMulticaster getExceptionListeners() {
        return listeners;
    }

    /**
     * Reports an error of a user action on a data set: dispatched to the registered listeners,
     * rethrown (wrapped in a DataSetException when needed) when there are none.
     */
    public static void handleException(DataSet dataSet, Component component, Throwable t) {
        ExceptionMulticaster l = getExceptionListeners();
        if (l == null) {
            throw wrap(t);
        }
        l.dispatch(new ExceptionEvent(dataSet, component, t));
    }

    /** The throwable as a DataSetException: itself, or a DataSetException caused by it. */
    static DataSetException wrap(Throwable t) {
        if (t instanceof DataSetException) {
            return (DataSetException) t;
        }
        return new DataSetException(t.getMessage() == null ? t.toString() : t.getMessage(), t);
    }
}
