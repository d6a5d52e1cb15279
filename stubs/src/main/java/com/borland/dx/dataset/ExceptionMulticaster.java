/*
 * Stand-in for the exception listener list of Borland DataExpress (returned by
 * DataSetException.getExceptionListeners()), written for this project from its callers; not the
 * original library.
 */
package com.borland.dx.dataset;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list of ExceptionListeners that can be told about an exception at once. */
public class ExceptionMulticaster {
    ExceptionMulticaster() {
    }

    private final CopyOnWriteArrayList<ExceptionListener> listeners = new CopyOnWriteArrayList<>();

    void add(ExceptionListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Passes the event to every listener, in the order they were added. */
    public void dispatch(ExceptionEvent event) {
        for (ExceptionListener listener : listeners) {
            listener.exception(event);
        }
    }
}
