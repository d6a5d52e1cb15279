// Stand-in for com.borland.dbswing.JdbDatePicker (Borland dbSwing), written for this project from its callers; not the original library.
package com.borland.dbswing;

import com.borland.dx.dataset.Variant;

import java.util.Calendar;

/**
 * Picks a date (yyyy-MM-dd), possibly none, with a spinner; bound to a column of a data set (setDataSet,
 * setColumnName) it edits the current row's value.
 */
public class JdbDatePicker extends DateTimePickerBase {
  private static final long serialVersionUID = 1L;

  public JdbDatePicker() {
    super(Variant.DATE, TableValues.DATE_PATTERN, Calendar.DAY_OF_MONTH);
  }
}
