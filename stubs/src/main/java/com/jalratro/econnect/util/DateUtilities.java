// Stand-in for com.jalratro.econnect.util.DateUtilities, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic on period texts.
 */
public final class DateUtilities {
    private DateUtilities() {
    }

    /**
     * The time a period after the given time. The period is a whole number with a unit letter:
     * Y years, M months, W weeks, D days, H hours, N minutes, S seconds (e.g. "90D", "1M", "30N");
     * a number alone counts days. A blank or unreadable period gives null.
     */
    public static Date getNextTime(String period, Date from) {
        if (period == null || from == null) {
            return null;
        }
        String text = period.trim().toUpperCase();
        if (text.length() == 0) {
            return null;
        }
        char unit = text.charAt(text.length() - 1);
        String number = Character.isDigit(unit) ? text : text.substring(0, text.length() - 1).trim();
        if (Character.isDigit(unit)) {
            unit = 'D';
        }
        int amount;
        try {
            amount = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        switch (unit) {
        case 'Y':
            calendar.add(Calendar.YEAR, amount);
            break;
        case 'M':
            calendar.add(Calendar.MONTH, amount);
            break;
        case 'W':
            calendar.add(Calendar.WEEK_OF_YEAR, amount);
            break;
        case 'D':
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            break;
        case 'H':
            calendar.add(Calendar.HOUR_OF_DAY, amount);
            break;
        case 'N':
            calendar.add(Calendar.MINUTE, amount);
            break;
        case 'S':
            calendar.add(Calendar.SECOND, amount);
            break;
        default:
            return null;
        }
        return calendar.getTime();
    }
}
