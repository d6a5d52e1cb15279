/*
 * Stand-in for com.borland.dx.dataset.ExceptionListener (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told about data set errors reported through DataSetException.handleException. */
public interface ExceptionListener extends EventListener {
    void exception(ExceptionEvent event);
}
