/*
 * Drives the calendar converter window both ways: setting the solar date picker must fill the
 * lunar field, and setting the lunar spinners and leap-month box must fill the solar field. Every
 * component is read or changed through onEdt or run, so Swing is touched only on the event thread.
 * The frame is disposed in finally even when an assertion fails.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.desktop.ToolWindows.field;
import static com.jalratro.workbench.desktop.ToolWindows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.swing.JDatePicker;

import java.sql.Date;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class CalendarConverterFrameTest {

  @Test
  void convertsBothWaysIncludingALeapMonth() throws Exception {
    ToolWindows.assumeDisplay();
    CalendarConverterFrame frame = onEdt(CalendarConverterFrame::new);
    try {
      // 22 March 2023 is the first day of that year's leap second month: 20231401.
      run(() -> ((JDatePicker) field(frame, "solarDatePicker")).setDate(Date.valueOf("2023-03-22")));
      assertEquals("20231401", onEdt(() -> ((JTextField) field(frame, "lunarDateField")).getText()));

      // The same lunar year, month and day without the leap flag must give the ordinary second
      // month's first day, 20 February. Ticking the box next must give back the date the picker
      // was set to.
      run(() -> {
        ((JSpinner) field(frame, "yearSpinner")).setValue(2023);
        ((JSpinner) field(frame, "monthSpinner")).setValue(2);
        ((JSpinner) field(frame, "daySpinner")).setValue(1);
        ((JCheckBox) field(frame, "leapMonthCheckBox")).setSelected(false);
      });
      assertEquals("20230220", onEdt(() -> ((JTextField) field(frame, "solarDateField")).getText()));

      run(() -> ((JCheckBox) field(frame, "leapMonthCheckBox")).setSelected(true));
      assertEquals("20230322", onEdt(() -> ((JTextField) field(frame, "solarDateField")).getText()));
    } finally {
      ToolWindows.dispose(frame);
    }
  }
}
