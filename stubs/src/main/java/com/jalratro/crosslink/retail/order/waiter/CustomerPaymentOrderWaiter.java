/*
 * Stand-in waiter for the retail product's CustomerPaymentOrder, written for this project from its
 * callers; not the original library. Keeps payment orders in tables CPO and CPO_DTL. Adding one
 * fills what the header leaves empty: DOC_DATE and FSCL_DATE (today), EFFECTIVE (T), REVERSED and
 * IS_REV (F), and TTL_VAL (the sum of the lines' PAY_VAL).
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerPaymentOrderHome;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CustomerPaymentOrderWaiter implements CustomerPaymentOrderHome {
    static final String CPO_QUERY = "SELECT A.CPO_NUM, A.UNIT_ID, A.SHOP_ID, A.DOC_DATE, A.FSCL_DATE,"
            + " A.REL_DOC_TYPE, A.REL_DOC_NUM, A.EX_SYS_ID, A.EX_CPO_NUM, A.TTL_VAL, A.PROGRESS, A.EFFECTIVE,"
            + " A.REVERSED, A.IS_REV FROM CPO A";

    static final String CPO_DTL_QUERY = "SELECT A.CPO_NUM, A.LINE_NUM, A.PAY_MODE_ID, A.CURR_ID, A.EXCH_RATE,"
            + " A.PAY_VAL, A.ORG_PAY_VAL FROM CPO_DTL A";

    @Override
    public boolean getStructure(VariantHolder result, VariantHolder error) {
        try {
            // 1 = 2 matches no row, so only the columns are loaded.
            DocumentTables.load(CPO_QUERY + " WHERE 1 = 2", CPO_DTL_QUERY + " WHERE 1 = 2", null, null, result);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean add(Object key, Object deltas, VariantHolder keyOut, VariantHolder returnValue,
            VariantHolder error) {
        try {
            DeltaRecordSet[] ds = (DeltaRecordSet[]) deltas;
            if (ds.length < 1 || ds[0] == null || ds[0].recordCount() != 1) {
                throw new IllegalArgumentException("A customer payment order needs exactly one header.");
            }
            String cpoNum = key != null ? key.toString() : DocumentNumbers.next("CPO", "CPO_NUM", "CPO");

            DocumentTables.save("CPO", "CPO_DTL", "CPO_NUM", cpoNum, ds);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("UPDATE CPO SET DOC_DATE = COALESCE(DOC_DATE, :DOC_DATE), FSCL_DATE = COALESCE(FSCL_DATE, :FSCL_DATE),"
                    + " EFFECTIVE = COALESCE(EFFECTIVE, :EFFECTIVE), REVERSED = COALESCE(REVERSED, :REVERSED),"
                    + " IS_REV = COALESCE(IS_REV, :IS_REV),"
                    + " TTL_VAL = COALESCE(TTL_VAL, (SELECT COALESCE(SUM(B.PAY_VAL), 0) FROM CPO_DTL B WHERE B.CPO_NUM = :VAL_CPO_NUM))"
                    + " WHERE CPO_NUM = :CPO_NUM");
            st.setDate("DOC_DATE", new java.sql.Date(DocumentDates.today().getTime()));
            st.setDate("FSCL_DATE", new java.sql.Date(DocumentDates.today().getTime()));
            st.setString("EFFECTIVE", "T");
            st.setString("REVERSED", "F");
            st.setString("IS_REV", "F");
            st.setString("VAL_CPO_NUM", cpoNum);
            st.setString("CPO_NUM", cpoNum);
            st.executeUpdate();
            st.close();

            if (keyOut != null) {
                keyOut.value = cpoNum;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
