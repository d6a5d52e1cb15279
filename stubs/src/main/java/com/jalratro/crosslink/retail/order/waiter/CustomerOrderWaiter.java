/*
 * Stand-in waiter for the retail product's CustomerOrder, written for this project from its
 * callers; not the original library. Keeps orders in tables CUO and CUO_DTL. Adding an order fills
 * what the header leaves empty: DOC_DATE and FSCL_DATE (today), PROGRESS (PG), CANCELLED (F), and
 * TTL_QTY and TTL_VAL (the sums of the lines).
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.crosslink.retail.order.homeintf.CustomerOrderHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.util.ExceptionFormat;

import java.sql.ResultSet;
import java.text.MessageFormat;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CustomerOrderWaiter implements CustomerOrderHome {
    static final String CUO_QUERY = "SELECT A.CUO_NUM, A.UNIT_ID, A.SHOP_ID, A.RCC_ID, A.DOC_DATE, A.FSCL_DATE,"
            + " A.PROGRESS, A.CANCELLED, A.EX_SYS_ID, A.EX_CUO_NUM, A.EX_CUST_CODE, A.ALLOC_INVD, A.DELIV_WAY,"
            + " A.RTN_WAY, A.STL_WAY, A.CUST_PSTD, A.CUST_PVN, A.CUST_CTY, A.CUST_DIST, A.CUST_ADDR, A.CUST_COM,"
            + " A.CUST_NAME, A.CUST_TEL_NUM, A.CUST_MBL_NUM, A.FREE_PSTG, A.FREIGHT, A.CIV_REQD, A.CIV_TITLE,"
            + " A.CIV_CNT, A.TTL_QTY, A.TTL_VAL, A.TTL_PAY_VAL, A.SLR_MSG, A.BYR_MSG FROM CUO A";

    static final String CUO_DTL_QUERY = "SELECT A.CUO_NUM, A.LINE_NUM, A.PROD_ID, A.EX_PROD_CODE,"
            + " A.INIT_UNIT_PRICE, A.INIT_DISC_RATE, A.INIT_FNL_PRICE, A.INIT_QTY, A.INIT_VAL, A.UNIT_PRICE,"
            + " A.DISC_RATE, A.FNL_PRICE, A.QTY, A.VAL FROM CUO_DTL A";

    @Override
    public boolean getStructure(VariantHolder result, VariantHolder error) {
        try {
            // 1 = 2 matches no row, so only the columns are loaded.
            DocumentTables.load(CUO_QUERY + " WHERE 1 = 2", CUO_DTL_QUERY + " WHERE 1 = 2", null, null, result);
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
                throw new IllegalArgumentException("A customer order needs exactly one header.");
            }
            String cuoNum = key != null ? key.toString() : DocumentNumbers.next("CUO", "CUO_NUM", "CUO");

            DocumentTables.save("CUO", "CUO_DTL", "CUO_NUM", cuoNum, ds);

            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("UPDATE CUO SET DOC_DATE = COALESCE(DOC_DATE, :DOC_DATE), FSCL_DATE = COALESCE(FSCL_DATE, :FSCL_DATE),"
                    + " PROGRESS = COALESCE(PROGRESS, :PROGRESS), CANCELLED = COALESCE(CANCELLED, :CANCELLED),"
                    + " TTL_QTY = COALESCE(TTL_QTY, (SELECT COALESCE(SUM(B.QTY), 0) FROM CUO_DTL B WHERE B.CUO_NUM = :QTY_CUO_NUM)),"
                    + " TTL_VAL = COALESCE(TTL_VAL, (SELECT COALESCE(SUM(B.VAL), 0) FROM CUO_DTL B WHERE B.CUO_NUM = :VAL_CUO_NUM))"
                    + " WHERE CUO_NUM = :CUO_NUM");
            st.setDate("DOC_DATE", new java.sql.Date(DocumentDates.today().getTime()));
            st.setDate("FSCL_DATE", new java.sql.Date(DocumentDates.today().getTime()));
            st.setString("PROGRESS", "PG");
            st.setString("CANCELLED", "F");
            st.setString("QTY_CUO_NUM", cuoNum);
            st.setString("VAL_CUO_NUM", cuoNum);
            st.setString("CUO_NUM", cuoNum);
            st.executeUpdate();
            st.close();

            if (keyOut != null) {
                keyOut.value = cuoNum;
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean confirm(Object key, VariantHolder result, VariantHolder error) {
        return advance(key, "PG", "CN", result, error);
    }

    @Override
    public boolean submit(Object key, VariantHolder result, VariantHolder error) {
        return advance(key, "CN", "SB", result, error);
    }

    private boolean advance(Object key, String from, String to, VariantHolder result, VariantHolder error) {
        try {
            String cuoNum = (String) key;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT PROGRESS, CANCELLED FROM CUO WHERE CUO_NUM = :CUO_NUM");
            st.setString("CUO_NUM", cuoNum);
            ResultSet rs = st.executeQuery();
            if (!rs.next()) {
                rs.close();
                st.close();
                throw new IllegalArgumentException(notFound(cuoNum));
            }
            String progress = rs.getString("PROGRESS");
            String cancelled = rs.getString("CANCELLED");
            rs.close();
            if ("T".equals(cancelled) || !from.equals(progress)) {
                st.close();
                throw new IllegalStateException("Customer order " + cuoNum + " is " + ("T".equals(cancelled)
                        ? "cancelled" : "in progress " + progress) + "; it cannot move to " + to + ".");
            }
            st.prepare("UPDATE CUO SET PROGRESS = :NEW_PROGRESS WHERE CUO_NUM = :CUO_NUM AND PROGRESS = :OLD_PROGRESS");
            st.setString("NEW_PROGRESS", to);
            st.setString("CUO_NUM", cuoNum);
            st.setString("OLD_PROGRESS", from);
            st.executeUpdate();
            st.close();
            return result == null || load(cuoNum, result);
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    @Override
    public boolean get(Object key, VariantHolder result, VariantHolder error) {
        try {
            if (!load((String) key, result)) {
                throw new IllegalArgumentException(notFound((String) key));
            }
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    private boolean load(String cuoNum, VariantHolder result) throws Exception {
        return DocumentTables.load(CUO_QUERY + " WHERE A.CUO_NUM = :CUO_NUM",
                CUO_DTL_QUERY + " WHERE A.CUO_NUM = :CUO_NUM ORDER BY A.LINE_NUM", "CUO_NUM", cuoNum, result);
    }

    private static String notFound(String cuoNum) {
        return MessageFormat.format(DataModel.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
                DataModel.getDefault().getCaption("CUO.CUO_NUM"), cuoNum);
    }
}
