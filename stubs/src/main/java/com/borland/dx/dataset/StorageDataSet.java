/*
 * Stand-in for com.borland.dx.dataset.StorageDataSet (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data set that holds its rows in memory. Rows come from a Provider (open() asks it with toOpen
 * true, refresh() with toOpen false; LoadListeners are told when it is done), from the loading
 * calls (startLoading / loadRow / endLoading, which add rows with a given status and no edit
 * events) or from edits. saveChanges() hands the changes to the Resolver; StoreListeners are told
 * when it is done.
 * <p>
 * For code that saves changes row by row (the program's DataSetHelper): getInternalRows(mask)
 * lists the rows of a status (deleted rows included), getStatus(id), getStoredRow(id, row) and
 * getOriginalRow(id, row) read them, setStoredValue writes values the server returned, and
 * ProviderHelp.startResolution / resetPendingStatus / ProviderHelp.endResolution bracket a save.
 */
public class StorageDataSet extends DataSet {
    private Provider provider;
    private Resolver resolver;
    private boolean providing;
    private final List<LoadListener> loadListeners = new ArrayList<>();
    private final List<StoreListener> storeListeners = new ArrayList<>();
    private final Map<String, SortDescriptor> indexes = new LinkedHashMap<>();

    // loading state
    private Variant[] loadValues;
    private int loadStatus;
    private boolean loading;

    public StorageDataSet() {
    }

    @Override
    public StorageDataSet getStorageDataSet() {
        return this;
    }

    // =====================================================================================
    // Provider and loading
    // =====================================================================================

    public Provider getProvider() {
        return provider;
    }

    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public void setResolver(Resolver resolver) {
        this.resolver = resolver;
    }

    /** Opens the data set; the first open asks the provider for rows (toOpen true). */
    @Override
    public boolean open() {
        if (!super.open()) {
            return false;
        }
        if (provider != null && !providing) {
            provide(true);
        }
        return true;
    }

    /** Drops an edit in progress and asks the provider for the rows again (toOpen false). */
    public void refresh() {
        cancelQuietly();
        if (!open) {
            super.open();
        }
        if (provider != null && !providing) {
            provide(false);
        }
    }

    private void provide(boolean toOpen) {
        Provider p = provider;
        p.callback = this::loadFinished;
        providing = true;
        try {
            p.provideData(this, toOpen);
        } finally {
            providing = false;
        }
        if (p.isSynchronous()) {
            loadFinished();
        }
    }

    private void loadFinished() {
        LoadEvent event = new LoadEvent(this);
        for (LoadListener l : new ArrayList<>(loadListeners)) {
            l.dataLoaded(event);
        }
    }

    public void addLoadListener(LoadListener listener) {
        if (listener != null && !loadListeners.contains(listener)) {
            loadListeners.add(listener);
        }
    }

    /**
     * Removes all rows (no delete status is kept) and drops an edit in progress. Components are
     * told by DATA_CHANGED; NavigationListeners are not called, as there is no row to move to.
     */
    public void empty() {
        cancelQuietly();
        rows.clear();
        view.clear();
        cursor = -1;
        clearCaches();
        fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
    }

    /**
     * Starts adding rows without edit events. Returns one Variant per column (typed like the
     * column) to fill before each loadRow(); rowStatus is the RowStatus the rows get (0 or
     * RowStatus.LOADED for loaded rows, RowStatus.INSERTED for new ones). The cancel hook and the
     * async flag are accepted and not used; the caller polls its own canceler.
     */
    public Variant[] startLoading(LoadCancel loadCancel, int rowStatus, boolean async) {
        cancelQuietly();
        if (!open) {
            super.open();
        }
        loading = true;
        loadStatus = rowStatus == 0 ? RowStatus.LOADED : rowStatus;
        loadValues = new Variant[columns.length];
        for (int i = 0; i < columns.length; i++) {
            loadValues[i] = new Variant(columns[i].getDataType());
        }
        return loadValues;
    }

    /** Adds a row from the values handed out by startLoading. */
    public void loadRow() {
        if (!loading) {
            throw new DataSetException("loadRow without startLoading");
        }
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (!columns[i].isCalculated()) {
                values[i] = columns[i].coerce(loadValues[i]);
            }
        }
        rows.add(new Row(nextId++, values, loadStatus));
    }

    /** Ends loading: the view is rebuilt and components are told (DATA_CHANGED, navigation). */
    public void endLoading() {
        if (!loading) {
            return;
        }
        loading = false;
        loadValues = null;
        clearCaches();
        int old = cursor;
        rebuildView();
        if (cursor < 0 && !view.isEmpty()) {
            cursor = 0;
            fireNavigated(old, 0);
        }
    }

    // =====================================================================================
    // Resolver and saving
    // =====================================================================================

    /**
     * Posts an edit in progress and hands the changes to the resolver; StoreListeners are told
     * when it is done.
     */
    public void saveChanges() {
        if (editing) {
            post();
            if (editing) {
                return;
            }
        }
        if (resolver == null) {
            throw new DataSetException("No resolver to save the changes of this data set");
        }
        Resolver r = resolver;
        r.callback = this::storeFinished;
        r.resolveData(this);
        if (r.isSynchronous()) {
            storeFinished();
        }
    }

    private void storeFinished() {
        StoreEvent event = new StoreEvent(this);
        for (StoreListener l : new ArrayList<>(storeListeners)) {
            l.dataStored(event);
        }
    }

    public void addStoreListener(StoreListener listener) {
        if (listener != null && !storeListeners.contains(listener)) {
            storeListeners.add(listener);
        }
    }

    void startResolution(boolean postEdits) {
        if (postEdits && editing) {
            post();
        }
        for (Row row : rows) {
            if (editing && editingNew && row == currentRow()) {
                continue;
            }
            if ((row.status & (RowStatus.INSERTED | RowStatus.UPDATED | RowStatus.DELETED)) != 0) {
                row.status |= RowStatus.PENDING_RESOLVED;
            }
        }
    }

    /** Ends a save: rows still marked pending (not reset by the resolver) keep their changes. */
    void endResolution() {
        for (Row row : rows) {
            row.status &= ~RowStatus.PENDING_RESOLVED;
        }
    }

    /** Drops all changes since load or the last merge (and an edit in progress). */
    public void reset() {
        cancelQuietly();
        List<Row> gone = new ArrayList<>();
        for (Row row : rows) {
            if ((row.status & RowStatus.INSERTED) != 0) {
                gone.add(row);
            } else if ((row.status & (RowStatus.UPDATED | RowStatus.DELETED)) != 0) {
                if (row.original != null) {
                    row.values = row.original;
                    row.original = null;
                }
                row.status = RowStatus.LOADED;
            }
        }
        rows.removeAll(gone);
        clearCaches();
        rebuildView();
    }

    public int getInsertedRowCount() {
        return count(RowStatus.INSERTED);
    }

    public int getUpdatedRowCount() {
        return count(RowStatus.UPDATED);
    }

    public int getDeletedRowCount() {
        return count(RowStatus.DELETED);
    }

    private int count(int status) {
        int n = 0;
        for (Row row : rows) {
            if ((row.status & status) != 0 && !(editing && editingNew && row == currentRow())) {
                n++;
            }
        }
        return n;
    }

    // ---- row access by internal id (for saving code) ----

    /**
     * Internal ids, in storage order, of the rows whose status has any of the mask's RowStatus
     * bits (deleted rows included when DELETED is in the mask). An edited, not yet posted new row
     * is left out.
     */
    public long[] getInternalRows(int statusMask) {
        List<Long> ids = new ArrayList<>();
        for (Row row : rows) {
            if ((row.status & statusMask) != 0 && !(editing && editingNew && row == currentRow())) {
                ids.add(row.id);
            }
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }

    /** Status bits of the row with the internal id, 0 when there is none. */
    public int getStatus(long internalRow) {
        Row row = storedRow(internalRow);
        return row == null ? 0 : row.status;
    }

    /** Copies the posted values of a row (deleted rows too) into the destination, by name. */
    public void getStoredRow(long internalRow, ReadWriteRow destination) {
        Row row = requireRow(internalRow);
        copyRow(row, row.values, destination);
    }

    /**
     * Copies the values a row had at load or the last merge (for UPDATED rows; other rows give
     * their posted values) into the destination, by name.
     */
    public void getOriginalRow(long internalRow, ReadWriteRow destination) {
        Row row = requireRow(internalRow);
        copyRow(row, row.original != null ? row.original : row.values, destination);
    }

    /** getOriginalRow for the current row. */
    public void getOriginalRow(ReadWriteRow destination) {
        getOriginalRow(getInternalRow(), destination);
    }

    /**
     * Writes a value into a posted row without events, validation or status change (for values
     * the server assigned while saving). Components are told with ROW_CHANGED.
     */
    public void setStoredValue(long internalRow, String columnName, Variant value) {
        Row row = requireRow(internalRow);
        int index = requireIndex(columnName);
        if (columns[index].isCalculated()) {
            return;
        }
        row.values[index] = columns[index].coerce(value);
        if (editing && row == currentRow()) {
            editValues[index] = row.values[index];
        }
        version++;
        int at = view.indexOf(row);
        if (at >= 0) {
            fireDataChanged(DataChangeEvent.ROW_CHANGED, at);
        }
    }

    private Row requireRow(long internalRow) {
        Row row = storedRow(internalRow);
        if (row == null) {
            throw new DataSetException(ValidationException.INVALID_VALUE, "No row with internal id " + internalRow);
        }
        return row;
    }

    // =====================================================================================
    // Indexes and structure copies
    // =====================================================================================

    /**
     * Registers a named order (the view order is set with setSort); a registered index of the
     * same name is replaced.
     */
    public void addIndex(SortDescriptor descriptor, RowFilterListener filter) {
        indexes.put(descriptor.getIndexName(), descriptor);
    }

    /** Removes the registered order of the descriptor's name; true when there was one. */
    public boolean dropIndex(SortDescriptor descriptor, RowFilterListener filter) {
        return indexes.remove(descriptor.getIndexName()) != null;
    }

    /** A new, closed StorageDataSet with copies of these columns and no rows. */
    public StorageDataSet cloneDataSetStructure() {
        StorageDataSet copy = new StorageDataSet();
        Column[] cols = new Column[columns.length];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = columns[i].copyDefinition();
        }
        copy.setColumns(cols);
        return copy;
    }
}
