// Stand-in for com.borland.dbswing.JdbTimePicker (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Variant;

import java.util.Calendar;

/**
 * Picks a time of day (HH:mm:ss), possibly none, with a spinner; bound to a column of a data set (setDataSet,
 * setColumnName) it edits the current row's value.
 */
public class JdbTimePicker extends DateTimePickerBase {
  private static final long serialVersionUID = 1L;

  public JdbTimePicker() {
    super(Variant.TIME, TableValues.TIME_PATTERN, Calendar.MINUTE);
  }
}
