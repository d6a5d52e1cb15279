/*
 * Lists and saves the session user's own to-do subscriptions. list checks the VIEW permission and
 * queries SYS_TODO_SUBS limited to the session USER_ID and OWNER_ID. flush checks the ADD and
 * DELETE permissions for the records present, and takes SUBR_ID and OWNER_ID from the session. It
 * also replaces a null LSND_UNIT_ID with Global.GLOBAL_ID before saving through ResolveHelper.
 * Failures return false with errorMessage filled, and flush also marks the transaction for
 * rollback.
 */
package com.jalratro.workbench.todo.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.todo.homeintf.SysTodoSubscribeHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class SysTodoSubscribeWaiter implements SysTodoSubscribeHome {
    /**
     * Outer joins keep a subscription listed even when its type or unit rows are missing. The unit
     * number is taken from SYS_UNIT_OWNER for the same owner as the subscription.
     */
    private static final String listQuery =
        "SELECT A.TTP_ID, B.TITLE,B.TODO_SCP, " +
        "A.LSND_UNIT_ID, D.UNIT_NUM AS LSND_UNIT_NUM, " +
        "C.UNIT_NAME AS LSND_UNIT_NAME, A.EXPD_DATE " +
        "FROM ((SYS_TODO_SUBS A LEFT OUTER JOIN SYS_TTP B " +
        "ON (A.TTP_ID = B.TTP_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT C ON (A.LSND_UNIT_ID = C.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER D ON " +
        "(A.LSND_UNIT_ID = D.UNIT_ID AND A.OWNER_ID = D.OWNER_ID)";

    /**
     * Expects result.value to already hold the RecordSet to fill.
     */
    public boolean list(Object criteria, VariantHolder<Object> result,
        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

            if (!paWaiter.validate(null, "SYS_TODO_SUBSCRIBE_VIEW",
                Global.UNKNOWN_ID, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
            BigDecimal userId = (BigDecimal)WaiterFactory.getSession().getContext()
                .getTopic("USER_ID");
            RecordSet rs = (RecordSet)result.value;
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);

            // alias to field name map
            HashMap fieldMap = new HashMap();

            fieldMap.put("TTP_ID", "A.TTP_ID");
            fieldMap.put("TITLE", "B.TITLE");
            fieldMap.put("TODO_SCP", "B.TODO_SCP");
            fieldMap.put("LSND_UNIT_ID", "A.LSND_UNIT_ID");
            fieldMap.put("LSND_UNIT_NUM", "D.UNIT_NUM");
            fieldMap.put("LSND_UNIT_NAME", "C.UNIT_NAME");
            fieldMap.put("EXPD_DATE", "A.EXPD_DATE");

            // The base condition limits rows to the current subscriber and owner, and the rows are
            // ordered by A.TTP_ID.
            ProvideHelper.composeSql(ns, listQuery,
                "A.SUBR_ID = :SUBR_ID AND A.OWNER_ID = :OWNER_ID", "", "",
                "A.TTP_ID", criteria, fieldMap);
            ns.setBigDecimal("SUBR_ID", userId);
            ns.setBigDecimal("OWNER_ID", ownerId);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    public boolean flush(Object data, VariantHolder<Object> result,
        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            DeltaRecordSet d = (DeltaRecordSet)data;
            SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean isADD = false;
            boolean isMODIFY = false;
            boolean isDELETE = false;

            // Only states 1 and 3 have checks here, against ADD and DELETE. Each is validated
            // once, and a refusal throws before any save.
            for (int i = 0; i < d.recordCount(); i++) {
                if (d.getState(i) == 1) {
                    if (!isADD) {
                        if (paWaiter.validate(null,
                                "SYS_TODO_SUBSCRIBE_ADD",
                                Global.UNKNOWN_ID, errorMessage)) {
                            isADD = true;
                        } else {
                            throw new Exception(errorMessage.value);
                        }
                    }
                } else if (d.getState(i) == 3) {
                    if (!isDELETE) {
                        if (paWaiter.validate(null,
                                "SYS_TODO_SUBSCRIBE_DELETE",
                                Global.UNKNOWN_ID, errorMessage)) {
                            isDELETE = true;
                        } else {
                            throw new Exception(errorMessage.value);
                        }
                    }
                }
                if (isADD && isMODIFY && isDELETE) {
                    break;
                }
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SYS_TODO_SUBS";
            resolveHelper.option = 1;

            HashMap foreignKeyValues = new HashMap();

            // Both SUBR_ID and OWNER_ID come from the session, so the user's saves go to their own
            // subscriptions under the current owner.
            foreignKeyValues.put("SUBR_ID",
                WaiterFactory.getSession().getContext().getTopic("USER_ID"));
            foreignKeyValues.put("OWNER_ID",
                WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            resolveHelper.foreignKeyValues = foreignKeyValues;
            
            // A subscription without a unit applies globally
            for (int i = 0; i < d.recordCount(); i++) {
            	if (d.getNewRecord(i).getField("LSND_UNIT_ID").isNull()) {
            		d.getNewRecord(i).getField("LSND_UNIT_ID").setNumber(Global.GLOBAL_ID);
            	}
            }

            // The save must come after the unit normalisation above, or null units would be
            // written as they are.
            resolveHelper.save(d);

            if (result != null) {
                result.value = null;
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            // Rolling back keeps a refused permission or a failed save from committing part of the
            // delta.
            TxUnit.setRollback();

            return false;
        }
    }
}
