// Stand-in for com.jalratro.econnect.db.ResolveHelper, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordSetHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the changes of a DeltaRecordSet into {@link #table} (deletions first, then
 * modifications, then insertions), with parameters only.
 * <ul>
 * <li>Columns: a record field is written to the column {@link #map}.get(field) or the column of
 * the same name; fields without a column in the table and {@link #omitFields} are not
 * written.</li>
 * <li>{@link #foreignKeyValues} (column - value) are written into every inserted row and name
 * the rows to change (they override the record).</li>
 * <li>{@link #initValues} (column - value) fill columns an inserted row leaves empty.</li>
 * <li>Rows are found by the table's primary key (values from foreignKeyValues, else the old
 * record, else the new one); a table without primary key is matched on every old value. A
 * modification or deletion that finds no row fails (the row was changed or removed
 * meanwhile).</li>
 * <li>{@link #deletedMarks} (column - value) make a deletion an update of those columns.</li>
 * <li>{@link #childTables}: a changed key is changed in them too; deleting a row deletes their
 * rows with its key (not when deletedMarks are set).</li>
 * <li>{@link #option} bit 2: a modification writes only the fields whose value changed; without
 * it every field is written.</li>
 * <li>{@link #listener} hooks every change (see ResolveAdapter).</li>
 * </ul>
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ResolveHelper {

    public static final int OPTION_CHANGED_FIELDS_ONLY = 2;

    public Connection db;
    public String table;
    public String[] childTables;
    public int option;
    public Map foreignKeyValues = new HashMap();
    public Map initValues = new HashMap();
    public Map deletedMarks;
    public Map map;
    public String[] omitFields;
    public ResolveAdapter listener;

    public ResolveHelper() {
    }

    /** Everything back to its initial value but {@link #db}. */
    public void clear() {
        table = null;
        childTables = null;
        option = 0;
        foreignKeyValues = new HashMap();
        initValues = new HashMap();
        deletedMarks = null;
        map = null;
        omitFields = null;
        listener = null;
    }

    private DataDictionary dictionary() {
        return db instanceof Database ? ((Database) db).getDictionary() : new DataDictionary(db);
    }

    // ------------------------------------------------------------------ save

    public void save(DeltaRecordSet delta) throws SQLException {
        if (delta == null) {
            return;
        }
        if (db == null || table == null) {
            throw new SQLException("ResolveHelper needs db and table.");
        }

        DataDictionary dd = dictionary();

        if (!dd.hasTable(table)) {
            throw new SQLException("Unknown table " + table);
        }

        for (int i = 0; i < delta.recordCount(); i++) {
            if (delta.getState(i) == DeltaRecordSet.STATE_DELETED) {
                delete(dd, delta.getNewRecord(i), delta.getOldRecord(i));
            }
        }

        for (int i = 0; i < delta.recordCount(); i++) {
            if (delta.getState(i) == DeltaRecordSet.STATE_MODIFIED) {
                update(dd, delta.getNewRecord(i), delta.getOldRecord(i));
            }
        }

        for (int i = 0; i < delta.recordCount(); i++) {
            if (delta.getState(i) == DeltaRecordSet.STATE_ADDED) {
                insert(dd, delta.getNewRecord(i));
            }
        }
    }

    private boolean omitted(String field) {
        if (omitFields != null) {
            for (String f : omitFields) {
                if (f != null && f.equalsIgnoreCase(field)) {
                    return true;
                }
            }
        }

        return false;
    }

    /** The column a record field is written to, or null. */
    private String columnOf(DataDictionary dd, String field) throws SQLException {
        Object mapped = map == null ? null : map.get(field);
        String name = mapped == null ? field : mapped.toString();

        return dd.findColumn(table, name);
    }

    /** The record field written to {@code column}, or null. */
    private RecordField fieldFor(Record record, String column) {
        if (record == null) {
            return null;
        }

        if (map != null) {
            for (Object e : map.entrySet()) {
                Map.Entry entry = (Map.Entry) e;

                if (entry.getValue() != null && entry.getValue().toString().equalsIgnoreCase(column)) {
                    RecordField f = record.getField(entry.getKey().toString());

                    if (f != null) {
                        return f;
                    }
                }
            }
        }

        for (int i = 0; i < record.fieldCount(); i++) {
            RecordField f = record.getField(i);

            if (f.getFormat().getName().equalsIgnoreCase(column)) {
                return f;
            }
        }

        return null;
    }

    private static Object mapGet(Map m, String column) {
        if (m == null) {
            return null;
        }

        for (Object e : m.entrySet()) {
            Map.Entry entry = (Map.Entry) e;

            if (entry.getKey() != null && entry.getKey().toString().equalsIgnoreCase(column)) {
                return entry.getValue();
            }
        }

        return null;
    }

    private static boolean mapHas(Map m, String column) {
        if (m == null) {
            return false;
        }

        for (Object k : m.keySet()) {
            if (k != null && k.toString().equalsIgnoreCase(column)) {
                return true;
            }
        }

        return false;
    }

    /** The key columns and their values identifying the row of {@code oldRecord}/{@code newRecord}. */
    private LinkedHashMap<String, Object> keyOf(DataDictionary dd, Record newRecord, Record oldRecord)
            throws SQLException {
        LinkedHashMap<String, Object> key = new LinkedHashMap<String, Object>();
        String[] keys = dd.getKeyFieldNames(table, dd.getPrimaryKey(table));

        if (keys.length == 0) {
            Record r = oldRecord != null ? oldRecord : newRecord;

            for (int i = 0; i < r.fieldCount(); i++) {
                String column = columnOf(dd, r.getField(i).getFormat().getName());

                if (column != null && !key.containsKey(column)) {
                    key.put(column, valueOf(r.getField(i)));
                }
            }

            for (String c : dd.getColumnNames(table)) {
                if (mapHas(foreignKeyValues, c)) {
                    key.put(c, mapGet(foreignKeyValues, c));
                }
            }

            return key;
        }

        for (String column : keys) {
            if (mapHas(foreignKeyValues, column)) {
                key.put(column, mapGet(foreignKeyValues, column));
                continue;
            }

            RecordField f = fieldFor(oldRecord, column);

            // An old record without a value for a key column (a row added since it was loaded)
            // takes the key from the new record, where the waiters fill in such keys.
            if (f == null || (f.isNull() && fieldFor(newRecord, column) != null)) {
                f = fieldFor(newRecord, column);
            }
            if (f == null) {
                throw new SQLException("The record has no value for the key column " + table + "." + column + ".");
            }
            key.put(column, valueOf(f));
        }

        return key;
    }

    private static Object valueOf(RecordField f) {
        return f == null || f.isNull() ? null : f.getAsObject();
    }

    private void insert(DataDictionary dd, Record record) throws SQLException {
        if (listener != null && listener.beforeInsert(record)) {
            listener.afterInsert(record);
            return;
        }

        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

        for (int i = 0; i < record.fieldCount(); i++) {
            RecordField f = record.getField(i);

            if (omitted(f.getFormat().getName()) || f.isNull()) {
                continue;
            }

            String column = columnOf(dd, f.getFormat().getName());

            if (column != null && !values.containsKey(column)) {
                values.put(column, f);
            }
        }

        for (String column : dd.getColumnNames(table)) {
            if (mapHas(foreignKeyValues, column)) {
                values.put(column, mapGet(foreignKeyValues, column));
            } else if (!values.containsKey(column) && mapHas(initValues, column)) {
                values.put(column, mapGet(initValues, column));
            }
        }

        if (values.isEmpty()) {
            throw new SQLException("Nothing to insert into " + table + ".");
        }

        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        NamedStatement s = new NamedStatement(db);
        int n = 0;

        for (String column : values.keySet()) {
            columns.append(n == 0 ? "" : ", ").append(column);
            marks.append(n == 0 ? "" : ", ").append(":V").append(n);
            n++;
        }

        try {
            s.prepare("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
            n = 0;
            for (Map.Entry<String, Object> e : values.entrySet()) {
                setParameter(s, "V" + n, dd.getColumnDataType(table, e.getKey()), e.getValue());
                n++;
            }
            s.executeUpdate();
        } finally {
            s.close();
        }

        if (listener != null) {
            listener.afterInsert(record);
        }
    }

    private void update(DataDictionary dd, Record newRecord, Record oldRecord) throws SQLException {
        if (listener != null && listener.beforeUpdate(newRecord, oldRecord)) {
            listener.afterUpdate(newRecord, oldRecord);
            return;
        }

        LinkedHashMap<String, Object> key = keyOf(dd, newRecord, oldRecord);
        LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
        boolean changedOnly = (option & OPTION_CHANGED_FIELDS_ONLY) != 0;

        for (int i = 0; i < newRecord.fieldCount(); i++) {
            RecordField f = newRecord.getField(i);

            if (omitted(f.getFormat().getName())) {
                continue;
            }

            String column = columnOf(dd, f.getFormat().getName());

            if (column == null || values.containsKey(column) || mapHas(foreignKeyValues, column)) {
                continue;
            }

            RecordField old = oldRecord == null ? null : oldRecord.getField(f.getFormat().getName());
            boolean changed = old == null || !same(valueOf(old), valueOf(f));

            if (key.containsKey(column) && !changed) {
                continue;
            }
            if (changedOnly && !changed) {
                continue;
            }

            values.put(column, f);
        }

        if (!values.isEmpty()) {
            NamedStatement s = new NamedStatement(db);
            StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
            int n = 0;

            for (String column : values.keySet()) {
                sql.append(n == 0 ? "" : ", ").append(column).append(" = :V").append(n);
                n++;
            }
            sql.append(where(key));

            try {
                s.prepare(sql.toString());
                n = 0;
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    setParameter(s, "V" + n, dd.getColumnDataType(table, e.getKey()), e.getValue());
                    n++;
                }
                bindKey(dd, s, table, key);
                if (s.executeUpdate() == 0) {
                    throw new DataException("The row of " + table + " " + key.values()
                            + " has been changed or removed meanwhile.");
                }
            } finally {
                s.close();
            }

            // A changed key is changed in the child tables too.
            LinkedHashMap<String, Object> newKey = new LinkedHashMap<String, Object>();
            boolean keyChanged = false;

            for (Map.Entry<String, Object> e : key.entrySet()) {
                Object v = values.containsKey(e.getKey()) ? valueOf((RecordField) values.get(e.getKey())) : e.getValue();

                newKey.put(e.getKey(), v);
                keyChanged |= !same(v, e.getValue());
            }
            if (keyChanged) {
                cascadeKey(dd, key, newKey);
            }
        }

        if (listener != null) {
            listener.afterUpdate(newRecord, oldRecord);
        }
    }

    private void delete(DataDictionary dd, Record newRecord, Record oldRecord) throws SQLException {
        Record deleted = oldRecord != null ? oldRecord : newRecord;

        if (listener != null && listener.beforeDelete(deleted)) {
            listener.afterDelete(deleted);
            return;
        }

        LinkedHashMap<String, Object> key = keyOf(dd, newRecord, oldRecord);

        removeRow(dd, key);

        if (listener != null) {
            listener.afterDelete(deleted);
        }
    }

    private void removeRow(DataDictionary dd, LinkedHashMap<String, Object> key) throws SQLException {
        NamedStatement s = new NamedStatement(db);

        try {
            if (deletedMarks != null && !deletedMarks.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
                List<String> columns = new ArrayList<String>();

                for (Object k : deletedMarks.keySet()) {
                    String column = dd.findColumn(table, k.toString());

                    if (column != null) {
                        sql.append(columns.isEmpty() ? "" : ", ").append(column).append(" = :V").append(columns.size());
                        columns.add(column);
                    }
                }
                sql.append(where(key));
                s.prepare(sql.toString());
                for (int i = 0; i < columns.size(); i++) {
                    setParameter(s, "V" + i, dd.getColumnDataType(table, columns.get(i)),
                            mapGet(deletedMarks, columns.get(i)));
                }
            } else {
                if (childTables != null) {
                    for (String child : childTables) {
                        deleteChildren(dd, child, key);
                    }
                }
                s.prepare("DELETE FROM " + table + where(key));
            }

            bindKey(dd, s, table, key);
            if (s.executeUpdate() == 0) {
                throw new DataException("The row of " + table + " " + key.values() + " has been removed meanwhile.");
            }
        } finally {
            s.close();
        }
    }

    private void deleteChildren(DataDictionary dd, String child, LinkedHashMap<String, Object> key) throws SQLException {
        LinkedHashMap<String, Object> childKey = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> e : key.entrySet()) {
            String column = dd.findColumn(child, e.getKey());

            if (column != null) {
                childKey.put(column, e.getValue());
            }
        }

        if (childKey.isEmpty()) {
            return;
        }

        NamedStatement s = new NamedStatement(db);

        try {
            s.prepare("DELETE FROM " + child + where(childKey));
            bindKey(dd, s, child, childKey);
            s.executeUpdate();
        } finally {
            s.close();
        }
    }

    private void cascadeKey(DataDictionary dd, LinkedHashMap<String, Object> oldKey, LinkedHashMap<String, Object> newKey)
            throws SQLException {
        if (childTables == null) {
            return;
        }

        for (String child : childTables) {
            LinkedHashMap<String, Object> childOld = new LinkedHashMap<String, Object>();
            List<String> setColumns = new ArrayList<String>();

            for (String column : oldKey.keySet()) {
                String c = dd.findColumn(child, column);

                if (c != null) {
                    childOld.put(c, oldKey.get(column));
                    if (!same(oldKey.get(column), newKey.get(column))) {
                        setColumns.add(c);
                    }
                }
            }

            if (setColumns.isEmpty()) {
                continue;
            }

            StringBuilder sql = new StringBuilder("UPDATE ").append(child).append(" SET ");

            for (int i = 0; i < setColumns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(setColumns.get(i)).append(" = :V").append(i);
            }
            sql.append(where(childOld));

            NamedStatement s = new NamedStatement(db);

            try {
                s.prepare(sql.toString());
                for (int i = 0; i < setColumns.size(); i++) {
                    Object v = null;

                    for (String column : newKey.keySet()) {
                        if (column.equalsIgnoreCase(setColumns.get(i))) {
                            v = newKey.get(column);
                        }
                    }
                    setParameter(s, "V" + i, dd.getColumnDataType(child, setColumns.get(i)), v);
                }
                bindKey(dd, s, child, childOld);
                s.executeUpdate();
            } finally {
                s.close();
            }
        }
    }

    /** " WHERE K0 = :K0 AND ..."; a null key value is matched with IS NULL. */
    private static String where(LinkedHashMap<String, Object> key) {
        StringBuilder sql = new StringBuilder(" WHERE ");
        int n = 0;

        for (Map.Entry<String, Object> e : key.entrySet()) {
            sql.append(n == 0 ? "" : " AND ").append(e.getKey());
            if (e.getValue() == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = :K").append(n);
            }
            n++;
        }

        return sql.toString();
    }

    private static void bindKey(DataDictionary dd, NamedStatement s, String table, LinkedHashMap<String, Object> key)
            throws SQLException {
        int n = 0;

        for (Map.Entry<String, Object> e : key.entrySet()) {
            if (e.getValue() != null) {
                setParameter(s, "K" + n, dd.getColumnDataType(table, e.getKey()), e.getValue());
            }
            n++;
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }

        return a.equals(b) || a.toString().equals(b.toString());
    }

    // ------------------------------------------------------------------ keys

    /**
     * Changes the primary key of a row from {@code oldKey} to {@code newKey} (a value, or an
     * array in key column order), in the child tables too.
     */
    public void changeKey(Object oldKey, Object newKey) throws SQLException {
        DataDictionary dd = dictionary();
        String[] keys = dd.getKeyFieldNames(table, dd.getPrimaryKey(table));
        LinkedHashMap<String, Object> o = keyValues(keys, oldKey);
        LinkedHashMap<String, Object> n = keyValues(keys, newKey);
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<String> changed = new ArrayList<String>();

        for (String k : keys) {
            if (!same(o.get(k), n.get(k))) {
                sql.append(changed.isEmpty() ? "" : ", ").append(k).append(" = :V").append(changed.size());
                changed.add(k);
            }
        }

        if (changed.isEmpty()) {
            return;
        }

        sql.append(where(o));

        NamedStatement s = new NamedStatement(db);

        try {
            s.prepare(sql.toString());
            for (int i = 0; i < changed.size(); i++) {
                setParameter(s, "V" + i, dd.getColumnDataType(table, changed.get(i)), n.get(changed.get(i)));
            }
            bindKey(dd, s, table, o);
            s.executeUpdate();
        } finally {
            s.close();
        }

        cascadeKey(dd, o, n);
    }

    /** Deletes (or, with deletedMarks, marks) the row with this primary key value (or array). */
    public void removeByKey(Object key) throws SQLException {
        DataDictionary dd = dictionary();
        String[] keys = dd.getKeyFieldNames(table, dd.getPrimaryKey(table));

        removeRow(dd, keyValues(keys, key));
    }

    private LinkedHashMap<String, Object> keyValues(String[] keys, Object key) throws SQLException {
        if (keys.length == 0) {
            throw new SQLException("The table " + table + " has no primary key.");
        }

        Object[] values = key instanceof Object[] ? (Object[]) key : new Object[] { key };
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();

        if (values.length != keys.length) {
            // Key columns given as foreign key values complete a shorter key.
            int v = 0;

            for (String k : keys) {
                if (mapHas(foreignKeyValues, k) && values.length < keys.length - v) {
                    result.put(k, mapGet(foreignKeyValues, k));
                } else if (v < values.length) {
                    result.put(k, values[v++]);
                } else {
                    throw new SQLException("The key of " + table + " has " + keys.length + " columns.");
                }
            }

            return result;
        }

        for (int i = 0; i < keys.length; i++) {
            result.put(keys[i], values[i]);
        }

        return result;
    }

    // ------------------------------------------------------------------ parameters

    /** Binds {@code value} (a RecordField or a Java value) as a value of the column's java.sql.Types {@code sqlType}. */
    public static void setParameter(NamedStatement s, String name, int sqlType, Object value) throws SQLException {
        if (value instanceof RecordField) {
            RecordField f = (RecordField) value;

            value = f.isNull() ? null : f.getAsObject();
        }

        if (value == null) {
            s.setNull(name, sqlType);
            return;
        }

        try {
            switch (RecordSetHelper.getSqlFieldType(sqlType)) {
            case DataType.NUMBER:
                s.setBigDecimal(name, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim()));
                break;
            case DataType.DATE:
                s.setDate(name, new java.sql.Date(temporal(value).getTime()));
                break;
            case DataType.TIME:
                s.setTime(name, new Time(temporal(value).getTime()));
                break;
            case DataType.TIMESTAMP:
                s.setTimestamp(name, new Timestamp(temporal(value).getTime()));
                break;
            case DataType.CHAR:
            case DataType.VARCHAR:
            case DataType.CLOB:
                s.setString(name, value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value.toString());
                break;
            case DataType.BINARY:
            case DataType.VARBINARY:
            case DataType.BLOB:
                s.setBytes(name, value instanceof byte[] ? (byte[]) value : value.toString().getBytes("UTF-8"));
                break;
            default:
                s.setObject(name, value);
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new SQLException(e.getMessage(), e);
        } catch (NumberFormatException e) {
            throw new SQLException("Not a number for " + name + ": " + value);
        }
    }

    /** Binds a Java value by its class. */
    public static void setParameter(NamedStatement s, String name, Object value) throws SQLException {
        if (value instanceof RecordField) {
            RecordField f = (RecordField) value;

            setParameter(s, name, sqlType(f.getType()), f);
            return;
        }

        s.setObject(name, value);
    }

    private static java.util.Date temporal(Object value) throws SQLException {
        if (value instanceof java.util.Date) {
            return (java.util.Date) value;
        }

        String t = value.toString().trim();

        try {
            if (t.length() <= 10 && t.indexOf(':') < 0) {
                return java.sql.Date.valueOf(t);
            }
            if (t.length() <= 8) {
                return Time.valueOf(t);
            }
            return Timestamp.valueOf(t);
        } catch (IllegalArgumentException e) {
            throw new SQLException("Not a date or time: " + t);
        }
    }

    static int sqlType(int type) {
        switch (type) {
        case DataType.NUMBER:
            return Types.NUMERIC;
        case DataType.DATE:
            return Types.DATE;
        case DataType.TIME:
            return Types.TIME;
        case DataType.TIMESTAMP:
            return Types.TIMESTAMP;
        case DataType.CHAR:
            return Types.CHAR;
        case DataType.VARCHAR:
            return Types.VARCHAR;
        case DataType.CLOB:
            return Types.CLOB;
        case DataType.BINARY:
            return Types.BINARY;
        case DataType.VARBINARY:
            return Types.VARBINARY;
        case DataType.BLOB:
            return Types.BLOB;
        default:
            return Types.NULL;
        }
    }
}
