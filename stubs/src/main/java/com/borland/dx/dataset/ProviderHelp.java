/*
 * Stand-in for com.borland.dx.dataset.ProviderHelp (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Helps providers and resolvers work with a StorageDataSet.
 * <p>
 * Saving: startResolution marks every changed row (inserted, updated, deleted) PENDING_RESOLVED
 * and sets the data set into its resolving state (no edits while it lasts); after the save the
 * resolver calls DataSet.resetPendingStatus(resolved) (resolved rows become loaded rows, or stay
 * changed when not resolved) and then endResolution.
 */
public class ProviderHelp {
    private ProviderHelp() {
    }

    /** Marks the changed rows pending and begins the resolving state. */
    public static void startResolution(StorageDataSet dataSet, boolean postEdits) {
        dataSet.startResolution(postEdits);
    }

    /** Ends the resolving state begun by startResolution (harmless when none was begun). */
    public static void endResolution(StorageDataSet dataSet) {
        dataSet.endResolution();
    }

    /** True between startResolution and endResolution. */
    public static boolean isResolving(StorageDataSet dataSet) {
        return dataSet.isResolving();
    }
}
