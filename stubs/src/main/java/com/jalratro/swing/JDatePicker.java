/*
 * Stand-in for the Swing kit's JDatePicker, written for this project from its callers; not the
 * original library. Edits a day (yyyy-MM-dd) in a spinner, with a drop-down month calendar;
 * empty text means no date. A change is reported as property "date".
 */
package com.jalratro.swing;

import java.util.Calendar;
import java.util.Date;

public class JDatePicker extends DateSpinnerPicker {

    public JDatePicker() {
        super("yyyy-MM-dd", Calendar.DAY_OF_MONTH, true, "date");
    }

    /** The chosen day at midnight, or null when none is chosen. */
    public Date getDate() {
        return getValueDate();
    }

    public void setDate(Date date) {
        setValueDate(date);
    }

    @Override
    Date normalize(Date date) {
        return dayOf(date);
    }
}
