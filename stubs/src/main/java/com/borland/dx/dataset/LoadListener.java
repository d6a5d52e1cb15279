/*
 * Stand-in for com.borland.dx.dataset.LoadListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told after a StorageDataSet was loaded through its Provider (open, refresh). */
public interface LoadListener extends EventListener {
    void dataLoaded(LoadEvent event);
}
