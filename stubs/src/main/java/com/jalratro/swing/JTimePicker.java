/*
 * Stand-in for the Swing kit's JTimePicker, written for this project from its callers; not the
 * original library. Edits a time of day (HH:mm:ss) in a spinner; empty text means no time. The
 * value is that time on 1 January 1970. A change is reported as property "time".
 */
package com.jalratro.swing;

import java.util.Calendar;
import java.util.Date;

public class JTimePicker extends DateSpinnerPicker {

    public JTimePicker() {
        super("HH:mm:ss", Calendar.MINUTE, false, "time");
    }

    public Date getTime() {
        return getValueDate();
    }

    public void setTime(Date time) {
        setValueDate(time);
    }

    @Override
    Date normalize(Date date) {
        return timeOf(date);
    }
}
