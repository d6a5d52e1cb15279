/*
 * Provider that fills a StorageDataSet from a fixed RecordSet or from a RecordSetReader. Without a
 * WireWorker it loads inside provideData; with one, the worker reads and a hook empties the data
 * set and loads the result. Both constructors start disabled, so nothing loads until
 * setEnabled(true), and nothing loads at design time. The provider passes itself to the loader as
 * the cancel source.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dx.dataset.Provider;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;

import java.beans.Beans;

public class RecordSetProvider extends Provider implements LoadCanceler {
	/**
	 * 
	 */
	private static final long serialVersionUID = 782496328380218387L;

	public RecordSetProvider(RecordSet recordSet, WireWorker worker) {
        this.recordSet = recordSet;

        this.worker = worker;
        
        // The field initializer sets enabled to true before this body runs, so this false wins.
        enabled = false;
    }

    public RecordSetProvider(RecordSet recordSet) {
        this(recordSet, null);
    }

    /**
     * The reader takes precedence; recordSet stays null.
     */
    public RecordSetProvider(RecordSetReader reader, WireWorker worker) {
        this.reader = reader;

        this.worker = worker;
        
        enabled = false;
    }

    private RecordSet recordSet;

    private RecordSetReader reader;

    private WireWorker worker;

    @Override
    public void provideData(StorageDataSet storageDataSet, boolean append) {
        if (!Beans.isDesignTime() && enabled) {
            if (worker == null) {
                try {
                    // The data set is emptied before every inline load, even when append is true.
                    storageDataSet.empty();
                    DataSetHelper.loadFromRecordSet(storageDataSet,
                            reader == null ? recordSet : reader.read(), append,
                            this);
                } catch (Exception e) {
                    // Read or load failures are rethrown with only their message.
                    throw new RuntimeException(e.getMessage());
                }
            } else {
                // The worker path reads from reader, or uses recordSet when there is no reader.
                worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        RecordSet recordSet = RecordSetProvider.this.recordSet;

                        return reader == null ? recordSet : reader.read();
                    }
                });

                class LoadHook implements WireWorker.Hook {
                    private StorageDataSet dataSet;

                    private boolean append;
                    
                    public LoadHook(StorageDataSet dataSet, boolean append) {
                        this.dataSet = dataSet;

                        this.append = append;
                    }

                    public void hook(Object recordSet) {
                        worker.setHook(null);

                        // The data set is emptied even when the result is null, leaving it empty
                        // with no callback.
                        dataSet.empty();

                        if (recordSet != null) {
                            DataSetHelper.loadFromRecordSet(dataSet,
                                    (RecordSet) recordSet, append,
                                    RecordSetProvider.this);

                            if (callback != null) {
                                callback.callback();
                            }
                        }
                    }
                }
                worker.setHook(new LoadHook(storageDataSet, append));

                // Returns at once; the data set is filled later, when the hook runs.
                worker.start();
            }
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

    /**
     * @see com.jalratro.workbench.clientdataset.LoadCanceler#clearCancelled()
     */
    public void clearCancelled() {
        cancelled = false;
    }

    /**
     * @see com.borland.dx.dataset.LoadCancel#cancelLoad()
     */
    public void cancelLoad() {
        // isCancelled reports this until clearCancelled resets it; a running worker is also
        // interrupted.
        cancelled = true;
        
        if (worker != null) {
        	worker.interrupt();
        }
	}
    
    private boolean enabled = true;

    public boolean getEnabled() {
		return enabled;
	}
    
    /**
     * Must be set to true before provideData loads anything.
     */
    public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	
}
