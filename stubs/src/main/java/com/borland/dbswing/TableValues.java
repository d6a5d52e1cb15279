// Part of the stand-in for Borland dbSwing (com.borland.dbswing), written for this project; not the original library.
package com.borland.dbswing;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * Text forms of cell values shared by the exporters and the importer.
 */
final class TableValues {

  static final String DATE_PATTERN = "yyyy-MM-dd";
  static final String TIME_PATTERN = "HH:mm:ss";
  static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private TableValues() {
  }

  /** The text of a value; null gives "". */
  static String toText(Object value) {
    if (value == null) {
      return "";
    }
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).toPlainString();
    }
    if (value instanceof java.sql.Timestamp) {
      return new SimpleDateFormat(TIMESTAMP_PATTERN).format((java.util.Date) value);
    }
    if (value instanceof java.sql.Time) {
      return new SimpleDateFormat(TIME_PATTERN).format((java.util.Date) value);
    }
    if (value instanceof java.sql.Date) {
      return new SimpleDateFormat(DATE_PATTERN).format((java.util.Date) value);
    }
    if (value instanceof java.util.Date) {
      return new SimpleDateFormat(TIMESTAMP_PATTERN).format((java.util.Date) value);
    }
    if (value instanceof byte[]) {
      StringBuilder s = new StringBuilder();
      for (byte b : (byte[]) value) {
        s.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return s.toString().toUpperCase();
    }
    return value.toString();
  }
}
