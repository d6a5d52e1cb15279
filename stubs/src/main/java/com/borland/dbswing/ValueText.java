// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * Text form of column values for display and editing, and back. A column's display mask is
 * a SimpleDateFormat pattern for dates and times and a DecimalFormat pattern
 * for numbers; without one, dates show as yyyy-MM-dd, times as HH:mm:ss, timestamps as
 * yyyy-MM-dd HH:mm:ss and numbers in plain notation.
 */
final class ValueText {

  private ValueText() {
  }

  static String defaultPattern(int type) {
    switch (type) {
    case Variant.DATE:
      return TableValues.DATE_PATTERN;
    case Variant.TIME:
      return TableValues.TIME_PATTERN;
    case Variant.TIMESTAMP:
      return TableValues.TIMESTAMP_PATTERN;
    default:
      return null;
    }
  }

  private static String mask(Column column) {
    if (column == null) {
      return null;
    }
    String mask = column.getDisplayMask();
    return mask == null || mask.length() == 0 ? null : mask;
  }

  /** The text of a value: "" for null. */
  static String format(Column column, Variant value) {
    if (value == null || value.isNull()) {
      return "";
    }
    return format(column, value.getAsObject());
  }

  static String format(Column column, Object value) {
    if (value == null) {
      return "";
    }
    String mask = mask(column);
    try {
      if (value instanceof java.util.Date) {
        if (mask != null) {
          return new SimpleDateFormat(mask).format((java.util.Date) value);
        }
        return TableValues.toText(value);
      }
      if (value instanceof Number) {
        if (mask != null) {
          return new DecimalFormat(mask).format(value);
        }
        if (value instanceof BigDecimal) {
          BigDecimal d = (BigDecimal) value;
          if (column != null && column.getScale() > 0 && d.scale() < column.getScale()) {
            d = d.setScale(column.getScale());
          }
          return d.toPlainString();
        }
        return value.toString();
      }
    } catch (IllegalArgumentException e) {
      // A mask that is no pattern shows the value plainly.
    }
    if (value instanceof java.io.InputStream || value instanceof byte[]) {
      return "";
    }
    return TableValues.toText(value);
  }

  /** The value a text stands for, of the column's type; null for an empty text. */
  static Object parse(Column column, String text) throws ParseException {
    int type = column == null ? Variant.STRING : column.getDataType();
    if (type == Variant.STRING || type == Variant.UNASSIGNED_NULL || type == Variant.ASSIGNED_NULL
        || type == Variant.OBJECT) {
      return text;
    }
    String t = text == null ? "" : text.trim();
    if (t.length() == 0) {
      return null;
    }
    String mask = mask(column);
    switch (type) {
    case Variant.DATE:
    case Variant.TIME:
    case Variant.TIMESTAMP: {
      String[] patterns = mask != null ? new String[] {mask, defaultPattern(type)}
          : type == Variant.TIMESTAMP ? new String[] {TableValues.TIMESTAMP_PATTERN,
              "yyyy-MM-dd HH:mm", TableValues.DATE_PATTERN}
          : type == Variant.TIME ? new String[] {TableValues.TIME_PATTERN, "HH:mm"}
          : new String[] {TableValues.DATE_PATTERN, "yyyy/MM/dd", "yyyyMMdd"};
      for (String pattern : patterns) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition p = new ParsePosition(0);
        java.util.Date d = f.parse(t, p);
        if (d != null && p.getIndex() == t.length()) {
          return Variant.convert(d, type);
        }
      }
      throw new ParseException(t, 0);
    }
    default:
      if (Variant.isNumericType(type)) {
        Number n = null;
        if (mask != null) {
          DecimalFormat f = new DecimalFormat(mask);
          f.setParseBigDecimal(true);
          ParsePosition p = new ParsePosition(0);
          n = f.parse(t, p);
          if (p.getIndex() != t.length()) {
            n = null;
          }
        }
        if (n == null) {
          try {
            n = new BigDecimal(t.replace(",", ""));
          } catch (NumberFormatException e) {
            throw new ParseException(t, 0);
          }
        }
        return Variant.convert(n, type);
      }
      try {
        return Variant.convert(t, type);
      } catch (RuntimeException e) {
        throw new ParseException(t, 0);
      }
    }
  }

  /** Horizontal alignment by type. */
  static int alignment(Column column) {
    if (column == null) {
      return javax.swing.SwingConstants.LEADING;
    }
    return Variant.isNumericType(column.getDataType()) ? javax.swing.SwingConstants.TRAILING
        : javax.swing.SwingConstants.LEADING;
  }
}
