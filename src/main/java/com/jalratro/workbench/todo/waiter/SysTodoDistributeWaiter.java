/*
 * Lists and saves to-do subscription rows in SYS_TODO_SUBS for the owner held in the session
 * context. list checks the view permission, builds a filtered query on listQuery bound to that
 * owner, and loads the rows into the caller's record set. flush checks a permission for each kind
 * of change found in a delta record set, saves the delta with the owner filled in, and then audits
 * deletions. Both methods report failure by returning false with the message placed in
 * errorMessage, and flush also marks the transaction for rollback.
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
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.todo.homeintf.SysTodoDistributeHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class SysTodoDistributeWaiter implements SysTodoDistributeHome {

    /**
     * Left outer joins keep every subscription row even when its person, to-do type, unit or
     * owner-specific number has no match; the number columns come from owner tables matched on
     * both owner and id.
     */
    private static final String listQuery =
        "SELECT A.SUBR_ID, F.PRSNL_NUM AS SUBR_NUM, " +
        "B.FULL_NAME AS SUBR_NAME, " +
        "A.TTP_ID, C.TITLE, A.LSND_UNIT_ID, E.UNIT_NUM AS LSND_UNIT_NUM, " +
        "D.UNIT_NAME AS LSND_UNIT_NAME, A.EXPD_DATE " +
        "FROM (((((SYS_TODO_SUBS A LEFT OUTER JOIN SYS_PRSNL B " +
        "ON (A.SUBR_ID = B.PRSNL_ID)) " +
        "LEFT OUTER JOIN SYS_TTP C ON (A.TTP_ID = C.TTP_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT D ON (A.LSND_UNIT_ID = D.UNIT_ID)) " +
        "LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.OWNER_ID = E.OWNER_ID AND " +
        "A.LSND_UNIT_ID = E.UNIT_ID))" +
        "LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OWNER_ID = F.OWNER_ID AND " +
        "A.SUBR_ID = F.PRSNL_ID))";

    /**
     * result.value must already hold a RecordSet, which is filled in place rather than replaced.
     */
    public boolean list(Object criteria, VariantHolder<Object> result,
        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);

            // When validation fails, its message is already in errorMessage and is rethrown so the
            // catch block formats it.
            if (!paWaiter.validate(null, "SYS_TODO_DISTRIBUTE_VIEW",
                Global.UNKNOWN_ID, errorMessage)) {
                throw new Exception(errorMessage.value);
            }

            RecordSet rs = (RecordSet)result.value;
            // The session's OWNER_ID is bound into the owner condition, so only that owner's
            // subscriptions are returned.
            BigDecimal ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
                .getTopic("OWNER_ID");
            Connection conn = TxUnit.getConnection();
            NamedStatement ns = new NamedStatement(conn);

            // alias to field name map
            HashMap fieldMap = new HashMap();

            // Keys are the result column aliases and values are the qualified columns in
            // listQuery, per the map comment above.
            fieldMap.put("SUBR_ID", "A.SUBR_ID");
            fieldMap.put("SUBR_NUM", "F.PRSNL_NUM");
            fieldMap.put("SUBR_NAME", "B.FULL_NAME");
            fieldMap.put("TTP_ID", "A.TTP_ID");
            fieldMap.put("TITLE", "C.TITLE");
            fieldMap.put("LSND_UNIT_ID", "A.LSND_UNIT_ID");
            fieldMap.put("LSND_UNIT_NUM", "E.UNIT_NUM");
            fieldMap.put("LSND_UNIT_NAME", "D.UNIT_NAME");
            fieldMap.put("EXPD_DATE", "A.EXPD_DATE");

            // The owner condition uses a named parameter, so OWNER_ID can only be bound after
            // composeSql has built the statement.
            ProvideHelper.composeSql(ns, listQuery,
                "A.OWNER_ID = :OWNER_ID", "", "", "F.PRSNL_NUM", criteria,
                fieldMap);
            ns.setBigDecimal("OWNER_ID", ownerId);

            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
            ns.close();

            return true;
        } catch (Exception e) {
            // The exception text goes into errorMessage and the caller sees false.
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }

    public boolean flush(Object data, VariantHolder<Object> result,
        VariantHolder<String> errorMessage) throws RemoteException {
        try {
            // The data must be a DeltaRecordSet; record states 1, 2 and 3 are handled here as add,
            // modify and delete.
            DeltaRecordSet d = (DeltaRecordSet)data;
            SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean isADD = false;
            boolean isMODIFY = false;
            boolean isDELETE = false;

            // Permissions are checked per kind of change present; the add and delete flags skip
            // repeat checks for later records of the same kind.
            for (int i = 0; i < d.recordCount(); i++) {
                if (d.getState(i) == 1) {
                    if (!isADD) {
                        if (paWaiter.validate(null,
                                "SYS_TODO_DISTRIBUTE_ADD",
                                Global.UNKNOWN_ID, errorMessage)) {
                            isADD = true;
                        } else {
                            throw new Exception(errorMessage.value);
                        }
                    }
                } else if (d.getState(i) == 2) {
                    if (!isMODIFY) {
                        if (!paWaiter.validate(null,
                                "SYS_TODO_DISTRIBUTE_MODIFY",
                                Global.UNKNOWN_ID, errorMessage)) {
                            throw new Exception(errorMessage.value);
                        }
                    } else {
                        isMODIFY = true;
                    }
                } else if (d.getState(i) == 3) {
                    if (!isDELETE) {
                        if (paWaiter.validate(null,
                                "SYS_TODO_DISTRIBUTE_DELETE",
                                Global.UNKNOWN_ID, errorMessage)) {
                            isDELETE = true;
                        } else {
                            throw new Exception(errorMessage.value);
                        }
                    }
                }
                // Scanning stops early once all three flags are set.
                if (isADD && isMODIFY && isDELETE) {
                    break;
                }
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            // The save runs on the transaction's connection, so it commits or rolls back with the
            // rest of the unit.
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SYS_TODO_SUBS";
            resolveHelper.option = 2;

            HashMap foreignKeyValues = new HashMap();

            // OWNER_ID comes from the session rather than the delta, so saved rows carry the
            // current owner.
            foreignKeyValues.put("OWNER_ID",
                WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.save(d);

            // result is optional and is only cleared when supplied.
            if (result != null) {
                result.value = null;
            }

            SysAuditHome audit = (SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class);

            // Deletions are audited after the save using old-record values; the delta must
            // therefore carry SUBR_NUM, TTP_ID and LSND_UNIT_NUM, the columns list produces.
            for (int i = 0; i < d.recordCount(); i++) {
                if (d.getState(i) == 3) {
                    audit.audit(null, "SYS_TODO_DISTRIBUTE_DELETE",
                        new Object[] {
                            d.getOldRecord(i).getField("SUBR_NUM").getString(),
                            d.getOldRecord(i).getField("TTP_ID").getString(),
                            d.getOldRecord(i).getField("LSND_UNIT_NUM").getString()
                        });
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            // Marking rollback also covers failures in auditing, which happen after rows have
            // already been written.
            TxUnit.setRollback();

            return false;
        }
    }
}
