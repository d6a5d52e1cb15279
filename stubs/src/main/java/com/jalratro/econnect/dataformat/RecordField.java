// Stand-in for com.jalratro.econnect.dataformat.RecordField, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One field of a record, read and written through typed accessors. Values are converted to the
 * field's data type on the way in (a NUMBER field takes "12.5" as 12.5) and to the asked type on
 * the way out. getString gives "" for a null value; the other getters give null (getInt 0).
 */
public class RecordField implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    final Record record;

    final int index;

    RecordField(Record record, int index) {
        this.record = record;
        this.index = index;
    }

    public RecordFieldFormat getFormat() {
        return record.format.getField(index);
    }

    public int getType() {
        return getFormat().getType();
    }

    public boolean isNull() {
        return record.get(index) == null;
    }

    public void clear() {
        record.set(index, null);
    }

    public void setNull() {
        record.set(index, null);
    }

    public String getString() {
        String s = Values.toText(record.get(index));
        return s == null ? "" : s;
    }

    public void setString(String value) {
        record.set(index, value);
    }

    public BigDecimal getNumber() {
        return Values.toNumber(record.get(index));
    }

    public void setNumber(BigDecimal value) {
        record.set(index, value);
    }

    public int getInt() {
        BigDecimal number = getNumber();
        return number == null ? 0 : number.intValue();
    }

    public void setInt(int value) {
        record.set(index, BigDecimal.valueOf(value));
    }

    public Date getDate() {
        return temporal(DataType.DATE);
    }

    public void setDate(Date value) {
        record.set(index, value == null ? null : new java.sql.Date(value.getTime()));
    }

    public Date getTime() {
        return temporal(DataType.TIME);
    }

    public void setTime(Date value) {
        record.set(index, value == null ? null : new java.sql.Time(value.getTime()));
    }

    public Date getTimestamp() {
        return temporal(DataType.TIMESTAMP);
    }

    public void setTimestamp(Date value) {
        record.set(index, value == null ? null
                : value instanceof java.sql.Timestamp ? value : new java.sql.Timestamp(value.getTime()));
    }

    private Date temporal(int type) {
        Object value = record.get(index);
        return value instanceof Date ? (Date) value : Values.toTemporal(value, type);
    }

    public byte[] getBinary() {
        return Values.toBytes(record.get(index));
    }

    /** The value as bytes (as getBinary). */
    public byte[] getBytes() {
        return getBinary();
    }

    /** Length of the value: bytes of a binary value, characters of any other; 0 when null. */
    public int getLength() {
        Object value = record.get(index);
        if (value == null) {
            return 0;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length;
        }
        return Values.toText(value).length();
    }

    public void setBinary(byte[] value) {
        record.set(index, value);
    }

    public Object getObject() {
        return record.get(index);
    }

    /** The value in the Java type of the field's data type (BigDecimal, dates, String, byte[]...). */
    public Object getAsObject() {
        return record.get(index);
    }

    /** Sets a value of any type, converted to the field's data type. */
    public void setAsObject(Object value) {
        record.set(index, value);
    }

    @Override
    public String toString() {
        return getString();
    }
}
