/*
 * Stand-in for com.borland.dx.dataset.Variant (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A typed value holder. The type codes are the ones the program uses with Column.setDataType and
 * Variant(int): 10 BIGDECIMAL, 13 DATE, 14 TIME, 15 TIMESTAMP, 16 STRING, 17 OBJECT; null values
 * are ASSIGNED_NULL (1) or UNASSIGNED_NULL (0).
 * <p>
 * Values are kept in one Java type per code: BYTE Byte, SHORT Short, INT Integer, LONG Long, FLOAT
 * Float, DOUBLE Double, BIGDECIMAL BigDecimal, BOOLEAN Boolean, INPUTSTREAM byte[] (read fully, so
 * a row can be read more than once), DATE java.sql.Date, TIME java.sql.Time, TIMESTAMP
 * java.sql.Timestamp, STRING String, OBJECT any object. Getters convert between types where a
 * conversion makes sense.
 */
public class Variant implements Cloneable, Serializable, Comparable<Variant> {
    private static final long serialVersionUID = 1L;

    public static final int UNASSIGNED_NULL = 0;
    public static final int ASSIGNED_NULL = 1;
    public static final int BYTE = 2;
    public static final int SHORT = 3;
    public static final int INT = 4;
    public static final int LONG = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int BIGDECIMAL = 10;
    public static final int BOOLEAN = 11;
    public static final int INPUTSTREAM = 12;
    public static final int DATE = 13;
    public static final int TIME = 14;
    public static final int TIMESTAMP = 15;
    public static final int STRING = 16;
    public static final int OBJECT = 17;

    /** Type the null value of this variant belongs to, or the type of the held value. */
    private int type;

    /** The value, null when the variant is null. */
    private Object value;

    public Variant() {
        type = UNASSIGNED_NULL;
    }

    /** A null variant meant for values of the given type. */
    public Variant(int type) {
        this.type = type;
    }

    // ---- type information ----

    public int getType() {
        return value == null ? (type == UNASSIGNED_NULL ? UNASSIGNED_NULL : ASSIGNED_NULL) : type;
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isNumeric() {
        return isNumericType(type);
    }

    public static boolean isNumericType(int type) {
        switch (type) {
        case BYTE:
        case SHORT:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BIGDECIMAL:
            return true;
        default:
            return false;
        }
    }

    static String typeName(int type) {
        switch (type) {
        case UNASSIGNED_NULL: return "UNASSIGNED_NULL";
        case ASSIGNED_NULL: return "ASSIGNED_NULL";
        case BYTE: return "BYTE";
        case SHORT: return "SHORT";
        case INT: return "INT";
        case LONG: return "LONG";
        case FLOAT: return "FLOAT";
        case DOUBLE: return "DOUBLE";
        case BIGDECIMAL: return "BIGDECIMAL";
        case BOOLEAN: return "BOOLEAN";
        case INPUTSTREAM: return "INPUTSTREAM";
        case DATE: return "DATE";
        case TIME: return "TIME";
        case TIMESTAMP: return "TIMESTAMP";
        case STRING: return "STRING";
        case OBJECT: return "OBJECT";
        default: return "TYPE" + type;
        }
    }

    // ---- null handling ----

    /** Makes the variant null; nullType is ASSIGNED_NULL or UNASSIGNED_NULL. */
    public void setNull(int nullType) {
        value = null;
        if (nullType == UNASSIGNED_NULL) {
            type = UNASSIGNED_NULL;
        } else if (type == UNASSIGNED_NULL) {
            type = ASSIGNED_NULL;
        }
    }

    public void setAssignedNull() {
        setNull(ASSIGNED_NULL);
    }

    public void setUnassignedNull() {
        setNull(UNASSIGNED_NULL);
    }

    // ---- setters ----

    public void setString(String s) {
        set(STRING, s);
    }

    public void setBigDecimal(BigDecimal d) {
        set(BIGDECIMAL, d);
    }

    public void setDate(java.util.Date d) {
        set(DATE, d == null ? null : (d instanceof java.sql.Date ? d : new java.sql.Date(d.getTime())));
    }

    public void setBoolean(boolean b) {
        set(BOOLEAN, Boolean.valueOf(b));
    }

    /** Copies type and value of another variant (null copies as unassigned null). */
    public void setVariant(Variant other) {
        if (other == null) {
            type = UNASSIGNED_NULL;
            value = null;
        } else {
            type = other.type;
            value = other.value;
        }
    }

    /** Sets the value from an object, deriving the type from its class. */
    public void setAsObject(Object o) {
        if (o == null) {
            setAssignedNull();
        } else if (o instanceof Variant) {
            setVariant((Variant) o);
        } else {
            set(typeOf(o), normalize(typeOf(o), o));
        }
    }

    /** Sets the value converted to the given type; null gives an assigned null of that type. */
    public void setAsObject(Object o, int type) {
        if (o instanceof Variant) {
            o = ((Variant) o).getAsObject();
        }
        if (type == UNASSIGNED_NULL || type == ASSIGNED_NULL) {
            setAsObject(o);
            return;
        }
        this.type = type;
        this.value = o == null ? null : convert(o, type);
    }

    /** Sets a value of the given type parsed from its text (an empty text of a non-string type gives null). */
    public void setFromString(int type, String s) {
        setAsObject(s, type);
    }

    private void set(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    // ---- getters ----

    public String getString() {
        if (value == null) {
            return "";
        }
        return value instanceof String ? (String) value : (String) convert(value, STRING);
    }

    public BigDecimal getBigDecimal() {
        return value == null ? null : (BigDecimal) convert(value, BIGDECIMAL);
    }

    public BigDecimal getAsBigDecimal() {
        return getBigDecimal();
    }

    public java.sql.Date getDate() {
        return value == null ? null : (java.sql.Date) convert(value, DATE);
    }

    public java.sql.Time getTime() {
        return value == null ? null : (java.sql.Time) convert(value, TIME);
    }

    public java.sql.Timestamp getTimestamp() {
        return value == null ? null : (java.sql.Timestamp) convert(value, TIMESTAMP);
    }

    public boolean getBoolean() {
        return value != null && ((Boolean) convert(value, BOOLEAN)).booleanValue();
    }

    public byte getByte() {
        return value == null ? 0 : ((Number) convert(value, BYTE)).byteValue();
    }

    public short getShort() {
        return value == null ? 0 : ((Number) convert(value, SHORT)).shortValue();
    }

    public int getInt() {
        return value == null ? 0 : ((Number) convert(value, INT)).intValue();
    }

    public long getLong() {
        return value == null ? 0L : ((Number) convert(value, LONG)).longValue();
    }

    public float getFloat() {
        return value == null ? 0f : ((Number) convert(value, FLOAT)).floatValue();
    }

    public double getDouble() {
        return value == null ? 0d : ((Number) convert(value, DOUBLE)).doubleValue();
    }

    public double getAsDouble() {
        return getDouble();
    }

    public Object getObject() {
        return getAsObject();
    }

    public byte[] getByteArray() {
        if (value == null) {
            return null;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof String) {
            return ((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        throw new VariantException("Value of type " + typeName(type) + " is no byte array");
    }

    public InputStream getInputStream() {
        byte[] bytes = getByteArray();
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * The value as a Java object: the stored object, with INPUTSTREAM values given as a fresh
     * stream; null when the variant is null.
     */
    public Object getAsObject() {
        if (value instanceof byte[] && type == INPUTSTREAM) {
            return new ByteArrayInputStream((byte[]) value);
        }
        return value;
    }

    /** The stored value itself (byte[] for streams); for the data set's own storage. */
    Object rawValue() {
        return value;
    }

    void setRaw(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    // ---- comparison ----

    /** Nulls sort first; numbers, dates and strings compare by value; others by their text. */
    public int compareTo(Variant other) {
        return compareValues(value, other == null ? null : other.value, null);
    }

    static int compareValues(Object a, Object b, java.text.Collator collator) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a instanceof String && b instanceof String) {
            return collator == null ? ((String) a).compareTo((String) b) : collator.compare(a, b);
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.compare((byte[]) a, (byte[]) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            @SuppressWarnings("unchecked")
            Comparable<Object> ca = (Comparable<Object>) a;
            return ca.compareTo(b);
        }
        String sa = String.valueOf(a), sb = String.valueOf(b);
        return collator == null ? sa.compareTo(sb) : collator.compare(sa, sb);
    }

    static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal((Number) a).compareTo(toBigDecimal((Number) b)) == 0;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        return a.equals(b);
    }

    /** Equal when both are null, or both hold equal values (numbers compare by value). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Variant)) {
            return false;
        }
        return sameValue(value, ((Variant) o).value);
    }

    @Override
    public int hashCode() {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            BigDecimal d = toBigDecimal((Number) value);
            return d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
        }
        if (value instanceof java.util.Date) {
            return Long.hashCode(((java.util.Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return Arrays.hashCode((byte[]) value);
        }
        return value.hashCode();
    }

    /** The value as text; an empty string when null. */
    @Override
    public String toString() {
        return getString();
    }

    // ---- conversion helpers ----

    /** The variant type that fits a Java object. */
    static int typeOf(Object o) {
        if (o instanceof String) return STRING;
        if (o instanceof BigDecimal) return BIGDECIMAL;
        if (o instanceof Integer) return INT;
        if (o instanceof Long) return LONG;
        if (o instanceof Short) return SHORT;
        if (o instanceof Byte) return BYTE;
        if (o instanceof Double) return DOUBLE;
        if (o instanceof Float) return FLOAT;
        if (o instanceof java.math.BigInteger) return BIGDECIMAL;
        if (o instanceof Boolean) return BOOLEAN;
        if (o instanceof java.sql.Timestamp) return TIMESTAMP;
        if (o instanceof java.sql.Time) return TIME;
        if (o instanceof java.sql.Date) return DATE;
        if (o instanceof java.util.Date) return TIMESTAMP;
        if (o instanceof InputStream || o instanceof byte[]) return INPUTSTREAM;
        return OBJECT;
    }

    private static Object normalize(int type, Object o) {
        if (o instanceof java.math.BigInteger) {
            return new BigDecimal((java.math.BigInteger) o);
        }
        if (type == TIMESTAMP && !(o instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((java.util.Date) o).getTime());
        }
        if (o instanceof InputStream) {
            return readAll((InputStream) o);
        }
        return o;
    }

    private static BigDecimal toBigDecimal(Number n) {
        if (n instanceof BigDecimal) return (BigDecimal) n;
        if (n instanceof java.math.BigInteger) return new BigDecimal((java.math.BigInteger) n);
        if (n instanceof Double || n instanceof Float) return BigDecimal.valueOf(n.doubleValue());
        return BigDecimal.valueOf(n.longValue());
    }

    /**
     * Converts a non-null Java object to the storage type of a variant type code. Throws
     * VariantException when the value cannot be converted.
     */
    public static Object convert(Object o, int type) {
        if (o == null) {
            return null;
        }
        if (o instanceof Variant) {
            return convert(((Variant) o).value, type);
        }
        try {
            switch (type) {
            case STRING:
                if (o instanceof String) return o;
                if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
                if (o instanceof byte[]) return new String((byte[]) o, java.nio.charset.StandardCharsets.UTF_8);
                return o.toString();
            case BIGDECIMAL:
                if (o instanceof BigDecimal) return o;
                if (o instanceof Number) return toBigDecimal((Number) o);
                if (o instanceof Boolean) return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : new BigDecimal(((String) o).trim());
                break;
            case INT:
                if (o instanceof Integer) return o;
                if (o instanceof Number) return Integer.valueOf(((Number) o).intValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Integer.valueOf(new BigDecimal(((String) o).trim()).intValue());
                if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
                break;
            case LONG:
                if (o instanceof Long) return o;
                if (o instanceof Number) return Long.valueOf(((Number) o).longValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Long.valueOf(new BigDecimal(((String) o).trim()).longValue());
                if (o instanceof java.util.Date) return ((java.util.Date) o).getTime();
                break;
            case SHORT:
                if (o instanceof Short) return o;
                if (o instanceof Number) return Short.valueOf(((Number) o).shortValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Short.valueOf(new BigDecimal(((String) o).trim()).shortValue());
                break;
            case BYTE:
                if (o instanceof Byte) return o;
                if (o instanceof Number) return Byte.valueOf(((Number) o).byteValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Byte.valueOf(new BigDecimal(((String) o).trim()).byteValue());
                break;
            case DOUBLE:
                if (o instanceof Double) return o;
                if (o instanceof Number) return Double.valueOf(((Number) o).doubleValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Double.valueOf(((String) o).trim());
                break;
            case FLOAT:
                if (o instanceof Float) return o;
                if (o instanceof Number) return Float.valueOf(((Number) o).floatValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : Float.valueOf(((String) o).trim());
                break;
            case BOOLEAN:
                if (o instanceof Boolean) return o;
                if (o instanceof Number) return Boolean.valueOf(toBigDecimal((Number) o).signum() != 0);
                if (o instanceof String) {
                    String s = ((String) o).trim();
                    return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("T")
                            || s.equalsIgnoreCase("Y") || s.equals("1"));
                }
                break;
            case DATE:
                if (o instanceof java.sql.Date) return o;
                if (o instanceof java.util.Date) return new java.sql.Date(((java.util.Date) o).getTime());
                if (o instanceof Number) return new java.sql.Date(((Number) o).longValue());
                if (o instanceof String) return ((String) o).trim().isEmpty() ? null : java.sql.Date.valueOf(((String) o).trim().substring(0, Math.min(10, ((String) o).trim().length())));
                break;
            case TIME:
                if (o instanceof java.sql.Time) return o;
                if (o instanceof java.util.Date) return new java.sql.Time(((java.util.Date) o).getTime());
                if (o instanceof Number) return new java.sql.Time(((Number) o).longValue());
                if (o instanceof String) {
                    String s = ((String) o).trim();
                    if (s.isEmpty()) return null;
                    if (s.length() > 8 && s.indexOf(' ') > 0) s = s.substring(s.indexOf(' ') + 1);
                    if (s.length() == 5) s = s + ":00";
                    return java.sql.Time.valueOf(s.length() > 8 ? s.substring(0, 8) : s);
                }
                break;
            case TIMESTAMP:
                if (o instanceof java.sql.Timestamp) return o;
                if (o instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date) o).getTime());
                if (o instanceof Number) return new java.sql.Timestamp(((Number) o).longValue());
                if (o instanceof String) {
                    String s = ((String) o).trim();
                    if (s.isEmpty()) return null;
                    if (s.length() == 10) s = s + " 00:00:00";
                    else if (s.length() == 16) s = s + ":00";
                    return java.sql.Timestamp.valueOf(s);
                }
                break;
            case INPUTSTREAM:
                if (o instanceof byte[]) return o;
                if (o instanceof InputStream) return readAll((InputStream) o);
                if (o instanceof String) return ((String) o).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                break;
            case OBJECT:
            case UNASSIGNED_NULL:
            case ASSIGNED_NULL:
                return o instanceof InputStream ? readAll((InputStream) o) : o;
            default:
                return o;
            }
        } catch (RuntimeException e) {
            throw new VariantException("Cannot convert \"" + o + "\" to " + typeName(type), e);
        }
        throw new VariantException("Cannot convert " + o.getClass().getName() + " to " + typeName(type));
    }

    private static byte[] readAll(InputStream in) {
        try {
            if (in instanceof ByteArrayInputStream) {
                in.reset();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new VariantException("Cannot read stream: " + e.getMessage(), e);
        }
    }
}
