/*
 * Stand-in for com.borland.dx.dataset.ProviderCallback (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Set by a StorageDataSet on its Provider and Resolver (their protected field {@code callback})
 * before it asks them for work. A provider or resolver that is not synchronous (isSynchronous()
 * false) calls callback() when its work is done, so the data set can tell its LoadListeners or
 * StoreListeners; synchronous ones need not call it.
 */
public interface ProviderCallback {
    void callback();
}
