// Stand-in for com.jalratro.econnect.db.DataDictionary, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Table metadata read from a connection (DatabaseMetaData), cached per table. Table and column
 * names are matched without regard to case. Data types are java.sql.Types codes
 * (RecordSetHelper.getSqlFieldType gives their econnect DataType).
 */
public class DataDictionary {

    private final Connection connection;
    private final Map<String, Map<String, Integer>> columns = new HashMap<String, Map<String, Integer>>();
    private final Map<String, String> primaryKeys = new HashMap<String, String>();
    private final Map<String, String[]> keyFields = new HashMap<String, String[]>();

    public DataDictionary(Connection connection) {
        this.connection = connection;
    }

    private synchronized Map<String, Integer> columnsOf(String table) throws SQLException {
        String key = table.toUpperCase();
        Map<String, Integer> c = columns.get(key);

        if (c == null) {
            c = new LinkedHashMap<String, Integer>();

            DatabaseMetaData md = connection.getMetaData();

            for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
                ResultSet rs = md.getColumns(null, null, name, null);

                try {
                    while (rs.next()) {
                        c.put(rs.getString("COLUMN_NAME"), Integer.valueOf(rs.getInt("DATA_TYPE")));
                    }
                } finally {
                    rs.close();
                }

                if (!c.isEmpty()) {
                    break;
                }
            }

            columns.put(key, c);
        }

        return c;
    }

    /** The column's name as the database spells it, or null when the table has no such column. */
    public String findColumn(String table, String column) throws SQLException {
        for (String c : columnsOf(table).keySet()) {
            if (c.equalsIgnoreCase(column)) {
                return c;
            }
        }

        return null;
    }

    /** The column's java.sql.Types code; an SQLException when the column does not exist. */
    public int getColumnDataType(String table, String column) throws SQLException {
        for (Map.Entry<String, Integer> e : columnsOf(table).entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue().intValue();
            }
        }

        throw new SQLException("Unknown column " + table + "." + column);
    }

    /** The table's columns in their order; empty when the table does not exist. */
    public String[] getColumnNames(String table) throws SQLException {
        return columnsOf(table).keySet().toArray(new String[0]);
    }

    /** True when the table exists. */
    public boolean hasTable(String table) throws SQLException {
        return !columnsOf(table).isEmpty();
    }

    /** The name of the table's primary key, or null when it has none. */
    public String getPrimaryKey(String table) throws SQLException {
        loadKey(table);
        return primaryKeys.get(table.toUpperCase());
    }

    /** The columns of the table's primary key (the key named {@code key}), in key order. */
    public String[] getKeyFieldNames(String table, String key) throws SQLException {
        loadKey(table);

        String[] f = keyFields.get(table.toUpperCase());

        return f == null ? new String[0] : f.clone();
    }

    private synchronized void loadKey(String table) throws SQLException {
        String k = table.toUpperCase();

        if (keyFields.containsKey(k)) {
            return;
        }

        DatabaseMetaData md = connection.getMetaData();
        TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
        String pkName = null;

        for (String name : new String[] { table, table.toUpperCase(), table.toLowerCase() }) {
            ResultSet rs = md.getPrimaryKeys(null, null, name);

            try {
                while (rs.next()) {
                    fields.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME"));
                    pkName = rs.getString("PK_NAME");
                }
            } finally {
                rs.close();
            }

            if (!fields.isEmpty()) {
                break;
            }
        }

        List<String> list = new ArrayList<String>(fields.values());

        keyFields.put(k, list.toArray(new String[list.size()]));
        primaryKeys.put(k, fields.isEmpty() ? null : (pkName == null ? "PK_" + k : pkName));
    }
}
