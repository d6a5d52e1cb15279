/*
 * Stand-in for com.borland.dx.dataset.ExceptionEvent (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.awt.Component;
import java.util.EventObject;

/** An error of a data set, with the component (may be null) whose action caused it. */
public class ExceptionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final transient DataSet dataSet;
    private final transient Component component;
    private final Throwable exception;

    public ExceptionEvent(DataSet dataSet, Component component, Throwable exception) {
        super(dataSet != null ? dataSet : (component != null ? component : (Object) exception));
        this.dataSet = dataSet;
        this.component = component;
        this.exception = exception;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public Component getComponent() {
        return component;
    }

    public Throwable getException() {
        return exception;
    }
}
