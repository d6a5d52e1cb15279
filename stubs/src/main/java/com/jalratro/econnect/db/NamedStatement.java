// Stand-in for com.jalratro.econnect.db.NamedStatement, written for this project from its callers; not the original library.
package com.jalratro.econnect.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A prepared statement with named parameters ({@code :NAME}) and the code's portable macros,
 * rewritten for the connection's database when prepared. For H2:
 * <ul>
 * <li>{@code $IIF$(c, a, b)} - {@code CASE WHEN c THEN a ELSE b END}</li>
 * <li>{@code $STRLEN$(s)} - {@code CHAR_LENGTH(s)}</li>
 * <li>{@code $+$} - {@code ||}</li>
 * <li>{@code $SUBSTR$(s, start, length)} - {@code SUBSTRING(s, start, length)} (1-based)</li>
 * <li>{@code $NOW$()} - {@code LOCALTIMESTAMP}</li>
 * <li>{@code $DATEVALUE$(t)} - {@code CAST(t AS DATE)}</li>
 * <li>{@code $NUMBERTOSTR$(n)} - {@code CAST(n AS VARCHAR)}</li>
 * <li>{@code $POS$(s, part)} - {@code LOCATE(part, s)} (1-based position of part in s, 0 when
 * absent)</li>
 * <li>{@code $STRTODATETIME$('yyyyMMddHHmmss')}, {@code $STRTODATE$('yyyyMMdd')},
 * {@code $STRTOTIME$('HHmmss')} - typed literals (also accepted: the forms with - and :
 * separators); a non-literal argument is parsed with PARSEDATETIME in the digit form</li>
 * <li>{@code $KEY$} - the word KEY as a quoted identifier</li>
 * <li>{@code $FLOOR$(x)} - {@code FLOOR(x)}</li>
 * <li>a leading {@code {TOP=n}} - at most n rows are read</li>
 * </ul>
 * Setting a parameter the statement does not have is ignored; a parameter never set is NULL.
 */
public class NamedStatement {

    private final Connection connection;
    private String sql;
    private String jdbcSql;
    private PreparedStatement statement;
    private final List<String> positions = new ArrayList<String>();
    private final Map<String, Object[]> values = new LinkedHashMap<String, Object[]>();
    private int maxRows;

    public NamedStatement(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** The SQL as given to {@link #prepare(String)}. */
    public String getSql() {
        return sql;
    }

    /** The database kind of the connection (Database.getDbms). */
    public String getDbms() throws SQLException {
        return Database.getDbms(connection);
    }

    /** The distinct parameter names, in order of first appearance. */
    public String[] getParameterNames() {
        ArrayList<String> names = new ArrayList<String>();

        for (String p : positions) {
            if (!names.contains(p)) {
                names.add(p);
            }
        }

        return names.toArray(new String[names.size()]);
    }

    /** Prepares {@code sql}; values set before are dropped. */
    public void prepare(String sql) throws SQLException {
        close();
        this.sql = sql;
        values.clear();
        positions.clear();
        maxRows = 0;

        String text = sql.trim();

        if (text.startsWith("{TOP=")) {
            int end = text.indexOf('}');

            if (end > 0) {
                try {
                    maxRows = Integer.parseInt(text.substring(5, end).trim());
                } catch (NumberFormatException e) {
                    throw new SQLException("Bad {TOP=n} prefix: " + text.substring(0, end + 1));
                }
                text = text.substring(end + 1);
            }
        }

        String dbms = Database.getDbms(connection);

        text = SqlMacros.rewrite(text, dbms);
        jdbcSql = parameters(text, positions);
        statement = connection.prepareStatement(jdbcSql);
        if (maxRows > 0) {
            statement.setMaxRows(maxRows);
        }
    }

    /** Replaces each :NAME outside literals, identifiers and comments by ?, noting the names. */
    static String parameters(String text, List<String> names) {
        StringBuilder out = new StringBuilder(text.length());
        int n = text.length();
        int i = 0;

        while (i < n) {
            char c = text.charAt(i);

            if (c == '\'' || c == '"') {
                int j = SqlMacros.skipQuoted(text, i);

                out.append(text, i, j);
                i = j;
            } else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
                int j = text.indexOf('\n', i);

                j = j < 0 ? n : j;
                out.append(text, i, j);
                i = j;
            } else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
                int j = text.indexOf("*/", i + 2);

                j = j < 0 ? n : j + 2;
                out.append(text, i, j);
                i = j;
            } else if (c == ':' && i + 1 < n && isNameStart(text.charAt(i + 1))
                    && (i == 0 || text.charAt(i - 1) != ':')) {
                int j = i + 1;

                while (j < n && isNamePart(text.charAt(j))) {
                    j++;
                }
                names.add(text.substring(i + 1, j).toUpperCase());
                out.append('?');
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }

        return out.toString();
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    // ------------------------------------------------------------------ values

    private void set(String name, Object value, int sqlType) {
        values.put(name.toUpperCase(), new Object[] { value, Integer.valueOf(sqlType) });
    }

    public void setString(String name, String value) {
        set(name, value, Types.VARCHAR);
    }

    public void setBigDecimal(String name, BigDecimal value) {
        set(name, value, Types.NUMERIC);
    }

    /** A java.sql.Date is bound as a date, another java.util.Date as a timestamp. */
    public void setDate(String name, java.util.Date value) {
        if (value == null || value instanceof java.sql.Date) {
            set(name, value, Types.DATE);
        } else {
            set(name, new Timestamp(value.getTime()), Types.TIMESTAMP);
        }
    }

    public void setTime(String name, Time value) {
        set(name, value, Types.TIME);
    }

    public void setTimestamp(String name, Timestamp value) {
        set(name, value, Types.TIMESTAMP);
    }

    public void setBytes(String name, byte[] value) {
        set(name, value, Types.VARBINARY);
    }

    /** {@code sqlType} is a java.sql.Types code. */
    public void setNull(String name, int sqlType) {
        set(name, null, sqlType);
    }

    /** Binds a Java value by its class. */
    public void setObject(String name, Object value) {
        int type = Types.OTHER;

        if (value == null) {
            type = Types.NULL;
        } else if (value instanceof String) {
            type = Types.VARCHAR;
        } else if (value instanceof BigDecimal) {
            type = Types.NUMERIC;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            type = Types.INTEGER;
        } else if (value instanceof Long) {
            type = Types.BIGINT;
        } else if (value instanceof Number) {
            type = Types.DOUBLE;
        } else if (value instanceof Boolean) {
            type = Types.BOOLEAN;
        } else if (value instanceof Timestamp) {
            type = Types.TIMESTAMP;
        } else if (value instanceof java.sql.Date) {
            type = Types.DATE;
        } else if (value instanceof Time) {
            type = Types.TIME;
        } else if (value instanceof java.util.Date) {
            value = new Timestamp(((java.util.Date) value).getTime());
            type = Types.TIMESTAMP;
        } else if (value instanceof byte[]) {
            type = Types.VARBINARY;
        }

        set(name, value, type);
    }

    /** At most {@code rows} rows are read by queries (0: no limit). */
    public void setMaxRows(int rows) throws SQLException {
        maxRows = rows;
        if (statement != null) {
            statement.setMaxRows(rows);
        }
    }

    private PreparedStatement bind() throws SQLException {
        if (statement == null) {
            throw new SQLException("The statement has not been prepared.");
        }

        for (int i = 0; i < positions.size(); i++) {
            Object[] v = values.get(positions.get(i));

            if (v == null || v[0] == null) {
                int type = v == null ? Types.NULL : ((Integer) v[1]).intValue();

                statement.setNull(i + 1, type == Types.NULL || type == Types.OTHER ? Types.NULL : type);
                continue;
            }

            Object value = v[0];

            switch (((Integer) v[1]).intValue()) {
            case Types.VARCHAR:
                statement.setString(i + 1, (String) value);
                break;
            case Types.NUMERIC:
                statement.setBigDecimal(i + 1, (BigDecimal) value);
                break;
            case Types.DATE:
                statement.setDate(i + 1, (java.sql.Date) value);
                break;
            case Types.TIME:
                statement.setTime(i + 1, (Time) value);
                break;
            case Types.TIMESTAMP:
                statement.setTimestamp(i + 1, (Timestamp) value);
                break;
            case Types.VARBINARY:
                statement.setBytes(i + 1, (byte[]) value);
                break;
            default:
                statement.setObject(i + 1, value);
            }
        }

        return statement;
    }

    // ------------------------------------------------------------------ execution

    public ResultSet executeQuery() throws SQLException {
        return bind().executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return bind().executeUpdate();
    }

    /** Closes the prepared statement (and its result sets); the object may be prepared again. */
    public void close() throws SQLException {
        if (statement != null) {
            PreparedStatement s = statement;

            statement = null;
            s.close();
        }
    }
}
