/*
 * Resolver that saves a data set's pending changes into a DeltaRecordSet. With a writer, it sends
 * them and backfills any returned delta into the data set, then ends resolution and merges the
 * changes. Without a WireWorker this all happens inside resolveData. With one, saving and writing
 * run in the worker, and the hook finishes the commit on success. A cancellation flag is exposed
 * through LoadCanceler.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.Resolver;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;

public class DeltaRecordSetResolver extends Resolver implements LoadCanceler {
    /**
	 * 
	 */
	private static final long serialVersionUID = -7996715896178783952L;

	public DeltaRecordSetResolver(DeltaRecordSet deltaRecordSet,
            WireWorker worker) {
        this.deltaRecordSet = deltaRecordSet;

        this.worker = worker;
    }

    public DeltaRecordSetResolver(DeltaRecordSet deltaRecordSet) {
        this(deltaRecordSet, null);
    }

    public DeltaRecordSetResolver(DeltaRecordSetWriter writer,
            WireWorker worker) {
        // With a writer, the resolver owns a fresh DeltaRecordSet; the other constructors use the
        // caller's.
        this.deltaRecordSet = new DeltaRecordSet();

        this.writer = writer;

        this.worker = worker;
    }

    public DeltaRecordSetResolver(DeltaRecordSetWriter writer) {
        this(writer, null);
    }

    private DeltaRecordSet deltaRecordSet;

    private DeltaRecordSetWriter writer;

    private WireWorker worker;

    @Override
    public void resolveData(final DataSet dataSet) {
        if (worker == null) {
            // The third argument tells the save whether a writer exists.
            DataSetHelper.saveToDeltaRecordSet(dataSet, deltaRecordSet,
                    writer != null, false);

            // Without a writer, the changes are only saved into deltaRecordSet; pending status and
            // resolution are left as they are.
            if (writer != null) {
                boolean succeed = true;
                DeltaRecordSet returned = null;

                try {
                    // An empty delta skips the write, but the finally block still resets pending
                    // status, ends resolution and merges with success.
                    if (deltaRecordSet.recordCount() > 0) {
                        try {
                            if ((returned = writer.write(deltaRecordSet)) != null) {
                                DataSetHelper.backfillFromDeltaRecordSet(
                                        dataSet, returned);
                            }
                        } catch (Exception e) {
                            // On failure, pending status is reset as failed, resolution still
                            // ends, and nothing is merged; the rethrow carries only the message.
                            succeed = false;

                            throw new RuntimeException(e.getMessage());
                        }
                    }
                } finally {
                    dataSet.resetPendingStatus(succeed);
                    ProviderHelp.endResolution(dataSet.getStorageDataSet());
                    if (succeed)
                        dataSet.mergeChanges(true);
                }
            }
        } else {
            // Runs the save and the write in the worker. A write failure resets pending status and
            // ends resolution here before rethrowing, so the hook handles only the success path.
            class ResolveWorker implements WireWorker.Worker {
                private DataSet dataSet;

                public ResolveWorker(DataSet dataSet) {
                    this.dataSet = dataSet;
                }

                public Object work() throws Throwable {
                    DataSetHelper.saveToDeltaRecordSet(dataSet,
                            deltaRecordSet, writer != null, false);

                    DeltaRecordSet returned = null;

                    if (writer != null && deltaRecordSet.recordCount() > 0) {
                        try {
                            returned = writer.write(deltaRecordSet);
                        } catch (Exception e) {
                            dataSet.resetPendingStatus(false);
                            ProviderHelp.endResolution(dataSet.getStorageDataSet());
                            throw e;
                        }
                    }

                    return returned;
                }
            }
            // Worker and hook must both be set before start.
            worker.setWorker(new ResolveWorker(dataSet));

            class ResolveHook implements WireWorker.Hook {
                private DataSet dataSet;

                public ResolveHook(DataSet dataSet) {
                    this.dataSet = dataSet;
                }

                public void hook(Object returned) {
                    // The hook removes itself from the shared worker, so a later job on the same
                    // worker does not run it again.
                    worker.setHook(null);

                    // A null result (no writer, an empty delta, or a writer returning null) skips
                    // the backfill but still commits and merges.
                    if (returned != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(
                                dataSet, (DeltaRecordSet) returned);
                    }

                    dataSet.resetPendingStatus(true);
                    ProviderHelp.endResolution(dataSet.getStorageDataSet());
                    dataSet.mergeChanges(true);

                    // The inherited callback, when set, is told only after the merge.
                    if (callback != null) {
                        callback.callback();
                    }
                }
            }
            worker.setHook(new ResolveHook(dataSet));

            worker.start();
        }
    }

    public boolean isSynchronous() {
        if (worker == null) {
            return true;
        } else {
            return false;
        }
    }

    private boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void clearCancelled() {
        cancelled = false;
    }

    @Override
    public void cancelLoad() {
        // Sets the flag that isCancelled reports and interrupts the worker if there is one.
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
