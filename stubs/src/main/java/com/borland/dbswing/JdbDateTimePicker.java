// Stand-in for com.borland.dbswing.JdbDateTimePicker (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Variant;

import java.util.Calendar;

/**
 * Picks a date and time (yyyy-MM-dd HH:mm:ss), possibly none, with a spinner; bound to a column of a data set (setDataSet,
 * setColumnName) it edits the current row's value.
 */
public class JdbDateTimePicker extends DateTimePickerBase {
  private static final long serialVersionUID = 1L;

  public JdbDateTimePicker() {
    super(Variant.TIMESTAMP, TableValues.TIMESTAMP_PATTERN, Calendar.MINUTE);
  }
}
