/*
 * Stand-in for com.borland.dx.dataset.DataChangeAdapter (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/** DataChangeListener with empty methods. */
public class DataChangeAdapter implements DataChangeListener {
    public void dataChanged(DataChangeEvent event) {
    }

    public void postRow(DataChangeEvent event) throws Exception {
    }
}
