/*
 * Stand-in for the Swing kit's JDateTimePicker, written for this project from its callers; not
 * the original library. Edits a date and time (yyyy-MM-dd HH:mm:ss) in a spinner, with a
 * drop-down month calendar that keeps the time of day; empty text means no value. A change is
 * reported as property "dateTime".
 */
package com.jalratro.swing;

import java.util.Calendar;
import java.util.Date;

public class JDateTimePicker extends DateSpinnerPicker {

    public JDateTimePicker() {
        super("yyyy-MM-dd HH:mm:ss", Calendar.MINUTE, true, "dateTime");
    }

    public Date getDateTime() {
        return getValueDate();
    }

    public void setDateTime(Date dateTime) {
        setValueDate(dateTime);
    }

    @Override
    Date normalize(Date date) {
        return secondOf(date);
    }
}
