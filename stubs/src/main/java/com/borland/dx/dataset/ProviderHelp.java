/*
 * Stand-in for com.borland.dx.dataset.ProviderHelp (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Helps providers and resolvers work with a StorageDataSet.
 * <p>
 * Saving: startResolution marks every changed row (inserted, updated, deleted) PENDING_RESOLVED;
 * after the save the resolver calls DataSet.resetPendingStatus(resolved) (resolved rows become
 * loaded rows, or stay changed when not resolved) and then endResolution, which clears any mark
 * left over (those rows keep their changes).
 */
public class ProviderHelp {
    private ProviderHelp() {
    }

    /** Marks the changed rows pending (posting an edit in progress first when asked). */
    public static void startResolution(StorageDataSet dataSet, boolean postEdits) {
        dataSet.startResolution(postEdits);
    }

    /** Ends a save begun by startResolution (harmless when none was begun). */
    public static void endResolution(StorageDataSet dataSet) {
        dataSet.endResolution();
    }
}
