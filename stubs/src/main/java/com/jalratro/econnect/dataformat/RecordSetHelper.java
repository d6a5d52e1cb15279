// Stand-in for com.jalratro.econnect.dataformat.RecordSetHelper, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import com.jalratro.econnect.DataModel;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Moves data between JDBC result sets, record sets and deltas.
 */
public final class RecordSetHelper {
    private RecordSetHelper() {
    }

    /** The record data type of a java.sql.Types code. */
    public static int getSqlFieldType(int sqlType) {
        switch (sqlType) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return DataType.NUMBER;
        case Types.DATE:
            return DataType.DATE;
        case Types.TIME:
        case Types.TIME_WITH_TIMEZONE:
            return DataType.TIME;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return DataType.TIMESTAMP;
        case Types.CHAR:
        case Types.NCHAR:
            return DataType.CHAR;
        case Types.VARCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.BOOLEAN:
        case Types.BIT:
            return DataType.VARCHAR;
        case Types.CLOB:
        case Types.NCLOB:
            return DataType.CLOB;
        case Types.BINARY:
            return DataType.BINARY;
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return DataType.VARBINARY;
        case Types.BLOB:
            return DataType.BLOB;
        default:
            return DataType.OBJECT;
        }
    }

    /**
     * Appends one field format per result column: the column label as name, the data
     * dictionary's label for TABLE.COLUMN when there is one (otherwise the column label).
     */
    public static void loadFormatFromResultSet(ResultSetMetaData metaData, RecordFormat format)
            throws SQLException {
        for (int c = 1; c <= metaData.getColumnCount(); c++) {
            String name = metaData.getColumnLabel(c);
            int type = getSqlFieldType(metaData.getColumnType(c));
            int length;
            int decimal = 0;
            if (type == DataType.NUMBER) {
                length = integerDigits(metaData.getColumnType(c));
                if (length == 0) {
                    length = metaData.getPrecision(c);
                    decimal = Math.max(0, metaData.getScale(c));
                }
            } else if (DataType.isString(type) || DataType.isBinary(type)) {
                length = metaData.getPrecision(c);
                if (length <= 0) {
                    length = metaData.getColumnDisplaySize(c);
                }
            } else {
                length = metaData.getColumnDisplaySize(c);
            }
            String label = name;
            CharacterCase characterCase = CharacterCase.normal;
            int width = -1;
            String table = null;
            try {
                table = metaData.getTableName(c);
            } catch (SQLException e) {
                // not every driver knows the table of a column
            }
            if (table != null && table.length() > 0) {
                RecordFieldFormat known = DataModel.getDefault().getFieldFormat(table + "."
                        + metaData.getColumnName(c));
                if (known != null) {
                    if (name.equalsIgnoreCase(metaData.getColumnName(c))) {
                        label = known.getLabel();
                    }
                    characterCase = known.getCharacterCase();
                    width = known.getWidth();
                }
            }
            format.appendField(new RecordFieldFormat(name, label, type, length, decimal, width,
                    characterCase));
        }
    }

    /** Decimal digits of the SQL integer types (whose driver precision may count bits); 0 for others. */
    private static int integerDigits(int sqlType) {
        switch (sqlType) {
        case Types.TINYINT:
            return 3;
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        default:
            return 0;
        }
    }

    /**
     * Replaces the format and records of the record set with the columns and rows of the result
     * set, then closes the result set. The records count as unchanged.
     */
    public static void loadFromResultSet(ResultSet resultSet, RecordSet recordSet) throws SQLException {
        loadFromResultSet(resultSet, recordSet, null, null, -1);
    }

    /**
     * As loadFromResultSet, loading at most maxRows rows (all when maxRows &lt;= 0); fieldNames and
     * columnLabels as in appendFromResultSet. Closes the result set.
     */
    public static void loadFromResultSet(ResultSet resultSet, RecordSet recordSet, String[] fieldNames,
            String[] columnLabels, int maxRows) throws SQLException {
        try {
            RecordFormat format = new RecordFormat("@");
            loadFormatFromResultSet(resultSet.getMetaData(), format);
            recordSet.clear(format);
            appendFromResultSet(resultSet, recordSet, fieldNames, columnLabels, maxRows);
        } finally {
            resultSet.close();
        }
    }

    /**
     * Appends all rows of the result set as unchanged records, each column going into the field of
     * the same name (columns without a field are skipped; a record set without fields first takes
     * the result set's columns). Closes the result set.
     */
    public static void appendFromResultSet(ResultSet resultSet, RecordSet recordSet) throws SQLException {
        try {
            appendFromResultSet(resultSet, recordSet, null, null, -1);
        } finally {
            resultSet.close();
        }
    }

    /**
     * Appends up to maxRows rows (all when maxRows <= 0) as unchanged records and leaves the
     * result set open, so that it can be read on in batches. fieldNames and columnLabels, when
     * given, pair fields with result columns by position; otherwise fields and columns pair by
     * name. Returns the number of rows appended.
     */
    public static int appendFromResultSet(ResultSet resultSet, RecordSet recordSet, String[] fieldNames,
            String[] columnLabels, int maxRows) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        if (recordSet.getFormat().fieldCount() == 0) {
            loadFormatFromResultSet(metaData, recordSet.getFormat());
        }
        RecordFormat format = recordSet.getFormat();
        int[] fieldOf;
        int[] columnOf;
        if (fieldNames != null && columnLabels != null) {
            int n = Math.min(fieldNames.length, columnLabels.length);
            fieldOf = new int[n];
            columnOf = new int[n];
            for (int i = 0; i < n; i++) {
                RecordFieldFormat field = format.getField(fieldNames[i]);
                fieldOf[i] = field == null ? -1 : field.getIndex();
                columnOf[i] = resultSet.findColumn(columnLabels[i]);
            }
        } else {
            int columns = metaData.getColumnCount();
            fieldOf = new int[columns];
            columnOf = new int[columns];
            for (int c = 1; c <= columns; c++) {
                RecordFieldFormat field = format.getField(metaData.getColumnLabel(c));
                fieldOf[c - 1] = field == null ? -1 : field.getIndex();
                columnOf[c - 1] = c;
            }
        }
        int count = 0;
        while ((maxRows <= 0 || count < maxRows) && resultSet.next()) {
            Record record = new Record(format);
            for (int i = 0; i < fieldOf.length; i++) {
                if (fieldOf[i] >= 0) {
                    record.load(fieldOf[i], readColumn(resultSet, columnOf[i],
                            format.getField(fieldOf[i]).getType()));
                }
            }
            recordSet.addLoaded(record);
            count++;
        }
        return count;
    }

    private static Object readColumn(ResultSet resultSet, int column, int type) throws SQLException {
        Object value;
        switch (type) {
        case DataType.NUMBER:
            value = resultSet.getBigDecimal(column);
            break;
        case DataType.DATE:
            value = resultSet.getDate(column);
            break;
        case DataType.TIME:
            value = resultSet.getTime(column);
            break;
        case DataType.TIMESTAMP:
            value = resultSet.getTimestamp(column);
            break;
        case DataType.CHAR:
        case DataType.VARCHAR:
        case DataType.CLOB:
            value = resultSet.getString(column);
            break;
        case DataType.BINARY:
        case DataType.VARBINARY:
        case DataType.BLOB:
            value = resultSet.getBytes(column);
            break;
        default:
            value = resultSet.getObject(column);
            break;
        }
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Appends copies of the source's records to the destination (fields paired by name) as added
     * records. Checks for interruption between records.
     */
    public static void appendFromRecordSet(RecordSet destination, RecordSet source)
            throws InterruptedException {
        for (int i = 0; i < source.recordCount(); i++) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            Record record = new Record(destination.getFormat());
            destination.addRecord(destination.recordCount(), record);
            record.copyFrom(source.getRecord(i), null);
        }
        destination.post();
    }

    /**
     * Appends the changes of a record set to a delta: first the deleted records (state 3), then
     * the added (1) and really modified (2) records in order, each with its row id. A delta
     * without fields takes the record set's format. A DeltaRecordSet source is copied entry by
     * entry.
     */
    public static void saveToDeltaRecordSet(RecordSet recordSet, DeltaRecordSet delta) {
        if (delta.getFormat().fieldCount() == 0) {
            delta.clear(recordSet.getFormat());
        }
        if (recordSet instanceof DeltaRecordSet) {
            DeltaRecordSet source = (DeltaRecordSet) recordSet;
            for (int i = 0; i < source.recordCount(); i++) {
                Record oldRecord = source.getOldRecord(i);
                delta.append(source.getId(i), source.getState(i), (Record) source.getNewRecord(i).clone(),
                        oldRecord == null ? null : (Record) oldRecord.clone());
            }
            return;
        }
        for (Record record : recordSet.deleted) {
            delta.append(record.id, DeltaRecordSet.STATE_DELETED, plain(record), record.originalRecord());
        }
        for (Record record : recordSet.records) {
            if (record.status == Record.ADDED) {
                delta.append(record.id, DeltaRecordSet.STATE_ADDED, plain(record), null);
            } else if (record.status == Record.MODIFIED && record.differsFromOriginal()) {
                delta.append(record.id, DeltaRecordSet.STATE_MODIFIED, plain(record), record.originalRecord());
            }
        }
    }

    private static Record plain(Record record) {
        Record copy = (Record) record.clone();
        copy.originals = null;
        copy.status = Record.UNCHANGED;
        return copy;
    }

    /**
     * Writes the new values of the added and modified entries of a delta (as returned by a
     * waiter, e.g. with generated keys) back into the records with the same row id, field by
     * field name. The written values do not count as changes.
     */
    public static void backfillFromDeltaRecordSet(RecordSet recordSet, DeltaRecordSet delta) {
        if (delta == null) {
            return;
        }
        for (int i = 0; i < delta.recordCount(); i++) {
            int state = delta.getState(i);
            if (state != DeltaRecordSet.STATE_ADDED && state != DeltaRecordSet.STATE_MODIFIED) {
                continue;
            }
            Record target = null;
            for (Record record : recordSet.records) {
                if (record.id == delta.getId(i)) {
                    target = record;
                    break;
                }
            }
            if (target == null) {
                continue;
            }
            Record source = delta.getNewRecord(i);
            for (int f = 0; f < target.format.fieldCount(); f++) {
                RecordFieldFormat sourceField = source.format.getField(target.format.getField(f).getName());
                if (sourceField != null) {
                    target.load(f, source.get(sourceField.getIndex()));
                }
            }
        }
        recordSet.post();
    }
}
