/*
 * Stand-in for com.borland.dx.dataset.Provider (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * Fills a StorageDataSet with rows (StorageDataSet.setProvider). The data set calls provideData
 * on open() with toOpen true and on refresh() with toOpen false. When isSynchronous() is false the
 * rows may arrive later; the provider then calls {@code callback.callback()} when done.
 */
public abstract class Provider implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Set by the data set before each provideData call; see ProviderCallback. */
    protected transient ProviderCallback callback;

    public abstract void provideData(StorageDataSet dataSet, boolean toOpen);

    public boolean isSynchronous() {
        return true;
    }
}
