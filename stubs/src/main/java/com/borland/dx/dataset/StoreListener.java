/*
 * Stand-in for com.borland.dx.dataset.StoreListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after a StorageDataSet saved its changes through its Resolver (saveChanges). */
public interface StoreListener extends EventListener {
    void dataStored(StoreEvent event);
}
