/*
 * Stand-in for com.borland.dx.dataset.Resolver (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * Saves the changes of a data set (StorageDataSet.setResolver); called by saveChanges(). When
 * isSynchronous() is false the save may finish later; the resolver then calls
 * {@code callback.callback()} when done.
 */
public abstract class Resolver implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Set by the data set before each resolveData call; see ProviderCallback. */
    protected transient ProviderCallback callback;

    public abstract void resolveData(DataSet dataSet);

    public boolean isSynchronous() {
        return true;
    }
}
