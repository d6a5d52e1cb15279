/*
 * Stand-in for com.borland.dx.dataset.RowStatus (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Status bits of a row (DataSet.getStatus(), StorageDataSet.getStatus(long)). A row is LOADED
 * (unchanged since load or since its changes were merged), INSERTED (new since then), UPDATED
 * (changed since then) or DELETED (removed since then; no longer shown). PENDING_RESOLVED is
 * added while a save of the row is under way (ProviderHelp.startResolution .. resetPendingStatus).
 */
public interface RowStatus {
    int UPDATED = 2;
    int INSERTED = 4;
    int LOADED = 8;
    int DELETED = 16;
    int PENDING_RESOLVED = 32;
}
