/*
 * Lists and saves a user's quick-start function entries. list joins SYS_FUNCTION with one user's
 * SYS_USER_QS rows, and flush writes a DeltaRecordSet of those rows back to SYS_USER_QS. Both take
 * the user ID as a BigDecimal in aParam and use the connection TxUnit supplies. Failures are
 * formatted into aError and reported by returning false, and flush also marks the transaction for
 * rollback.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysUserQuickStartHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class SysUserQuickStartWaiter implements SysUserQuickStartHome {
    /**
     * Returns every SYS_FUNCTION column along with the user and order from SYS_USER_QS. The inner
     * join drops functions the user has not chosen.
     */
    private static final String QUICK_START_QUERY =
        "SELECT  A.*, B.USER_ID, B.SEQ_NUM FROM SYS_FUNCTION A "
        + "INNER JOIN SYS_USER_QS B ON (A.FUNC_ID = B.FUNC_ID) ";

    public boolean list(Object aParam,
                        VariantHolder<Object> aResult,
                        VariantHolder<String> aError) throws RemoteException {
        try {
            RecordSet rs = (RecordSet) aResult.value;

            Connection db = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(db);
            // Entries come back in the user's SEQ_NUM order, with FUNC_ID breaking ties between
            // equal sequence numbers.
            stmt.prepare(QUICK_START_QUERY +
                         " WHERE B.USER_ID = " + ":USER_ID ORDER BY B.SEQ_NUM, B.FUNC_ID");
            stmt.setBigDecimal("USER_ID", (BigDecimal) aParam);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aError);
            return false;
        }
    }

    /**
     * aValue must be a DeltaRecordSet. The user ID is handed to ResolveHelper as a foreign key
     * value rather than read from the records. aResult is left untouched.
     */
    public boolean flush(Object aParam,
                         Object aValue,
                         VariantHolder<Object> aResult,
                         VariantHolder<String> aError) throws RemoteException {
        try {
            BigDecimal user_id = (BigDecimal) aParam;

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_USER_QS";

            HashMap<String,Object> fkv = new HashMap<String,Object>();
            fkv.put("USER_ID", user_id);

            rh.foreignKeyValues = fkv;
            rh.option = 1;

            rh.save((DeltaRecordSet) aValue);

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aError);
            TxUnit.setRollback();
            return false;
        }
    }
}
