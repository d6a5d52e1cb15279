/*
 * Converts between dataset storage (StorageDataSet, DataSet, rows and columns) and econnect
 * records (RecordSet, DeltaRecordSet, Record) through static methods that hold no state. Loading
 * fills a data set in load mode, using startLoading, one loadRow per record and endLoading. Saving
 * builds a Record per row, or per changed row for a delta. For a round trip to the server,
 * saveToDeltaRecordSet collects the changes, backfillFromDeltaRecordSet writes the server's
 * returned values into the same internal rows, and resetStatus makes the result the new unchanged
 * state. The structure methods translate Column and RecordFieldFormat in both directions and build
 * analysis result columns, aggregates included, from definition records.
 */
package com.jalratro.workbench.clientdataset;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.AggOperator;
import com.borland.dx.dataset.AvgAggOperator;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.CountAggOperator;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.MinAggOperator;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowStatus;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.awt.Component;
import java.awt.Container;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

/**
 * Moves data between data sets and records: record sets are loaded as unchanged rows, the rows or
 * the changes of a data set are saved into record sets and delta record sets, and values the server
 * assigned while saving are written back. Columns and record field formats are matched by name,
 * ignoring case; econnect data types map to variant types as NUMBER - BIGDECIMAL, DATE, TIME,
 * TIMESTAMP - the same, CHAR/VARCHAR/CLOB - STRING, the binary types and OBJECT - OBJECT.
 */
public class DataSetHelper {
    /**
     * Only the static methods are meant for use, so no instance is ever created.
     */
    private DataSetHelper() {
    }

    // ------------------------------------------------------------------ loading

    /**
     * Appends the records as unchanged (loaded) rows. A data set without columns first takes one
     * column per field of the record set's format.
     */
    public static void loadFromRecordSet(StorageDataSet dataSet, RecordSet recordSet) {
        // A maxRows of -1 means no row limit.
        loadFromRecordSet(dataSet, recordSet, false, null, -1);
    }

    /**
     * As loadFromRecordSet(dataSet, recordSet); with withMeta the fields of the format that the
     * data set has no column for are added as columns first. The canceler, when given, is polled
     * between rows; a cancel stops the load after the rows loaded so far.
     */
    public static void loadFromRecordSet(StorageDataSet dataSet, RecordSet recordSet,
            boolean withMeta, LoadCanceler canceler) {
        loadFromRecordSet(dataSet, recordSet, withMeta, canceler, -1);
    }

    /** As the four-argument form, loading at most maxRows records (all when maxRows < 0). */
    public static void loadFromRecordSet(StorageDataSet dataSet, RecordSet recordSet,
            boolean withMeta, LoadCanceler canceler, int maxRows) {
        // A null record set changes nothing: no columns are added and the canceler is not reset.
        if (recordSet == null) {
            return;
        }
        if (canceler != null) {
            // The cancel flag is reset first, so a cancel left over from an earlier load does not
            // stop this one at the first row.
            canceler.clearCancelled();
        }
        // Columns are added before getColumns is read, so the new columns are included in the
        // field mapping below.
        if (withMeta || dataSet.getColumnCount() == 0) {
            addMissingColumns(dataSet, recordSet.getFormat());
        }

        Column[] columns = dataSet.getColumns();
        int[] fieldIndexes = new int[columns.length];
        RecordFormat format = recordSet.getFormat();
        // fieldIndexes holds, for each column ordinal, the field position in the format, or -1.
        // For example, columns ID, NAME and a calculated TOTAL against fields NAME, ID give {1, 0,
        // -1}.
        for (int c = 0; c < columns.length; c++) {
            RecordFieldFormat field = columns[c].isCalculated() ? null
                    : format.getField(columns[c].getColumnName());
            fieldIndexes[c] = field == null ? -1 : field.getIndex();
        }

        int count = recordSet.recordCount();
        // maxRows 0 loads no rows; a maxRows of 10 against 3 records loads 3.
        if (maxRows >= 0 && maxRows < count) {
            count = maxRows;
        }
        // startLoading gives one Variant per column. The same array is refilled for every record
        // and loadRow stores its current contents as a row with LOADED status.
        Variant[] values = dataSet.startLoading(canceler, RowStatus.LOADED, false);
        try {
            for (int r = 0; r < count; r++) {
                // A cancel keeps the rows already loaded; endLoading still runs in the finally
                // block.
                if (canceler != null && canceler.isCancelled()) {
                    break;
                }
                Record record = recordSet.getRecord(r);
                for (int c = 0; c < columns.length; c++) {
                    // The bounds check also covers a record with fewer fields than its format's
                    // index. Such a column, like an unmatched one, gets an assigned null.
                    if (fieldIndexes[c] < 0 || fieldIndexes[c] >= record.fieldCount()) {
                        values[c].setAssignedNull();
                    } else {
                        // The column's own data type decides the conversion, so a NUMBER field
                        // loaded into a STRING column arrives as text.
                        loadValueFromField(columns[c].getDataType(), values[c],
                                record.getField(fieldIndexes[c]));
                    }
                }
                dataSet.loadRow();
            }
        } finally {
            // endLoading sits in finally, so the data set leaves load mode even when a conversion
            // throws part way through.
            dataSet.endLoading();
        }
    }

    /**
     * Sets the current row's columns from the fields of the same name (columns the record has no
     * field for, and calculated columns, are left alone); the values are set without column
     * validation, as loaded values. The caller posts the row.
     */
    public static void loadRowFromRecord(StorageDataSet dataSet, Record record) {
        loadRowFromRecord(dataSet, record, false);
    }

    /** As loadRowFromRecord(dataSet, record); with post the row is posted afterwards. */
    public static void loadRowFromRecord(StorageDataSet dataSet, Record record, boolean post) {
        Column[] columns = dataSet.getColumns();
        for (int c = 0; c < columns.length; c++) {
            if (columns[c].isCalculated()) {
                continue;
            }
            // The field is looked up by the column's name, but the value is set by column ordinal
            // c.
            RecordField field = record.getField(columns[c].getColumnName());
            if (field != null) {
                dataSet.loadValue(c, getValueFromField(columns[c].getDataType(), field));
            }
        }
        if (post) {
            dataSet.post();
        }
    }

    /**
     * Puts the value of a field into the variant, converted to the variant type (0: the type that
     * holds the field's own data type). A missing field gives an unassigned null, a null value an
     * assigned null.
     */
    public static void loadValueFromField(int variantType, Variant value, RecordField field) {
        if (field == null) {
            value.setUnassignedNull();
            return;
        }
        int type = variantType;
        // When no type is requested, the variant takes the type that Column.variantTypeOf gives
        // for the field's data type.
        if (type == Variant.UNASSIGNED_NULL || type == Variant.ASSIGNED_NULL) {
            type = Column.variantTypeOf(field.getType());
        }
        Object object = field.getAsObject();
        if (object == null) {
            value.setAssignedNull();
        } else {
            // setAsObject converts the field's object to the chosen variant type.
            value.setAsObject(object, type);
        }
    }

    /** The value of a field as a variant of the given type (see loadValueFromField). */
    public static Variant getValueFromField(int variantType, RecordField field) {
        Variant value = new Variant();
        loadValueFromField(variantType, value, field);
        return value;
    }

    // ------------------------------------------------------------------ saving

    /**
     * Saves the rows of the data set, in view order (pending edits included, calculated columns
     * computed), as records appended to the record set. With withMeta, or when the record set's
     * format has no fields, the record set is first cleared and takes the columns as its format;
     * otherwise the records keep the record set's format and take the columns of the same name.
     * The canceler, when given, is polled between rows.
     */
    public static void saveToRecordSet(DataSet dataSet, RecordSet recordSet, boolean withMeta,
            LoadCanceler canceler) {
        if (withMeta || recordSet.getFormat().fieldCount() == 0) {
            // The existing records go with the old format when clear(format) installs the new one.
            RecordFormat format = new RecordFormat("@");
            saveMetaToRecordFormat(dataSet, format);
            recordSet.clear(format);
        }
        RecordFormat format = recordSet.getFormat();
        // columnIndexes maps each field position to a column ordinal. A field that has no column
        // (-1) keeps whatever a new Record holds for it.
        int[] columnIndexes = new int[format.fieldCount()];
        for (int f = 0; f < columnIndexes.length; f++) {
            Column column = dataSet.hasColumn(format.getField(f).getName());
            columnIndexes[f] = column == null ? -1 : column.getOrdinal();
        }
        // One Variant is reused for every cell read.
        Variant value = new Variant();
        int rows = dataSet.getRowCount();
        for (int r = 0; r < rows; r++) {
            if (canceler != null && canceler.isCancelled()) {
                break;
            }
            Record record = new Record(format);
            for (int f = 0; f < columnIndexes.length; f++) {
                if (columnIndexes[f] >= 0) {
                    // The getVariant overload that takes ordinal and row reads the row at view
                    // position r, so a filter or sort on the data set shapes what is saved.
                    dataSet.getVariant(columnIndexes[f], r, value);
                    saveValueToField(value, record.getField(f));
                }
            }
            recordSet.append(record);
        }
        // post runs even after a cancel, so the records appended before the cancel are posted.
        recordSet.post();
    }

    /** Copies the values of the row into the record's fields of the same name. */
    public static void saveRowToRecord(ReadRow row, Record record) {
        Variant value = new Variant();
        for (int f = 0; f < record.fieldCount(); f++) {
            RecordField field = record.getField(f);
            // The match is by the field format's name; hasColumn returns the Column or null.
            Column column = row.hasColumn(field.getFormat().getName());
            if (column != null) {
                row.getVariant(column.getColumnName(), value);
                saveValueToField(value, field);
            }
        }
    }

    private static void saveValueToField(Variant value, RecordField field) {
        if (value.isNull()) {
            // Any null variant, assigned or unassigned, becomes a cleared field.
            field.clear();
        } else if (value.getType() == Variant.INPUTSTREAM) {
            // Stream values are read out as a byte array, so the record holds the bytes rather
            // than the stream.
            field.setAsObject(value.getByteArray());
        } else {
            field.setAsObject(value.getAsObject());
        }
    }

    /** saveToDeltaRecordSet(dataSet, delta, false, true): an edit in progress is posted first. */
    public static void saveToDeltaRecordSet(StorageDataSet dataSet, DeltaRecordSet delta) {
        saveToDeltaRecordSet(dataSet, delta, false, true);
    }

    /**
     * Replaces the entries of the delta with the changes of the data set: first the deleted rows
     * (state 3; new record = the row as deleted, old record = the row as loaded), then in storage
     * order the inserted rows (1; new record only) and the updated rows that really differ from
     * their loaded values (2; new and old record). Each entry carries the row's internal row id.
     * A delta without fields takes the columns as its format. With postEdits an edit in progress
     * is posted first (an unposted new row is never saved); with markPending the changed rows are
     * marked pending and resolution begins (ProviderHelp.startResolution): the caller ends it with
     * resetPendingStatus and ProviderHelp.endResolution.
     */
    public static void saveToDeltaRecordSet(DataSet dataSet, DeltaRecordSet delta,
            boolean markPending, boolean postEdits) {
        // Changes are read from the storage data set, which holds every stored row, including
        // deleted ones.
        StorageDataSet storage = dataSet.getStorageDataSet();
        // Posting first makes the pending edit part of the storage changes collected below.
        if (postEdits && dataSet.isEditing()) {
            dataSet.post();
        }
        if (markPending) {
            // postEdits is passed on to startResolution together with the storage.
            ProviderHelp.startResolution(storage, postEdits);
        }

        RecordFormat format = delta.getFormat();
        if (format.fieldCount() == 0) {
            format = new RecordFormat("@");
            saveMetaToRecordFormat(storage, format);
            delta.clear(format);
        } else {
            // A delta that already has fields keeps its format; only its entries are dropped, and
            // records are built in that format.
            delta.clear();
        }

        // Two row buffers are filled again for each internal row instead of being allocated per
        // row.
        DataRow row = new DataRow(storage);
        DataRow original = new DataRow(storage);

        // Deleted rows are written first, whatever their other status bits, so the second loop
        // skips any row that has DELETED set.
        for (long id : storage.getInternalRows(RowStatus.DELETED)) {
            storage.getStoredRow(id, row);
            storage.getOriginalRow(id, original);
            // The internal row id is stored in the entry as an int; backfillFromDeltaRecordSet
            // later reads it back with getId.
            delta.append((int) id, DeltaRecordSet.STATE_DELETED, toRecord(row, format),
                    toRecord(original, format));
        }
        for (long id : storage.getInternalRows(RowStatus.INSERTED | RowStatus.UPDATED)) {
            int status = storage.getStatus(id);
            if ((status & RowStatus.DELETED) != 0) {
                continue;
            }
            storage.getStoredRow(id, row);
            // INSERTED is tested before UPDATED, so a new row that was later edited gives a single
            // ADDED entry with its current values.
            if ((status & RowStatus.INSERTED) != 0) {
                delta.append((int) id, DeltaRecordSet.STATE_ADDED, toRecord(row, format), null);
            } else {
                storage.getOriginalRow(id, original);
                // An edit that was undone by hand gives no entry. For example, NAME changed from
                // "A" to "B" and back to "A" compares equal to the loaded row.
                if (sameValues(row, original)) {
                    continue;
                }
                delta.append((int) id, DeltaRecordSet.STATE_MODIFIED, toRecord(row, format),
                        toRecord(original, format));
            }
        }
    }

    private static Record toRecord(ReadRow row, RecordFormat format) {
        Record record = new Record(format);
        saveRowToRecord(row, record);
        return record;
    }

    /**
     * Both rows come from the same storage, so column ordinals line up. Calculated columns are
     * ignored, and two nulls count as equal.
     */
    private static boolean sameValues(ReadRow a, ReadRow b) {
        Variant va = new Variant();
        Variant vb = new Variant();
        for (int c = 0; c < a.getColumnCount(); c++) {
            if (a.getColumn(c).isCalculated()) {
                continue;
            }
            a.getVariant(c, va);
            b.getVariant(c, vb);
            // The rows differ when exactly one value is null, or when both are set and not equal.
            if (va.isNull() != vb.isNull() || !va.isNull() && !va.equals(vb)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the new values of the added and modified entries of a delta returned by the server
     * (generated keys and the like) into the rows with the entries' internal row ids, column by
     * field name, without events or status change. Rows no longer there are skipped.
     */
    public static void backfillFromDeltaRecordSet(DataSet dataSet, DeltaRecordSet delta) {
        // A null delta, e.g. a server reply without one, writes nothing.
        if (delta == null) {
            return;
        }
        StorageDataSet storage = dataSet.getStorageDataSet();
        Column[] columns = storage.getColumns();
        DataRow stored = new DataRow(storage);
        Variant current = new Variant();
        for (int i = 0; i < delta.recordCount(); i++) {
            int state = delta.getState(i);
            // Deleted entries have no new values to write back.
            if (state != DeltaRecordSet.STATE_ADDED && state != DeltaRecordSet.STATE_MODIFIED) {
                continue;
            }
            long id = delta.getId(i);
            int status = storage.getStatus(id);
            // A status of 0 is taken to mean that the row id no longer exists in storage.
            if (status == 0 || (status & RowStatus.DELETED) != 0) {
                continue;
            }
            storage.getStoredRow(id, stored);
            Record record = delta.getNewRecord(i);
            for (Column column : columns) {
                if (column.isCalculated()) {
                    continue;
                }
                RecordField field = record.getField(column.getColumnName());
                if (field == null) {
                    continue;
                }
                Variant value = getValueFromField(column.getDataType(), field);
                stored.getVariant(column.getColumnName(), current);
                // Only values that changed are written. A null field against a null cell is
                // skipped; a field of 5 against a null cell, or 5 against 4, is written.
                if (value.isNull() ? current.isNull() : !current.isNull() && value.equals(current)) {
                    continue;
                }
                // The write goes to the stored row by id and column name, bypassing the view.
                storage.setStoredValue(id, column.getColumnName(), value);
            }
        }
    }

    /**
     * Makes the rows as they are now the unchanged state: deleted rows go, all others count as
     * loaded, so a later save does not send them again.
     */
    public static void resetStatus(StorageDataSet dataSet) {
        dataSet.mergeChanges(false);
    }

    // ------------------------------------------------------------------ structure

    /** Appends one field format per column (name, caption, data type, length, decimals, width, case). */
    public static void saveMetaToRecordFormat(DataSet dataSet, RecordFormat format) {
        for (Column column : dataSet.getColumns()) {
            // When getRecordFieldFormat gives null, the column falls back to an OBJECT field. An
            // unset precision or scale (below 0) becomes 0, and an unset width becomes -1.
            RecordFieldFormat field = getRecordFieldFormat(column);
            if (field == null) {
                field = new RecordFieldFormat(column.getColumnName(), captionOf(column),
                        DataType.OBJECT, Math.max(column.getPrecision(), 0),
                        Math.max(column.getScale(), 0), column.getWidth() > 0 ? column.getWidth() : -1,
                        econnectCase(column.getCharacterCase()));
            }
            format.appendField(field);
        }
    }

    /**
     * Gives the data set a column for each field of the format it has no column for (all fields
     * when it has no columns); existing columns are kept as they are.
     */
    public static void loadMetaFromRecordFormat(StorageDataSet dataSet, RecordFormat format) {
        addMissingColumns(dataSet, format);
    }

    /**
     * The record field format of a column: its name and caption, the econnect data type of its
     * variant type (text and binary columns defined from the data dictionary keep the dictionary's
     * exact type), precision, scale, width and case. Null for a column whose type was never set and
     * that has no dictionary definition.
     */
    public static RecordFieldFormat getRecordFieldFormat(Column column) {
        // The column's model is copied into its own RecordFieldFormat, and only its type, length,
        // decimals and width are read from it.
        RecordFieldFormat model = column.getModel() == null ? null
                : new RecordFieldFormat(column.getModel());
        int type;
        switch (column.getDataType()) {
        case Variant.BIGDECIMAL:
        case Variant.BYTE:
        case Variant.SHORT:
        case Variant.INT:
        case Variant.LONG:
        case Variant.FLOAT:
        case Variant.DOUBLE:
            type = DataType.NUMBER;
            break;
        case Variant.DATE:
            type = DataType.DATE;
            break;
        case Variant.TIME:
            type = DataType.TIME;
            break;
        case Variant.TIMESTAMP:
            type = DataType.TIMESTAMP;
            break;
        case Variant.STRING:
            // A string column keeps the model's type only when that type also maps to STRING
            // (CHAR, VARCHAR or CLOB); anything else becomes VARCHAR.
            type = model != null && Column.variantTypeOf(model.getType()) == Variant.STRING
                    ? model.getType() : DataType.VARCHAR;
            break;
        case Variant.INPUTSTREAM:
            // A stream column keeps a binary model type; otherwise it becomes BLOB.
            type = model != null && isBinary(model.getType()) ? model.getType() : DataType.BLOB;
            break;
        // Booleans have no econnect type of their own and travel as OBJECT.
        case Variant.BOOLEAN:
            type = DataType.OBJECT;
            break;
        case Variant.OBJECT:
            type = model != null && Column.variantTypeOf(model.getType()) == Variant.OBJECT
                    ? model.getType() : DataType.OBJECT;
            break;
        default:
            // This branch covers column types that were never set. Without a model there is
            // nothing to derive a type from, so the caller gets null.
            if (model == null) {
                return null;
            }
            type = model.getType();
        }
        // Each size comes from the column when the column sets it, else from the model, else a
        // default: 0 for length, 0 for decimals, -1 for width. Model decimals are used only for
        // NUMBER.
        int length = column.getPrecision() > 0 ? column.getPrecision()
                : model != null ? model.getLength() : 0;
        int decimal = column.getScale() >= 0 ? column.getScale()
                : model != null && type == DataType.NUMBER ? model.getDecimal() : 0;
        int width = column.getWidth() > 0 ? column.getWidth()
                : model != null ? model.getWidth() : -1;
        return new RecordFieldFormat(column.getColumnName(), captionOf(column), type, length,
                decimal, width, econnectCase(column.getCharacterCase()));
    }

    private static boolean isBinary(int type) {
        return type == DataType.BINARY || type == DataType.VARBINARY || type == DataType.BLOB;
    }

    private static String captionOf(Column column) {
        String caption = column.getCaption();
        // A null or empty caption falls back to the column name.
        return caption == null || caption.length() == 0 ? column.getColumnName() : caption;
    }

    private static com.jalratro.econnect.dataformat.CharacterCase econnectCase(CharacterCase characterCase) {
        if (characterCase == CharacterCase.upperCase) {
            return com.jalratro.econnect.dataformat.CharacterCase.upperCase;
        }
        if (characterCase == CharacterCase.lowerCase) {
            return com.jalratro.econnect.dataformat.CharacterCase.lowerCase;
        }
        // Any other case, including null, maps to normal; the same holds in dataSetCase.
        return com.jalratro.econnect.dataformat.CharacterCase.normal;
    }

    private static CharacterCase dataSetCase(com.jalratro.econnect.dataformat.CharacterCase characterCase) {
        if (characterCase == com.jalratro.econnect.dataformat.CharacterCase.upperCase) {
            return CharacterCase.upperCase;
        }
        if (characterCase == com.jalratro.econnect.dataformat.CharacterCase.lowerCase) {
            return CharacterCase.lowerCase;
        }
        return CharacterCase.normal;
    }

    /** A column defined by a record field format. */
    private static Column columnOf(RecordFieldFormat field) {
        String label = field.getLabel();
        Column column = new Column(field.getName(),
                label == null || label.length() == 0 ? field.getName() : label,
                Column.variantTypeOf(field.getType()));
        // Length and width are applied only when positive, so the Column defaults stay otherwise.
        // Scale is applied only to NUMBER fields.
        if (field.getLength() > 0) {
            column.setPrecision(field.getLength());
        }
        if (field.getType() == DataType.NUMBER) {
            column.setScale(field.getDecimal());
        }
        if (field.getWidth() > 0) {
            column.setWidth(field.getWidth());
        }
        column.setCharacterCase(dataSetCase(field.getCharacterCase()));
        return column;
    }

    private static void addMissingColumns(StorageDataSet dataSet, RecordFormat format) {
        // A null format adds nothing.
        if (format == null) {
            return;
        }
        ArrayList<Column> columns = new ArrayList<Column>();
        for (Column column : dataSet.getColumns()) {
            columns.add(column);
        }
        // existing marks how many columns the data set had, so setColumns runs only when something
        // was added and an unchanged data set is not touched.
        int existing = columns.size();
        for (int f = 0; f < format.fieldCount(); f++) {
            RecordFieldFormat field = format.getField(f);
            // containsName also skips fields already taken from this format. For example, fields
            // "Code" and "CODE" give a single column.
            if (field.getName() != null && dataSet.hasColumn(field.getName()) == null
                    && !containsName(columns, field.getName())) {
                columns.add(columnOf(field));
            }
        }
        if (columns.size() > existing) {
            // The existing Column objects are passed back first, so their order and settings are
            // kept and the new columns follow.
            dataSet.setColumns(columns.toArray(new Column[columns.size()]));
        }
    }

    private static boolean containsName(List<Column> columns, String name) {
        for (Column column : columns) {
            if (name.equalsIgnoreCase(column.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defines the result columns of an analysis or report: one column per field record (FLD_ID
     * name, FLD_RS_ID data dictionary entry, FLD_NAME caption, DATA_TYPE, DATA_LEN, DATA_DEC,
     * WIDTH, CHAR_CASE) and, when sums are given, one aggregated column per sum record, computed
     * over all rows of the data set: SUM_OPR SUM, AVG, CNT (values), MAX, MIN or RWC (rows) of the
     * column named by EXPRESSION. The data set's columns are replaced.
     */
    public static void buildMeta(StorageDataSet dataSet, RecordSet fields, RecordSet sums) {
        // The field columns come first; RWC without an expression falls back to the first of them.
        ArrayList<Column> columns = new ArrayList<Column>();
        if (fields != null) {
            for (int i = 0; i < fields.recordCount(); i++) {
                columns.add(columnOf(fields.getRecord(i)));
            }
        }
        if (sums != null) {
            for (int i = 0; i < sums.recordCount(); i++) {
                Record sum = sums.getRecord(i);
                Column column = columnOf(sum);
                // The operator is trimmed and upper-cased, so " sum " selects SUM.
                String operator = text(sum, "SUM_OPR").trim().toUpperCase();
                String expression = text(sum, "EXPRESSION").trim();
                AggOperator aggOperator = aggOperatorOf(operator);
                String aggColumn = expression;
                // With no field columns at all, an RWC sum without an expression stays a plain
                // column.
                if (aggColumn.length() == 0 && operator.equals("RWC") && !columns.isEmpty()) {
                    aggColumn = columns.get(0).getColumnName();
                }
                // An unknown operator or a missing column name leaves the sum as an ordinary,
                // non-aggregated column, which is still added.
                if (aggOperator != null && aggColumn.length() > 0) {
                    // Without a DATA_TYPE, SUM, AVG, CNT and RWC results are BIGDECIMAL. MAX and
                    // MIN keep whatever columnOf set, since their result has the type of the
                    // values they pick.
                    if (text(sum, "DATA_TYPE").length() == 0
                            && !operator.equals("MAX") && !operator.equals("MIN")) {
                        column.setDataType(Variant.BIGDECIMAL);
                    }
                    column.setAgg(new AggDescriptor(null, aggColumn, aggOperator));
                    column.setCalcType(CalcType.AGGREGATE);
                }
                columns.add(column);
            }
        }
        dataSet.setColumns(columns.toArray(new Column[columns.size()]));
    }

    /**
     * Unknown operators give null, which buildMeta treats as "not aggregated".
     */
    private static AggOperator aggOperatorOf(String operator) {
        switch (operator) {
        case "SUM":
            return new SumAggOperator();
        case "AVG":
            return new AvgAggOperator();
        case "CNT":
            return new CountAggOperator();
        case "MAX":
            return new MaxAggOperator();
        case "MIN":
            return new MinAggOperator();
        case "RWC":
            return new RowCountAggOperator();
        default:
            return null;
        }
    }

    /** The number of rows, null values included (SUM_OPR RWC). */
    private static class RowCountAggOperator extends AggOperator {
        private static final long serialVersionUID = 1L;

        @Override
        public Object aggregate(List<Object> values) {
            // The list size counts null entries too, so three rows with one null value give 3.
            return BigDecimal.valueOf(values.size());
        }
    }

    /**
     * A missing field reads as an empty string, so the callers' length and equals checks need no
     * null test.
     */
    private static String text(Record record, String name) {
        RecordField field = record.getField(name);
        return field == null ? "" : field.getString();
    }

    /** A column from a field definition record (see buildMeta). */
    private static Column columnOf(Record field) {
        String resultSetName = text(field, "FLD_RS_ID");
        // With FLD_RS_ID set, the column starts from that entry's definition, and the settings
        // below override it, the name always.
        Column column = resultSetName.length() > 0 ? new Column(resultSetName) : new Column();
        column.setColumnName(text(field, "FLD_ID"));
        String caption = text(field, "FLD_NAME");
        if (caption.length() > 0) {
            column.setCaption(caption);
        }
        String dataType = text(field, "DATA_TYPE");
        if (dataType.length() > 0) {
            column.setDataType(Column.variantTypeOf(DataType.getType(dataType)));
        }
        RecordField length = field.getField("DATA_LEN");
        if (length != null && !length.isNull()) {
            column.setPrecision(length.getInt());
        }
        RecordField decimal = field.getField("DATA_DEC");
        if (decimal != null && !decimal.isNull()) {
            column.setScale(decimal.getInt());
        }
        RecordField width = field.getField("WIDTH");
        if (width != null && !width.isNull()) {
            column.setWidth(width.getInt());
        }
        String characterCase = text(field, "CHAR_CASE");
        // Only "U" and "L" are recognised; any other value keeps the case the column already had.
        if (characterCase.equals("U")) {
            column.setCharacterCase(CharacterCase.upperCase);
        } else if (characterCase.equals("L")) {
            column.setCharacterCase(CharacterCase.lowerCase);
        }
        return column;
    }

    /**
     * A detached copy of the data set: copies of its columns (pick lists and aggregates included)
     * and its rows in view order as loaded rows.
     */
    public static StorageDataSet cloneDataSet(StorageDataSet source) {
        // The copy starts with the cloned columns; its rows are added below.
        StorageDataSet copy = source.cloneDataSetStructure();
        Column[] columns = copy.getColumns();
        // No canceler is passed, so the copy always holds every row.
        Variant[] values = copy.startLoading(null, RowStatus.LOADED, false);
        try {
            Variant value = new Variant();
            for (int r = 0; r < source.getRowCount(); r++) {
                for (int c = 0; c < columns.length; c++) {
                    // Calculated columns get an assigned null here; the copy computes them itself
                    // from its cloned definitions.
                    if (columns[c].isCalculated()) {
                        values[c].setAssignedNull();
                    } else {
                        // Ordinal c reads the source column, so the cloned structure is taken to
                        // keep the source's column order.
                        source.getVariant(c, r, value);
                        values[c].setVariant(value);
                    }
                }
                copy.loadRow();
            }
        } finally {
            // endLoading runs in finally, so the copy leaves load mode even if a read fails.
            copy.endLoading();
        }
        return copy;
    }

    // ------------------------------------------------------------------ rows and components

    /** The values of the named columns joined by the separator, e.g. "A01|2". */
    public static String describeRow(ReadWriteRow row, String[] columnNames, String separator) {
        StringBuilder text = new StringBuilder();
        // An empty name array gives an empty string, and the separator appears only between
        // values.
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) {
                text.append(separator);
            }
            text.append(row.getString(columnNames[i]));
        }
        return text.toString();
    }

    /**
     * Enables or disables a data-aware component for editing: tables and text components become
     * (not) editable, other components (not) enabled.
     */
    public static void enableDataAwareComponent(DataSetAware component, boolean enabled) {
        // Tables and text components stay enabled but become read-only; any other Component is
        // enabled or disabled as a whole. Objects that are not Components are ignored.
        if (component instanceof JdbTable) {
            ((JdbTable) component).setEditable(enabled);
        } else if (component instanceof JTextComponent) {
            ((JTextComponent) component).setEditable(enabled);
        } else if (component instanceof Component) {
            ((Component) component).setEnabled(enabled);
        }
    }

    /** Enables or disables the components mapped to true; those mapped to false are left alone. */
    public static void enableDataAwareComponents(HashMap<DataSetAware, Boolean> components,
            boolean enabled) {
        for (Map.Entry<DataSetAware, Boolean> entry : components.entrySet()) {
            // Boolean.TRUE.equals treats a null value like false, so such entries are left alone
            // too.
            if (Boolean.TRUE.equals(entry.getValue())) {
                enableDataAwareComponent(entry.getKey(), enabled);
            }
        }
    }

    /**
     * Walks the container and everything inside it; each data-aware component showing a data set
     * that is a key of the map is put into that data set's map with true (a component already
     * there keeps its value).
     */
    public static void listDataAwareComponents(Container container,
            HashMap<DataSet, HashMap<DataSetAware, Boolean>> components) {
        // The container itself is checked before its children, and the recursion reaches every
        // nested level.
        if (container instanceof DataSetAware) {
            DataSet dataSet = ((DataSetAware) container).getDataSet();
            // Data sets that are not keys of the outer map are ignored; the caller decides which
            // data sets to collect by putting them there.
            HashMap<DataSetAware, Boolean> map = dataSet == null ? null : components.get(dataSet);
            if (map != null) {
                // putIfAbsent keeps an entry the caller set to false, so that component stays
                // excluded from enableDataAwareComponents.
                map.putIfAbsent((DataSetAware) container, Boolean.TRUE);
            }
        }
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                listDataAwareComponents((Container) child, components);
            }
        }
    }
}
