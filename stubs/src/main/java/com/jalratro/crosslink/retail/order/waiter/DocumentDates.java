/*
 * Part of the stand-in waiters for the retail product's orders, written for this project; not the
 * original library.
 */
package com.jalratro.crosslink.retail.order.waiter;

import java.util.Calendar;
import java.util.Date;

final class DocumentDates {

    private DocumentDates() {
    }

    /** Today at midnight. */
    static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
