/*
 * Part of the stand-in waiters for the retail product's orders, written for this project; not the
 * original library. Gives document numbers: a prefix, the day (yyyyMMdd) and a 5-digit count
 * within the day, one more than the largest number of the day already in the table.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DocumentNumbers {

    private DocumentNumbers() {
    }

    /** The next number for the table's key column; table and column are names of this code. */
    static String next(String table, String column, String prefix) throws Exception {
        String day = prefix + new SimpleDateFormat("yyyyMMdd").format(new Date());
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        st.prepare("SELECT MAX(" + column + ") AS MAX_NUM FROM " + table + " WHERE " + column + " LIKE :PATTERN");
        st.setString("PATTERN", day + "%");
        ResultSet rs = st.executeQuery();
        String max = rs.next() ? rs.getString("MAX_NUM") : null;
        rs.close();
        st.close();
        int count = 0;
        if (max != null && max.length() > day.length()) {
            try {
                count = Integer.parseInt(max.substring(day.length()));
            } catch (NumberFormatException e) {
                count = 0;
            }
        }
        return day + String.format("%05d", count + 1);
    }
}
