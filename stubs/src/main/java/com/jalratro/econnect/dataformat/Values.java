// Part of the stand-in for com.jalratro.econnect.dataformat, written for this project; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Value conversions shared by fields, indexes and record sets: every field keeps its value in
 * the Java type of its data type (BigDecimal, java.sql.Date/Time/Timestamp, String, byte[], any
 * object).
 */
final class Values {
    private Values() {
    }

    static final String DATE_PATTERN = "yyyy-MM-dd";
    static final String TIME_PATTERN = "HH:mm:ss";
    static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Converts a value to the Java type kept for the given data type. */
    static Object convert(Object value, int type) {
        if (value == null) {
            return null;
        }
        try {
            switch (type) {
            case DataType.NUMBER:
                return toNumber(value);
            case DataType.DATE:
            case DataType.TIME:
            case DataType.TIMESTAMP:
                return toTemporal(value, type);
            case DataType.CHAR:
            case DataType.VARCHAR:
            case DataType.CLOB:
                return toText(value);
            case DataType.BINARY:
            case DataType.VARBINARY:
            case DataType.BLOB:
                return toBytes(value);
            default:
                return value;
            }
        } catch (RuntimeException e) {
            throw new DataException("Cannot convert \"" + value + "\" to "
                    + DataType.getDescription(type) + ": " + e.getMessage(), e);
        }
    }

    static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String s = toText(value).trim();
        if (s.length() == 0) {
            return null;
        }
        return new BigDecimal(s);
    }

    static Date toTemporal(Object value, int type) {
        if (value == null) {
            return null;
        }
        long millis;
        if (value instanceof Date) {
            if (type == DataType.TIMESTAMP && value instanceof Timestamp
                    || type == DataType.DATE && value instanceof java.sql.Date
                    || type == DataType.TIME && value instanceof Time) {
                return (Date) value;
            }
            millis = ((Date) value).getTime();
            if (value instanceof Timestamp && type == DataType.TIMESTAMP) {
                return (Timestamp) value;
            }
        } else if (value instanceof Number) {
            millis = ((Number) value).longValue();
        } else if (value instanceof java.time.LocalDate) {
            millis = java.sql.Date.valueOf((java.time.LocalDate) value).getTime();
        } else if (value instanceof java.time.LocalDateTime) {
            millis = Timestamp.valueOf((java.time.LocalDateTime) value).getTime();
        } else if (value instanceof java.time.LocalTime) {
            millis = Time.valueOf((java.time.LocalTime) value).getTime();
        } else {
            String s = toText(value).trim();
            if (s.length() == 0) {
                return null;
            }
            millis = parseDate(s, type).getTime();
        }
        switch (type) {
        case DataType.DATE:
            return new java.sql.Date(millis);
        case DataType.TIME:
            return new Time(millis);
        default:
            return new Timestamp(millis);
        }
    }

    /** Parses a date, time or timestamp in ISO-like form (yyyy-MM-dd, HH:mm:ss, both, or yyyyMMdd). */
    static Date parseDate(String s, int type) {
        String[] patterns;
        if (type == DataType.TIME) {
            patterns = new String[] { "HH:mm:ss.SSS", TIME_PATTERN, "HH:mm", "yyyy-MM-dd HH:mm:ss.SSS",
                    TIMESTAMP_PATTERN };
        } else {
            patterns = new String[] { "yyyy-MM-dd HH:mm:ss.SSS", TIMESTAMP_PATTERN, "yyyy-MM-dd HH:mm",
                    DATE_PATTERN, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };
        }
        String t = s.replace('T', ' ');
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date d = format.parse(t, position);
            if (d != null && position.getIndex() == t.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException(new ParseException("Unparseable date: \"" + s + "\"", 0)
                .getMessage());
    }

    static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof java.sql.Date) {
            return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        if (value instanceof Time) {
            return new SimpleDateFormat(TIME_PATTERN).format((Date) value);
        }
        if (value instanceof Date) {
            long millis = ((Date) value).getTime();
            return new SimpleDateFormat(millis % 1000 != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : TIMESTAMP_PATTERN)
                    .format((Date) value);
        }
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof Clob) {
            try {
                Reader reader = ((Clob) value).getCharacterStream();
                StringBuilder buffer = new StringBuilder();
                char[] chars = new char[4096];
                for (int n; (n = reader.read(chars)) > 0;) {
                    buffer.append(chars, 0, n);
                }
                reader.close();
                return buffer.toString();
            } catch (IOException | SQLException e) {
                throw new DataException(e.getMessage(), e);
            }
        }
        return value.toString();
    }

    static byte[] toBytes(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            try {
                Blob blob = (Blob) value;
                return blob.getBytes(1, (int) blob.length());
            } catch (SQLException e) {
                throw new DataException(e.getMessage(), e);
            }
        }
        if (value instanceof InputStream) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ((InputStream) value).transferTo(out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new DataException(e.getMessage(), e);
            }
        }
        return toText(value).getBytes(StandardCharsets.UTF_8);
    }

    /** Deep copy of a kept value (byte arrays and dates are mutable). */
    static Object copy(Object value) {
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Date) {
            return ((Date) value).clone();
        }
        return value;
    }

    /** Equality as the data sees it: 1.0 equals 1.00, dates by instant, arrays by content. */
    static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    /**
     * Orders two kept values: null first, numbers by value, dates by instant, text (optionally
     * ignoring case), otherwise by their text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b, boolean ignoreCase) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return toNumber(a).compareTo(toNumber(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String) {
            return ignoreCase ? ((String) a).compareToIgnoreCase((String) b)
                    : ((String) a).compareTo((String) b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compare((byte[]) a, (byte[]) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        String sa = toText(a);
        String sb = toText(b);
        return ignoreCase ? sa.compareToIgnoreCase(sb) : sa.compareTo(sb);
    }
}
