// Stand-in for com.jalratro.econnect.condutil.ConditionLeafNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A comparison: field name, operator and up to two value slots (slot 1 only for BT). A slot holds
 * one value or, for IN and NIN, a list. dataType is the type code of the values (1 number, 11
 * date, 12 time, 13 timestamp, 22 text) or 101 when the values are expressions (names of other
 * fields).
 *
 * Operators: = != &gt; &gt;= &lt; &lt;= BT (between), IN, NIN (not in), LK (contains), NK (does not
 * contain), LL (starts with), RL (ends with), ISN (is null), INN (is not null).
 */
public class ConditionLeafNode extends ConditionNode {
    private static final long serialVersionUID = 1L;

    public static final int EXPRESSION = 101;

    public String name;

    public String operator;

    public int dataType = 22;

    private Object[] values = new Object[2];

    public ConditionLeafNode() {
    }

    public ConditionLeafNode(String name, int dataType, String operator) {
        this.name = name;
        this.dataType = dataType;
        this.operator = operator;
    }

    // ---- single values, slot 0 or the given slot

    public void setString(String value) {
        setString(0, value);
    }

    public void setString(int slot, String value) {
        values[slot] = value;
    }

    public void setNumber(BigDecimal value) {
        setNumber(0, value);
    }

    public void setNumber(int slot, BigDecimal value) {
        values[slot] = value;
    }

    public void setDate(Date value) {
        setDate(0, value);
    }

    public void setDate(int slot, Date value) {
        values[slot] = copy(value);
    }

    public void setTime(Date value) {
        setTime(0, value);
    }

    public void setTime(int slot, Date value) {
        values[slot] = copy(value);
    }

    public void setTimestamp(Date value) {
        setTimestamp(0, value);
    }

    public void setTimestamp(int slot, Date value) {
        values[slot] = copy(value);
    }

    public void setExpression(int slot, String expression) {
        values[slot] = expression;
    }

    public void setObject(int slot, Object value) {
        values[slot] = value instanceof Object[] ? ((Object[]) value).clone() : value;
    }

    // ---- lists (IN, NIN)

    public void setStringList(int slot, String[] list) {
        values[slot] = list == null ? null : (Object[]) list.clone();
    }

    public void setNumberList(int slot, BigDecimal[] list) {
        values[slot] = list == null ? null : (Object[]) list.clone();
    }

    public void setDateList(int slot, Date[] list) {
        values[slot] = copy(list);
    }

    public void setTimeList(int slot, Date[] list) {
        values[slot] = copy(list);
    }

    public void setTimestampList(int slot, Date[] list) {
        values[slot] = copy(list);
    }

    public void setExpressionList(int slot, String[] list) {
        values[slot] = list == null ? null : (Object[]) list.clone();
    }

    // ---- reading

    /** The value of the slot (a list slot gives its first element). */
    public Object getObject(int slot) {
        Object value = values[slot];
        if (value instanceof Object[]) {
            Object[] list = (Object[]) value;
            return list.length > 0 ? list[0] : null;
        }
        return value;
    }

    /** The values of the slot as a list (a single value gives a list of one; none gives an empty list). */
    public Object[] getObjectList(int slot) {
        Object value = values[slot];
        if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        }
        return value == null ? new Object[0] : new Object[] { value };
    }

    public String getExpression(int slot) {
        Object value = getObject(slot);
        return value == null ? null : value.toString();
    }

    public String[] getExpressionList(int slot) {
        Object[] list = getObjectList(slot);
        String[] result = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = list[i] == null ? null : list[i].toString();
        }
        return result;
    }

    /** True when the slot holds a list. */
    public boolean isList(int slot) {
        return values[slot] instanceof Object[];
    }

    /** The slot as display text: dates in ISO form, lists joined with ", ", nothing as "". */
    public String getAsString(int slot) {
        Object value = values[slot];
        if (value instanceof Object[]) {
            StringBuilder buffer = new StringBuilder();
            for (Object element : (Object[]) value) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(format(element));
            }
            return buffer.toString();
        }
        return format(value);
    }

    /** Slot 0 as text. */
    public String getString() {
        return getAsString(0);
    }

    private String format(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            String pattern = dataType == 12 ? "HH:mm:ss" : dataType == 13 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
            return new SimpleDateFormat(pattern).format((Date) value);
        }
        return value.toString();
    }

    private static Date copy(Date value) {
        return value == null ? null : new Date(value.getTime());
    }

    private static Object[] copy(Date[] list) {
        if (list == null) {
            return null;
        }
        Object[] result = new Object[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = copy(list[i]);
        }
        return result;
    }

    Object rawValue(int slot) {
        return values[slot];
    }

    void setRawValue(int slot, Object value) {
        values[slot] = value;
    }

    @Override
    public Object clone() {
        ConditionLeafNode copy = (ConditionLeafNode) super.clone();
        copy.values = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            copy.values[i] = values[i] instanceof Object[] ? ((Object[]) values[i]).clone() : values[i];
        }
        return copy;
    }

    @Override
    public String toString() {
        return name + " " + operator + " " + getAsString(0)
                + ("BT".equals(operator) ? " " + getAsString(1) : "");
    }
}
