/*
 * Stand-in for com.borland.dx.dataset.DataSet (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.ErrorResponse;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * Rows with a cursor. The data set itself reads and writes the current row (ReadWriteRow).
 * <p>
 * <b>Rows.</b> Rows are kept in storage order. Each has an internal row id (getInternalRow, ids
 * count up from 1 and fit an int) and a status (RowStatus): LOADED, INSERTED, UPDATED (with the
 * original values kept) or DELETED (kept, not shown, until changes are merged or resolved). The
 * view (what getRowCount, getRow, goToRow ... see) is the storage rows that are not deleted and
 * pass the RowFilterListener, in the order of the SortDescriptor (storage order without one).
 * <p>
 * <b>Editing.</b> Setting a value of the current row starts an edit (EditListener.modifying, on
 * the first change of each edit; refused unless updates are enabled for existing rows), runs the
 * column's ColumnChangeListeners (validate may change or refuse the value, changed follows) and
 * tells DataChangeListeners (ROW_CHANGED). insertRow adds an edited new row (inserting, inserted,
 * ROW_ADDED, navigated). post() runs DataChangeListener.postRow, then adding/added (new row) or
 * updating/updated, and commits the row; cancel() drops the edit (canceling). deleteRow runs
 * deleting/deleted. Moving to another row posts the edit first. Errors of adding/updating/deleting
 * go to addError/updateError/deleteError; unless one calls ErrorResponse.abort(), the error is
 * thrown as a DataSetException (listener exceptions that are no DataSetException come wrapped,
 * with the original as cause).
 * <p>
 * <b>Events for components.</b> DataChangeListener (ROW_ADDED / ROW_DELETED / ROW_CHANGED with
 * the view row, DATA_CHANGED for any bigger change), NavigationListener (current row moved, or an
 * explicit goToRow to the current row), AccessListener (open, close, column changes). Data-set
 * events (data change and navigation) can be switched off with enableDataSetEvents(false); when
 * they are switched on again one DATA_CHANGED and one navigation event are sent.
 */
public abstract class DataSet extends ReadWriteRow {

    /** One stored row. */
    static final class Row {
        final long id;
        Object[] values;
        /** Values before the first update since load/merge (UPDATED rows), else null. */
        Object[] original;
        int status;

        Row(long id, Object[] values, int status) {
            this.id = id;
            this.values = values;
            this.status = status;
        }

        boolean deleted() {
            return (status & RowStatus.DELETED) != 0;
        }
    }

    /** Reads one stored row through the data set's columns (calculated columns included). */
    final class RowReader extends ReadRow {
        private final Row row;
        private final Object[] values;

        RowReader(Row row, Object[] values) {
            this.row = row;
            this.values = values;
        }

        @Override
        Column[] columnArray() {
            return columns;
        }

        @Override
        Object rawValue(int index) {
            return valueOf(row, values, index);
        }

        @Override
        int indexOf(String columnName) {
            return DataSet.this.indexOf(columnName);
        }
    }

    // ---- structure ----
    Column[] columns = new Column[0];
    private Map<String, Integer> names = new HashMap<>();

    // ---- storage and view ----
    final ArrayList<Row> rows = new ArrayList<>();
    ArrayList<Row> view = new ArrayList<>();
    int cursor = -1;
    /** The row next() or prior() could not leave; the cursor is "out of bounds" while on it. */
    private Row beyondRow;
    long nextId = 1;
    /** Counts changes of stored values; cached aggregates and lookups follow it. */
    int version;

    // ---- edit state ----
    boolean editing;
    boolean editingNew;
    Object[] editValues;
    private boolean modifyingSent;
    /** Columns whose ColumnChangeListeners are running, with a value set meanwhile. */
    private final Map<Integer, Object[]> validating = new HashMap<>();

    // ---- properties ----
    boolean open;
    private boolean editable = true;
    private boolean readOnly;
    private boolean enableInsert = true;
    private boolean enableDelete = true;
    private boolean enableUpdate = true;
    private SortDescriptor sort;
    private RowFilterListener rowFilterListener;
    private CalcFieldsListener calcFieldsListener;

    // ---- listeners ----
    private final List<EditListener> editListeners = new ArrayList<>();
    private final List<DataChangeListener> dataChangeListeners = new ArrayList<>();
    private final List<NavigationListener> navigationListeners = new ArrayList<>();
    private final List<ColumnChangeListener> columnChangeListeners = new ArrayList<>();
    private final List<AccessListener> accessListeners = new ArrayList<>();
    private boolean eventsEnabled = true;
    private boolean navigating;

    // ---- caches of calculated values ----
    private final Map<Column, Object[]> aggCache = new HashMap<>();
    private final Map<Column, Object[]> lookupCache = new HashMap<>();

    /** The StorageDataSet that holds the rows (this data set itself for a StorageDataSet). */
    public abstract StorageDataSet getStorageDataSet();

    // =====================================================================================
    // ReadRow / ReadWriteRow plumbing
    // =====================================================================================

    @Override
    Column[] columnArray() {
        return columns;
    }

    @Override
    int indexOf(String columnName) {
        Integer i = names.get(key(columnName));
        return i == null ? -1 : i;
    }

    @Override
    Object rawValue(int index) {
        Row row = currentRow();
        if (row == null) {
            return null;
        }
        return valueOf(row, editing ? editValues : row.values, index);
    }

    Row currentRow() {
        return cursor >= 0 && cursor < view.size() ? view.get(cursor) : null;
    }

    /** The value of a column for a row whose stored values are given. */
    Object valueOf(Row row, Object[] values, int index) {
        Column column = columns[index];
        switch (column.isCalculated() ? column.getCalcType() : CalcType.NO_CALC) {
        case CalcType.LOOKUP:
            return column.getPickList() == null ? values[index] : lookup(column, values);
        case CalcType.AGGREGATE:
            return column.getAgg() == null ? values[index] : aggregate(column, row, values);
        case CalcType.CALC:
            return calculate(row, values, index);
        default:
            // A description column whose pick list fills other (code) columns reads as the lookup
            // display value of those codes, or as its stored value when no pick list row matches.
            Object shown = isDisplayLookup(column) ? lookup(column, values) : null;
            return shown != null ? shown : values[index];
        }
    }

    boolean isDisplayLookup(Column column) {
        PickListDescriptor pick = column.getPickList();
        if (pick == null || pick.getLookupDisplayColumn() == null || pick.getDestinationColumns() == null) {
            return false;
        }
        for (String name : pick.getDestinationColumns()) {
            if (name.equalsIgnoreCase(column.getColumnName()) || indexOf(name) < 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    void store(int index, Variant value) {
        setValue(index, value, true);
    }

    @Override
    void storeQuietly(int index, Object raw) {
        if (columns[index].isCalculated()) {
            return;
        }
        beginEdit(true);
        editValues[index] = columns[index].coerce(raw);
    }

    @Override
    void quietStoreDone() {
        if (editing) {
            fireDataChanged(DataChangeEvent.ROW_CHANGED, cursor);
        }
    }

    // =====================================================================================
    // Structure
    // =====================================================================================

    /** Replaces the columns. Values of rows already held are kept for columns of the same name. */
    public void setColumns(Column[] newColumns) {
        Column[] old = columns;
        Map<String, Integer> oldNames = names;
        Column[] cols = newColumns == null ? new Column[0] : newColumns.clone();
        int[] from = new int[cols.length];
        for (int i = 0; i < cols.length; i++) {
            Integer o = cols[i].getColumnName() == null ? null
                    : oldNames.get(key(cols[i].getColumnName()));
            from[i] = o == null ? -1 : o;
        }
        for (Column c : old) {
            if (c.getDataSet() == this) {
                c.attach(null, -1);
            }
        }
        columns = cols;
        reindexColumns();
        remapRows(from);
        structureChanged();
    }

    /** Removes a column (and its values). */
    public void dropColumn(Column column) {
        int at = -1;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] == column) {
                at = i;
            }
        }
        if (at < 0) {
            throw new DataSetException("Column not in data set: " + column);
        }
        dropColumnAt(at);
    }

    private void dropColumnAt(int at) {
        Column[] cols = new Column[columns.length - 1];
        int[] from = new int[cols.length];
        for (int i = 0, j = 0; i < columns.length; i++) {
            if (i != at) {
                from[j] = i;
                cols[j++] = columns[i];
            }
        }
        columns[at].attach(null, -1);
        columns = cols;
        reindexColumns();
        remapRows(from);
        structureChanged();
    }

    private void reindexColumns() {
        for (int i = 0; i < columns.length; i++) {
            columns[i].attach(this, i);
        }
        names = nameIndex(columns);
    }

    private void remapRows(int[] from) {
        for (Row row : rows) {
            row.values = remap(row.values, from);
            row.original = row.original == null ? null : remap(row.original, from);
        }
        if (editValues != null) {
            editValues = remap(editValues, from);
        }
        clearCaches();
    }

    private static Object[] remap(Object[] values, int[] from) {
        Object[] result = new Object[from.length];
        for (int i = 0; i < from.length; i++) {
            result[i] = from[i] >= 0 && from[i] < values.length ? values[from[i]] : null;
        }
        return result;
    }

    /** Called by a column of this data set when one of its properties changed. */
    void columnChanged(Column column, boolean structural) {
        if (structural) {
            names = nameIndex(columns);
            clearCaches();
        }
        fireAccess(AccessEvent.CLOSE, structural ? AccessEvent.STRUCTURE_CHANGE : AccessEvent.PROPERTY_CHANGE);
        fireAccess(AccessEvent.OPEN, structural ? AccessEvent.STRUCTURE_CHANGE : AccessEvent.PROPERTY_CHANGE);
    }

    private void structureChanged() {
        fireAccess(AccessEvent.CLOSE, AccessEvent.STRUCTURE_CHANGE);
        fireAccess(AccessEvent.OPEN, AccessEvent.STRUCTURE_CHANGE);
        if (open) {
            fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
        }
    }

    // =====================================================================================
    // Open / close and properties
    // =====================================================================================

    public boolean isOpen() {
        return open;
    }

    /** Opens the data set; true when it was closed before. */
    public boolean open() {
        if (open) {
            return false;
        }
        open = true;
        fireAccess(AccessEvent.OPEN, AccessEvent.UNSPECIFIED);
        return true;
    }

    /** Posts an edit in progress and closes the data set; the rows are kept. */
    public boolean close() {
        if (!open) {
            return false;
        }
        if (editing) {
            post();
            if (editing) {
                cancelQuietly();
            }
        }
        open = false;
        fireAccess(AccessEvent.CLOSE, AccessEvent.UNSPECIFIED);
        return true;
    }

    void ensureOpen() {
        if (!open) {
            open();
        }
    }

    public boolean isEditable() {
        return editable && !readOnly;
    }

    /** Whether data-aware components let the user edit the rows (program code may still edit). */
    public void setEditable(boolean editable) {
        this.editable = editable;
        fireAccess(AccessEvent.CLOSE, AccessEvent.PROPERTY_CHANGE);
        fireAccess(AccessEvent.OPEN, AccessEvent.PROPERTY_CHANGE);
    }

    /** A read-only data set can be loaded, but refuses inserts, edits and deletes. */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        fireAccess(AccessEvent.CLOSE, AccessEvent.PROPERTY_CHANGE);
        fireAccess(AccessEvent.OPEN, AccessEvent.PROPERTY_CHANGE);
    }

    public boolean isEnableInsert() {
        return enableInsert;
    }

    public void setEnableInsert(boolean enableInsert) {
        this.enableInsert = enableInsert;
    }

    public boolean isEnableDelete() {
        return enableDelete;
    }

    public void setEnableDelete(boolean enableDelete) {
        this.enableDelete = enableDelete;
    }

    public boolean isEnableUpdate() {
        return enableUpdate;
    }

    public void setEnableUpdate(boolean enableUpdate) {
        this.enableUpdate = enableUpdate;
    }

    // =====================================================================================
    // Rows and navigation
    // =====================================================================================

    /** Number of rows in the view (an edited new row included). */
    public int getRowCount() {
        return view.size();
    }

    /** Same as getRowCount(). */
    public int rowCount() {
        return view.size();
    }

    public boolean isEmpty() {
        return view.isEmpty();
    }

    /** View index of the current row, -1 when there is none. */
    public int getRow() {
        return currentRow() == null ? -1 : cursor;
    }

    public long getLongRow() {
        return getRow();
    }

    /**
     * True when there is a current row and the cursor has not run off an end: next() at the last
     * row (or prior() at the first) leaves the cursor there but makes this false until the next
     * move, so {@code first(); while (inBounds()) { ...; next(); }} visits every row once.
     */
    public boolean inBounds() {
        Row row = currentRow();
        return row != null && row != beyondRow;
    }

    /** Internal id of the current row, -1 when there is none. */
    public long getInternalRow() {
        Row row = currentRow();
        return row == null ? -1 : row.id;
    }

    /** Status bits (RowStatus) of the current row, 0 when there is none. */
    public int getStatus() {
        Row row = currentRow();
        return row == null ? 0 : row.status;
    }

    public boolean first() {
        return moveTo(view.isEmpty() ? -1 : 0, false);
    }

    public boolean last() {
        return moveTo(view.size() - 1, false);
    }

    /**
     * Moves to the next row; false (staying put) at the last row. A move whose post was aborted
     * stays put out of bounds too, so first()/inBounds()/next() loops end.
     */
    public boolean next() {
        if (!postBeforeMove()) {
            beyondRow = currentRow();
            return false;
        }
        if (cursor + 1 >= view.size()) {
            beyondRow = currentRow();
            return false;
        }
        return moveTo(cursor + 1, false);
    }

    /** Moves to the previous row; false (staying put) at the first row. */
    public boolean prior() {
        if (!postBeforeMove()) {
            beyondRow = currentRow();
            return false;
        }
        if (cursor <= 0) {
            beyondRow = currentRow();
            return false;
        }
        return moveTo(cursor - 1, false);
    }

    /** Moves to a view row; false when there is no such row. */
    public boolean goToRow(int row) {
        if (row < 0 || row >= view.size()) {
            return false;
        }
        return moveTo(row, true);
    }

    public boolean goToRow(long row) {
        return goToRow((int) row);
    }

    /** Moves to the row with an internal id; false when it is not in the view. */
    public boolean goToInternalRow(long internalRow) {
        if (!postBeforeMove()) {
            return false;
        }
        for (int i = 0; i < view.size(); i++) {
            if (view.get(i).id == internalRow) {
                return moveTo(i, true);
            }
        }
        return false;
    }

    /** Posts an edit before the cursor moves; false when the post was aborted. */
    private boolean postBeforeMove() {
        if (editing) {
            post();
        }
        return !editing;
    }

    /**
     * Moves the cursor; posts an edit first. An explicit move to the current row still tells the
     * NavigationListeners (components re-read the row), except from inside one of them.
     */
    boolean moveTo(int index, boolean explicit) {
        if (!postBeforeMove()) {
            return false;
        }
        ensureOpen();
        if (index >= view.size()) {
            index = view.size() - 1;
        }
        int old = cursor;
        Row oldRow = currentRow();
        cursor = index;
        beyondRow = null;
        if (oldRow != currentRow() || old != cursor || (explicit && !navigating)) {
            fireNavigated(old, cursor);
        }
        return cursor >= 0;
    }

    /**
     * Searches the view for a row whose columns (those of the given row, by name) equal the
     * given values, and moves there. Options (Locate): from the first row (default), LAST, NEXT or
     * PRIOR from the current row; CASE_INSENSITIVE and PARTIAL (prefix) for strings.
     */
    public boolean locate(ReadRow values, int options) {
        Column[] keyColumns = values.columnArray();
        int[] ordinals = new int[keyColumns.length];
        for (int k = 0; k < keyColumns.length; k++) {
            ordinals[k] = requireIndex(keyColumns[k].getColumnName());
        }
        int start;
        int step;
        if ((options & Locate.NEXT) != 0) {
            start = cursor + 1;
            step = 1;
        } else if ((options & Locate.PRIOR) != 0) {
            start = cursor - 1;
            step = -1;
        } else if ((options & Locate.LAST) != 0) {
            start = view.size() - 1;
            step = -1;
        } else {
            start = 0;
            step = 1;
        }
        boolean ignoreCase = (options & Locate.CASE_INSENSITIVE) != 0;
        boolean partial = (options & Locate.PARTIAL) != 0;
        for (int i = start; i >= 0 && i < view.size(); i += step) {
            Row row = view.get(i);
            Object[] vals = editing && i == cursor ? editValues : row.values;
            boolean match = true;
            for (int k = 0; k < ordinals.length && match; k++) {
                Object have = valueOf(row, vals, ordinals[k]);
                Object want = values.rawValue(k);
                match = matches(have, want, ignoreCase, partial);
            }
            if (match) {
                moveTo(i, true);
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object have, Object want, boolean ignoreCase, boolean partial) {
        if (have == null || want == null) {
            return have == null && want == null;
        }
        if ((ignoreCase || partial) && (have instanceof String || want instanceof String)) {
            String h = String.valueOf(have);
            String w = String.valueOf(want);
            if (ignoreCase) {
                h = h.toUpperCase();
                w = w.toUpperCase();
            }
            return partial ? h.startsWith(w) : h.equals(w);
        }
        return Variant.sameValue(have, want);
    }

    // ---- random access to view rows ----

    private Row viewRow(int row) {
        if (row < 0 || row >= view.size()) {
            throw new DataSetException(ValidationException.INVALID_VALUE, "Row out of range: " + row);
        }
        return view.get(row);
    }

    private Object[] valuesOf(int viewIndex, Row row) {
        return editing && viewIndex == cursor ? editValues : row.values;
    }

    /** Reads a column of a view row without moving the cursor. */
    public void getVariant(int columnIndex, int row, Variant value) {
        Row r = viewRow(row);
        Object raw = valueOf(r, valuesOf(row, r), requireIndex(columnIndex));
        value.setRaw(columns[columnIndex].valueType(raw), raw);
    }

    public void getVariant(String columnName, int row, Variant value) {
        getVariant(requireIndex(columnName), row, value);
    }

    public void getVariant(String columnName, long row, Variant value) {
        getVariant(requireIndex(columnName), (int) row, value);
    }

    /** Copies the current row's values into the row (columns matched by name). */
    public void getDataRow(ReadWriteRow destination) {
        Row r = currentRow();
        if (r == null) {
            throw new DataSetException(ValidationException.INVALID_VALUE, "No current row");
        }
        copyRow(r, valuesOf(cursor, r), destination);
    }

    /** Copies the values of a view row into the row (columns matched by name). */
    public void getDataRow(int row, ReadWriteRow destination) {
        Row r = viewRow(row);
        copyRow(r, valuesOf(row, r), destination);
    }

    void copyRow(Row r, Object[] values, ReadWriteRow destination) {
        new RowReader(r, values).copyTo(destination);
    }

    // =====================================================================================
    // Editing
    // =====================================================================================

    public boolean isEditing() {
        return editing;
    }

    public boolean isEditingNewRow() {
        return editing && editingNew;
    }

    /** Starts editing the current row (EditListener.modifying); inserts a row when there is none. */
    public void editRow() {
        beginEdit(false);
        sendModifying();
    }

    private void beginEdit(boolean quiet) {
        if (editing) {
            return;
        }
        ensureOpen();
        Row row = currentRow();
        if (row == null) {
            insertRow(false);
            return;
        }
        if (!quiet) {
            checkNotReadOnly();
            if (!enableUpdate) {
                throw new ValidationException(ValidationException.UPDATE_NOT_ALLOWED,
                        "Updates are not allowed", null);
            }
        }
        editValues = row.values.clone();
        editing = true;
        editingNew = false;
        modifyingSent = false;
    }

    private void sendModifying() {
        if (!modifyingSent) {
            modifyingSent = true;
            try {
                fireEdit(l -> l.modifying(this));
            } catch (Exception e) {
                modifyingSent = false;
                if (!editingNew) {
                    cancelQuietly();
                }
                throw DataSetException.wrap(e);
            }
        }
    }

    private void checkNotReadOnly() {
        if (readOnly) {
            throw new ValidationException(ValidationException.READ_ONLY_DATASET,
                    "The data set is read-only", null);
        }
    }

    /**
     * Sets a value of the current row: starts the edit, runs validate (which may change the
     * value or refuse it) and changed of the column's and the data set's ColumnChangeListeners,
     * and tells the DataChangeListeners. A value equal to the stored one starts no edit.
     */
    void setValue(int index, Variant value, boolean validate) {
        Column column = columns[index];
        if (column.isCalculated()) {
            throw new ValidationException(ValidationException.READ_ONLY_COLUMN,
                    "Column " + column.getColumnName() + " is calculated", column);
        }
        Object raw = caseOf(column, column.coerce(value));
        Object[] inner = validating.get(index);
        if (inner != null && editing) {
            // Set by a validate of this very column: store it as it is; the outer set keeps it.
            editValues[index] = raw;
            inner[0] = raw;
            inner[1] = Boolean.TRUE;
            fireDataChanged(DataChangeEvent.ROW_CHANGED, cursor);
            return;
        }
        if (!editing) {
            Row row = currentRow();
            if (row != null && Variant.sameValue(raw, row.values[index])) {
                return;
            }
        }
        beginEdit(false);
        sendModifying();
        Variant v = new Variant();
        v.setRaw(column.valueType(raw), raw);
        if (validate) {
            Object[] setInside = new Object[2];
            validating.put(index, setInside);
            try {
                List<ColumnChangeListener> own = column.changeListeners();
                if (own != null) {
                    for (ColumnChangeListener l : listeners(own)) {
                        l.validate(this, column, v);
                    }
                }
                for (ColumnChangeListener l : listeners(columnChangeListeners)) {
                    l.validate(this, column, v);
                }
            } catch (Exception e) {
                throw DataSetException.wrap(e);
            } finally {
                validating.remove(index);
            }
            raw = setInside[1] != null ? setInside[0] : caseOf(column, column.coerce(v));
            v.setRaw(column.valueType(raw), raw);
        }
        if (!editing) {
            // A listener ended the edit (e.g. posted the row); start again for this value.
            beginEdit(false);
        }
        editValues[index] = raw;
        if (validate) {
            // A set of this column from its own changed listener is stored without listeners.
            validating.put(index, new Object[2]);
            try {
                List<ColumnChangeListener> own = column.changeListeners();
                if (own != null) {
                    for (ColumnChangeListener l : listeners(own)) {
                        l.changed(this, column, v);
                    }
                }
                for (ColumnChangeListener l : listeners(columnChangeListeners)) {
                    l.changed(this, column, v);
                }
            } finally {
                validating.remove(index);
            }
        }
        fireDataChanged(DataChangeEvent.ROW_CHANGED, cursor);
    }

    private static Object caseOf(Column column, Object raw) {
        if (raw instanceof String && column.getCharacterCase() != CharacterCase.normal) {
            return column.getCharacterCase().apply((String) raw);
        }
        return raw;
    }

    /**
     * Sets a value of the current row without validation and without column listeners (the edit
     * is started without EditListener.modifying); post() commits it as usual.
     */
    public void loadValue(int index, Variant value) {
        Column column = columns[requireIndex(index)];
        if (column.isCalculated()) {
            return;
        }
        beginEdit(true);
        editValues[index] = column.coerce(value);
        fireDataChanged(DataChangeEvent.ROW_CHANGED, cursor);
    }

    public void loadValue(String columnName, Variant value) {
        loadValue(requireIndex(columnName), value);
    }

    /**
     * Inserts a new row before or after the current row and starts editing it. Column defaults
     * are filled in; EditListener.inserting may refuse, inserted follows.
     */
    public void insertRow(boolean before) {
        ensureOpen();
        if (!postBeforeMove()) {
            return;
        }
        checkNotReadOnly();
        if (!enableInsert) {
            throw new ValidationException(ValidationException.INSERT_NOT_ALLOWED,
                    "Inserts are not allowed", null);
        }
        fireEdit(l -> l.inserting(this));
        Object[] values = new Object[columns.length];
        Row row = new Row(nextId++, values, RowStatus.INSERTED);
        Row current = currentRow();
        int viewAt;
        if (current == null) {
            rows.add(row);
            viewAt = view.size();
        } else {
            int storageAt = rows.indexOf(current);
            rows.add(before ? storageAt : storageAt + 1, row);
            viewAt = before ? cursor : cursor + 1;
        }
        view.add(viewAt, row);
        int old = cursor;
        cursor = viewAt;
        beyondRow = null;
        editing = true;
        editingNew = true;
        editValues = values.clone();
        modifyingSent = false;
        version++;
        fireDataChanged(DataChangeEvent.ROW_ADDED, viewAt);
        fireNavigated(old, cursor);
        fireEdit(l -> l.inserted(this));
    }

    /**
     * Commits the edit of the current row: DataChangeListener.postRow, then EditListener
     * adding/added (new row) or updating/updated. The row is then placed by the sort order and
     * leaves the view when it no longer passes the filter. No edit: nothing happens.
     */
    public void post() {
        if (!editing) {
            return;
        }
        try {
            DataChangeEvent event = new DataChangeEvent(this, DataChangeEvent.POST_ROW, cursor);
            for (DataChangeListener l : listeners(dataChangeListeners)) {
                l.postRow(event);
            }
        } catch (Exception e) {
            throw DataSetException.wrap(e);
        }
        if (!editing) {
            return;
        }
        Row row = currentRow();
        boolean isNew = editingNew;
        try {
            if (isNew) {
                fireEdit(l -> l.adding(this, this));
            } else {
                ReadRow oldRow = new RowReader(row, row.values);
                fireEdit(l -> l.updating(this, this, oldRow));
            }
        } catch (Exception e) {
            DataSetException error = DataSetException.wrap(e);
            ErrorResponse response = new ErrorResponse();
            for (EditListener l : listeners(editListeners)) {
                if (isNew) {
                    l.addError(this, this, error, response);
                } else {
                    l.updateError(this, this, error, response);
                }
            }
            if (response.isAbort()) {
                return;
            }
            throw error;
        }
        if (!editing) {
            return;
        }
        commitEdit(row, isNew);
        if (isNew) {
            fireEdit(l -> l.added(this));
        } else {
            fireEdit(l -> l.updated(this));
        }
    }

    private void commitEdit(Row row, boolean isNew) {
        Object[] values = editValues;
        editing = false;
        editingNew = false;
        editValues = null;
        modifyingSent = false;
        if (isNew) {
            row.values = values;
            row.status = RowStatus.INSERTED;
        } else if (!sameValues(row.values, values)) {
            if ((row.status & (RowStatus.INSERTED | RowStatus.UPDATED)) == 0) {
                row.original = row.values;
                row.status = RowStatus.UPDATED;
            } else {
                row.status &= ~RowStatus.PENDING_RESOLVED;
            }
            row.values = values;
        }
        version++;
        placePostedRow(row);
    }

    private static boolean sameValues(Object[] a, Object[] b) {
        for (int i = 0; i < a.length; i++) {
            if (!Variant.sameValue(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /** Puts a posted row where the filter and sort order want it, following it with the cursor. */
    private void placePostedRow(Row row) {
        int at = view.indexOf(row);
        if (at < 0) {
            return;
        }
        if (!passesFilter(row)) {
            view.remove(at);
            int old = cursor;
            if (cursor >= view.size()) {
                cursor = view.size() - 1;
            }
            fireDataChanged(DataChangeEvent.ROW_DELETED, at);
            fireNavigated(old, cursor);
            return;
        }
        if (sort != null) {
            view.remove(at);
            Comparator<Row> order = comparator(sort);
            int to = view.size();
            for (int i = 0; i < view.size(); i++) {
                if (order.compare(row, view.get(i)) < 0) {
                    to = i;
                    break;
                }
            }
            view.add(to, row);
            if (to != at) {
                if (cursor == at) {
                    cursor = to;
                }
                fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
                return;
            }
        }
        fireDataChanged(DataChangeEvent.ROW_CHANGED, at);
    }

    /** Drops the edit of the current row (EditListener.canceling first); a new row goes away. */
    public void cancel() {
        if (!editing) {
            return;
        }
        fireEdit(l -> l.canceling(this));
        cancelQuietly();
    }

    void cancelQuietly() {
        if (!editing) {
            return;
        }
        boolean isNew = editingNew;
        editing = false;
        editingNew = false;
        editValues = null;
        modifyingSent = false;
        if (isNew) {
            Row row = currentRow();
            int at = cursor;
            rows.remove(row);
            view.remove(row);
            version++;
            int old = cursor;
            if (cursor >= view.size()) {
                cursor = view.size() - 1;
            } else if (cursor > 0 && !view.isEmpty()) {
                // Back to the row the new one was inserted after.
                cursor = cursor - 1;
            }
            fireDataChanged(DataChangeEvent.ROW_DELETED, at);
            fireNavigated(old, cursor);
        } else {
            fireDataChanged(DataChangeEvent.ROW_CHANGED, cursor);
        }
    }

    /**
     * Deletes the current row (EditListener.deleting may refuse, deleted follows). A new row is
     * just dropped; a loaded row stays as DELETED for saving.
     */
    public void deleteRow() {
        if (editing && editingNew) {
            cancel();
            return;
        }
        Row row = currentRow();
        if (row == null) {
            return;
        }
        checkNotReadOnly();
        if (!enableDelete) {
            throw new ValidationException(ValidationException.DELETE_NOT_ALLOWED,
                    "Deletes are not allowed", null);
        }
        try {
            fireEdit(l -> l.deleting(this));
        } catch (Exception e) {
            DataSetException error = DataSetException.wrap(e);
            ErrorResponse response = new ErrorResponse();
            for (EditListener l : listeners(editListeners)) {
                l.deleteError(this, error, response);
            }
            if (response.isAbort()) {
                return;
            }
            throw error;
        }
        if (editing) {
            editing = false;
            editValues = null;
            modifyingSent = false;
        }
        removeRow(row, true);
        fireEdit(l -> l.deleted(this));
    }

    /** Removes the current row as if it had never been there (no delete status). */
    public void emptyRow() {
        Row row = currentRow();
        if (row == null) {
            return;
        }
        if (editing) {
            editing = false;
            editValues = null;
            modifyingSent = false;
        }
        removeRow(row, false);
    }

    private void removeRow(Row row, boolean recorded) {
        int at = view.indexOf(row);
        if (!recorded || (row.status & RowStatus.INSERTED) != 0) {
            rows.remove(row);
        } else {
            row.status = RowStatus.DELETED | (row.status & RowStatus.PENDING_RESOLVED);
        }
        version++;
        if (at >= 0) {
            view.remove(at);
            int old = cursor;
            if (cursor >= view.size()) {
                cursor = view.size() - 1;
            }
            fireDataChanged(DataChangeEvent.ROW_DELETED, at);
            fireNavigated(old, cursor);
        }
    }

    /** Deletes every row of the view, one by one as deleteRow does. */
    public void deleteAllRows() {
        if (editing && editingNew) {
            cancel();
        }
        boolean events = eventsEnabled;
        eventsEnabled = false;
        try {
            first();
            while (!view.isEmpty()) {
                int before = view.size();
                deleteRow();
                if (view.size() == before) {
                    break;
                }
            }
        } finally {
            eventsEnabled = events;
        }
        fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
        fireNavigated(-1, cursor);
    }

    /** Removes the rows of the view as if they had never been there (no delete status). */
    public void emptyAllRows() {
        cancelQuietly();
        for (Row row : view) {
            rows.remove(row);
        }
        view.clear();
        cursor = -1;
        version++;
        fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
        fireNavigated(-1, -1);
    }

    /**
     * Adds a row with the values of the given row (by column name) as a new (INSERTED) row,
     * without moving the cursor (EditListener adding/added).
     */
    public void addRow(ReadRow source) {
        ensureOpen();
        if (!postBeforeMove()) {
            return;
        }
        checkNotReadOnly();
        if (!enableInsert) {
            throw new ValidationException(ValidationException.INSERT_NOT_ALLOWED,
                    "Inserts are not allowed", null);
        }
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isCalculated()) {
                continue;
            }
            int from = source.indexOf(columns[i].getColumnName());
            values[i] = from >= 0 ? columns[i].coerce(source.rawValue(from)) : null;
        }
        DataRow newRow = new DataRow(this);
        for (int i = 0; i < columns.length; i++) {
            newRow.storeQuietly(i, values[i]);
        }
        try {
            fireEdit(l -> l.adding(this, newRow));
        } catch (Exception e) {
            DataSetException error = DataSetException.wrap(e);
            ErrorResponse response = new ErrorResponse();
            for (EditListener l : listeners(editListeners)) {
                l.addError(this, newRow, error, response);
            }
            if (response.isAbort()) {
                return;
            }
            throw error;
        }
        Row row = new Row(nextId++, values, RowStatus.INSERTED);
        rows.add(row);
        version++;
        if (passesFilter(row)) {
            int at = view.size();
            if (sort != null) {
                Comparator<Row> order = comparator(sort);
                for (int i = 0; i < view.size(); i++) {
                    if (order.compare(row, view.get(i)) < 0) {
                        at = i;
                        break;
                    }
                }
            }
            view.add(at, row);
            if (cursor >= at) {
                cursor++;
            }
            fireDataChanged(DataChangeEvent.ROW_ADDED, at);
            if (cursor < 0) {
                cursor = 0;
                fireNavigated(-1, 0);
            }
        }
        fireEdit(l -> l.added(this));
    }

    // =====================================================================================
    // Change status
    // =====================================================================================

    /** True when rows were inserted, updated or deleted since load or the last merge. */
    public boolean changesPending() {
        for (Row row : rows) {
            if ((row.status & (RowStatus.INSERTED | RowStatus.UPDATED | RowStatus.DELETED)) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes the posted changes the new baseline: deleted rows go, all others become LOADED. An
     * edit in progress stays in progress. The flag is accepted for compatibility and not used.
     */
    public void mergeChanges(boolean flag) {
        rows.removeIf(Row::deleted);
        for (Row row : rows) {
            if (editing && editingNew && row == currentRow()) {
                continue;
            }
            row.status = RowStatus.LOADED;
            row.original = null;
        }
        version++;
    }

    /**
     * Ends the pending state of the rows marked PENDING_RESOLVED (see ProviderHelp): when resolved,
     * deleted rows go and inserted/updated rows become LOADED; otherwise they keep their change
     * status (and can be saved again).
     */
    public void resetPendingStatus(boolean resolved) {
        List<Row> gone = new ArrayList<>();
        for (Row row : rows) {
            if ((row.status & RowStatus.PENDING_RESOLVED) != 0) {
                row.status &= ~RowStatus.PENDING_RESOLVED;
                if (resolved) {
                    if (row.deleted()) {
                        gone.add(row);
                    } else {
                        row.status = RowStatus.LOADED;
                        row.original = null;
                    }
                }
            }
        }
        rows.removeAll(gone);
        version++;
    }

    Row storedRow(long internalRow) {
        for (Row row : rows) {
            if (row.id == internalRow) {
                return row;
            }
        }
        return null;
    }

    // =====================================================================================
    // Filter and sort
    // =====================================================================================

    /** Sets the row filter; only one can be set (TooManyListenersException for a second one). */
    public void addRowFilterListener(RowFilterListener listener) throws TooManyListenersException {
        if (rowFilterListener != null && rowFilterListener != listener) {
            throw new TooManyListenersException("A row filter is already set");
        }
        rowFilterListener = listener;
        refilter();
    }

    public void removeRowFilterListener(RowFilterListener listener) {
        if (rowFilterListener == listener) {
            rowFilterListener = null;
            refilter();
        }
    }

    public RowFilterListener getRowFilterListener() {
        return rowFilterListener;
    }

    /** Applies the row filter again to all rows (posting an edit first). */
    public void refilter() {
        if (editing) {
            post();
        }
        rebuildView();
    }

    boolean passesFilter(Row row) {
        if (rowFilterListener == null) {
            return true;
        }
        RowFilterResponse response = new RowFilterResponse();
        rowFilterListener.filterRow(new RowReader(row, row.values), response);
        return response.canAdd();
    }

    public SortDescriptor getSort() {
        return sort;
    }

    /** Orders the view by the descriptor (null: storage order), posting an edit first. */
    public void setSort(SortDescriptor sort) {
        if (editing) {
            post();
        }
        this.sort = sort;
        rebuildView();
    }

    Comparator<Row> comparator(SortDescriptor descriptor) {
        String[] keys = descriptor.getKeys();
        int[] ordinals = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            ordinals[i] = requireIndex(keys[i]);
        }
        Collator collator = descriptor.collator();
        boolean ignoreCase = descriptor.isCaseInsensitive();
        return (a, b) -> {
            for (int i = 0; i < ordinals.length; i++) {
                Object va = valueOf(a, a.values, ordinals[i]);
                Object vb = valueOf(b, b.values, ordinals[i]);
                int c;
                if (ignoreCase && va instanceof String && vb instanceof String) {
                    c = String.CASE_INSENSITIVE_ORDER.compare((String) va, (String) vb);
                } else {
                    c = Variant.compareValues(va, vb, collator);
                }
                if (c != 0) {
                    return descriptor.isDescending(i) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** Rebuilds the view from storage; keeps the current row when it is still shown. */
    void rebuildView() {
        Row current = currentRow();
        ArrayList<Row> v = new ArrayList<>();
        for (Row row : rows) {
            if (!row.deleted() && ((editing && editingNew && row == current) || passesFilter(row))) {
                v.add(row);
            }
        }
        if (sort != null && sort.getKeys().length > 0) {
            Collections.sort(v, comparator(sort));
        }
        int old = cursor;
        view = v;
        int at = current == null ? -1 : v.indexOf(current);
        if (at >= 0) {
            cursor = at;
        } else {
            if (editing) {
                editing = false;
                editingNew = false;
                editValues = null;
            }
            cursor = v.isEmpty() ? -1 : Math.min(Math.max(old, 0), v.size() - 1);
        }
        fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
        if (current != currentRow() || old != cursor) {
            fireNavigated(old, cursor);
        }
    }

    // =====================================================================================
    // Calculated columns
    // =====================================================================================

    public void addCalcFieldsListener(CalcFieldsListener listener) {
        calcFieldsListener = listener;
        clearCaches();
    }

    public CalcFieldsListener getCalcFieldsListener() {
        return calcFieldsListener;
    }

    private Object calculate(Row row, Object[] values, int index) {
        if (calcFieldsListener == null) {
            return values[index];
        }
        DataRow changed = new DataRow(this);
        DataRow calc = new DataRow(this);
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getCalcType() != CalcType.CALC) {
                changed.storeQuietly(i, i == index ? null : valueOf(row, values, i));
            }
        }
        calcFieldsListener.calcFields(changed, calc, !(editing && row == currentRow()));
        return calc.rawValue(index);
    }

    private Object lookup(Column column, Object[] values) {
        PickListDescriptor pick = column.getPickList();
        DataSet source = pick.getPickListDataSet();
        String[] destination = pick.getDestinationColumns();
        String[] keys = pick.getPickListColumns();
        String display = pick.getLookupDisplayColumn();
        if (source == null || destination == null || keys == null || display == null) {
            return null;
        }
        List<Variant> key = new ArrayList<>(destination.length);
        for (String name : destination) {
            Variant v = new Variant();
            Object raw = values[requireIndex(name)];
            v.setRaw(raw == null ? Variant.ASSIGNED_NULL : Variant.typeOf(raw), raw);
            key.add(v);
        }
        Object[] cached = lookupCache.get(column);
        if (cached == null || cached[0] != source || (Integer) cached[1] != source.version) {
            Map<List<Variant>, Object> map = new HashMap<>();
            int displayIndex = source.indexOf(display);
            int[] keyIndexes = new int[keys.length];
            for (int k = 0; k < keys.length; k++) {
                keyIndexes[k] = source.indexOf(keys[k]);
            }
            if (displayIndex >= 0) {
                for (Row row : source.rows) {
                    if (row.deleted()) {
                        continue;
                    }
                    List<Variant> rowKey = new ArrayList<>(keys.length);
                    for (int keyIndex : keyIndexes) {
                        Variant v = new Variant();
                        Object raw = keyIndex < 0 ? null : source.valueOf(row, row.values, keyIndex);
                        v.setRaw(raw == null ? Variant.ASSIGNED_NULL : Variant.typeOf(raw), raw);
                        rowKey.add(v);
                    }
                    map.putIfAbsent(rowKey, source.valueOf(row, row.values, displayIndex));
                }
            }
            cached = new Object[] { source, source.version, map };
            lookupCache.put(column, cached);
        }
        @SuppressWarnings("unchecked")
        Map<List<Variant>, Object> map = (Map<List<Variant>, Object>) cached[2];
        Object found = map.get(key);
        return found == null ? null : column.coerce(found);
    }

    private Object aggregate(Column column, Row current, Object[] currentValues) {
        AggDescriptor agg = column.getAgg();
        int valueIndex = indexOf(agg.getAggColumn());
        if (valueIndex < 0 || agg.getAggOperator() == null) {
            return null;
        }
        String[] group = agg.getGroupColumns();
        int[] groupIndexes = new int[group == null ? 0 : group.length];
        for (int g = 0; g < groupIndexes.length; g++) {
            groupIndexes[g] = requireIndex(group[g]);
        }
        boolean useCache = groupIndexes.length == 0 && !editing;
        if (useCache) {
            Object[] cached = aggCache.get(column);
            if (cached != null && (Integer) cached[0] == version) {
                return cached[1];
            }
        }
        List<Object> values = new ArrayList<>();
        Row editRow = editing ? currentRow() : null;
        for (Row row : rows) {
            if (row.deleted()) {
                continue;
            }
            Object[] vals = row == editRow ? editValues : row.values;
            boolean inGroup = true;
            for (int g : groupIndexes) {
                if (!Variant.sameValue(vals[g], currentValues[g])) {
                    inGroup = false;
                    break;
                }
            }
            if (inGroup) {
                values.add(vals[valueIndex]);
            }
        }
        Object result = column.coerce(agg.getAggOperator().aggregate(values));
        if (useCache) {
            aggCache.put(column, new Object[] { version, result });
        }
        return result;
    }

    void clearCaches() {
        aggCache.clear();
        lookupCache.clear();
        version++;
    }

    // =====================================================================================
    // Listeners and events
    // =====================================================================================

    private static <T> List<T> listeners(List<T> list) {
        return list.isEmpty() ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** One EditListener method called with its arguments. */
    private interface EditCall {
        void on(EditListener listener) throws Exception;
    }

    /** Calls every EditListener; an exception comes out as DataSetException (see wrap). */
    private void fireEdit(EditCall call) {
        try {
            for (EditListener l : listeners(editListeners)) {
                call.on(l);
            }
        } catch (Exception e) {
            throw DataSetException.wrap(e);
        }
    }

    public void addEditListener(EditListener listener) {
        add(editListeners, listener);
    }

    public void addDataChangeListener(DataChangeListener listener) {
        add(dataChangeListeners, listener);
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        dataChangeListeners.remove(listener);
    }

    public void addNavigationListener(NavigationListener listener) {
        add(navigationListeners, listener);
    }

    public void removeNavigationListener(NavigationListener listener) {
        navigationListeners.remove(listener);
    }

    /** A ColumnChangeListener for every column of this data set. */
    public void addColumnChangeListener(ColumnChangeListener listener) {
        add(columnChangeListeners, listener);
    }

    public void addAccessListener(AccessListener listener) {
        add(accessListeners, listener);
    }

    public void removeAccessListener(AccessListener listener) {
        accessListeners.remove(listener);
    }

    private static <T> void add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public boolean isEnableDataSetEvents() {
        return eventsEnabled;
    }

    /**
     * Switches DataChangeEvents and NavigationEvents off or on; switching on sends one
     * DATA_CHANGED and one navigation event so components catch up.
     */
    public void enableDataSetEvents(boolean enable) {
        boolean was = eventsEnabled;
        eventsEnabled = enable;
        if (enable && !was) {
            fireDataChanged(DataChangeEvent.DATA_CHANGED, -1);
            fireNavigated(cursor, cursor);
        }
    }

    void fireDataChanged(int id, int row) {
        if (!eventsEnabled || dataChangeListeners.isEmpty()) {
            return;
        }
        DataChangeEvent event = new DataChangeEvent(this, id, row);
        for (DataChangeListener l : listeners(dataChangeListeners)) {
            l.dataChanged(event);
        }
    }

    void fireNavigated(int oldRow, int newRow) {
        if (!eventsEnabled || navigationListeners.isEmpty()) {
            return;
        }
        boolean was = navigating;
        navigating = true;
        try {
            NavigationEvent event = new NavigationEvent(this);
            for (NavigationListener l : listeners(navigationListeners)) {
                l.navigated(event);
            }
        } finally {
            navigating = was;
        }
    }

    void fireAccess(int id, int reason) {
        if (accessListeners.isEmpty()) {
            return;
        }
        AccessEvent event = new AccessEvent(this, id, reason);
        for (AccessListener l : listeners(accessListeners)) {
            l.accessChange(event);
        }
    }
}
