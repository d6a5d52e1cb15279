/*
 * Stand-in waiter for the retail product's PaymentGatewayLog, written for this project from its
 * callers; not the original library. Keeps the gateway log in table PYG_LOG (key PYG_LOG_ID, the
 * next number after the largest one; LOG_TIME is the time the row was added). Only the columns
 * listed in COLUMNS are written; any other key in the data is refused.
 */
package com.jalratro.crosslink.retail.transaction.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentGatewayLogWaiter implements PaymentGatewayLogHome {
    static final List<String> COLUMNS = Arrays.asList("PAY_MODE_CODE", "PYG_OP", "PYG_STATUS", "PAY_VAL",
            "ORG_PAY_VAL", "REF_NUM", "SWF_NUM", "ORG_REF_NUM", "CARD_NUM", "SHOP_ID", "MACH_ID", "CUST_ID",
            "CUST_OWNER_ID", "OP_ENT", "REQ_DATA", "RSP_DATA", "RTN_CODE", "RTN_MSG", "RSP_TIME", "OPR_ID",
            "REMARKS");

    @Override
    public boolean register(Object logKey, HashMap<String, Object> data, VariantHolder<? super BigDecimal> logKeyOut,
            VariantHolder<String> error) {
        try {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                if (!COLUMNS.contains(e.getKey())) {
                    throw new IllegalArgumentException("PYG_LOG has no column " + e.getKey());
                }
                if (e.getValue() != null) {
                    names.add(e.getKey());
                }
            }
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            if (logKey == null) {
                st.prepare("SELECT MAX(PYG_LOG_ID) AS MAX_ID FROM PYG_LOG");
                ResultSet rs = st.executeQuery();
                BigDecimal max = rs.next() ? rs.getBigDecimal("MAX_ID") : null;
                rs.close();
                BigDecimal key = max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);

                StringBuilder cols = new StringBuilder("PYG_LOG_ID, LOG_TIME");
                StringBuilder vals = new StringBuilder(":PYG_LOG_ID, :LOG_TIME");
                for (String n : names) {
                    cols.append(", ").append(n);
                    vals.append(", :").append(n);
                }
                st.prepare("INSERT INTO PYG_LOG (" + cols + ") VALUES (" + vals + ")");
                st.setBigDecimal("PYG_LOG_ID", key);
                st.setTimestamp("LOG_TIME", new Timestamp(System.currentTimeMillis()));
                bind(st, names, data);
                st.executeUpdate();
                st.close();
                if (logKeyOut != null) {
                    logKeyOut.value = key;
                }
            } else {
                BigDecimal key = logKey instanceof BigDecimal ? (BigDecimal) logKey : new BigDecimal(logKey.toString());
                if (names.isEmpty()) {
                    st.prepare("SELECT PYG_LOG_ID FROM PYG_LOG WHERE PYG_LOG_ID = :PYG_LOG_ID");
                    st.setBigDecimal("PYG_LOG_ID", key);
                    ResultSet rs = st.executeQuery();
                    boolean found = rs.next();
                    rs.close();
                    st.close();
                    if (!found) {
                        throw new IllegalArgumentException("No gateway log " + key);
                    }
                    return true;
                }
                StringBuilder sets = new StringBuilder();
                for (String n : names) {
                    if (sets.length() > 0) {
                        sets.append(", ");
                    }
                    sets.append(n).append(" = :").append(n);
                }
                st.prepare("UPDATE PYG_LOG SET " + sets + " WHERE PYG_LOG_ID = :PYG_LOG_ID");
                bind(st, names, data);
                st.setBigDecimal("PYG_LOG_ID", key);
                int count = st.executeUpdate();
                st.close();
                if (count == 0) {
                    throw new IllegalArgumentException("No gateway log " + key);
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    private static void bind(NamedStatement st, List<String> names, Map<String, Object> data) throws Exception {
        for (String n : names) {
            Object v = data.get(n);
            if (v instanceof BigDecimal) {
                st.setBigDecimal(n, (BigDecimal) v);
            } else if (v instanceof Number) {
                st.setBigDecimal(n, new BigDecimal(v.toString()));
            } else if (v instanceof Date) {
                st.setTimestamp(n, new Timestamp(((Date) v).getTime()));
            } else {
                st.setString(n, v.toString());
            }
        }
    }
}
