/*
 * Reads and writes the SYS_PRIVILEGE table through the SysPrivilegeHome interface, using the
 * connection that TxUnit supplies. getStructure, get and list fill a caller's record set from one
 * shared SELECT, and list first checks the caller's view right. flush checks add, modify and
 * delete rights, then saves a delta. After the save it registers a download-control entry and
 * audits each deleted privilege. get reports failure by throwing RemoteException, while the other
 * methods put the text into errMsg and return false, and flush also marks the transaction for
 * rollback.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysPrivilegeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SysPrivilegeWaiter implements SysPrivilegeHome {
    /**
     * Loaded once, from the bundle named after this package plus ".Res"; get uses it for its
     * unknown-id message.
     */
    private static final ResourceBundle messages =
        ResourceBundle.getBundle(SysPrivilegeWaiter.class.getPackage().
        getName() + ".Res");

    /**
     * Column list shared by every query here; each caller adds its own WHERE clause.
     */
    private static final String privilegeSelectSql =
        "SELECT PRIV_ID, DESCRIPTION, PRIV_SCP, PRIV_TYPE " +
        "FROM SYS_PRIVILEGE ";

    public boolean getStructure(VariantHolder<Object> value,
                                VariantHolder<String> errMsg) {
        try {
            // A null holder value is replaced with a new TransientRecordSet. Any other value must
            // be a RecordSet, or the cast throws and the method returns false.
            if (value.value == null)
                value.value = new TransientRecordSet();

            RecordSet rs = (RecordSet) value.value;

            Connection conn = TxUnit.getConnection();

            NamedStatement stmt = new NamedStatement(conn);

            // PRIV_ID <> PRIV_ID is never true, not even for NULL, so no rows come back and only
            // the column layout is loaded into rs.
            stmt.prepare(privilegeSelectSql + " WHERE PRIV_ID <> PRIV_ID ");

            ResultSet rset = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rset, rs);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    public boolean get(Object key, VariantHolder<Object> value, VariantHolder<
                       String> errMsg) throws RemoteException {
        try {
            String privId = (String) key;

            // A null holder turns this into an existence check: no record set is filled and only
            // rset.next() decides the result.
            if (value != null && value.value == null)
                value.value = new TransientRecordSet();

            RecordSet rs = (value != null) ? (RecordSet) value.value : null;

            Connection conn = TxUnit.getConnection();

            NamedStatement stmt = new NamedStatement(conn);

            stmt.prepare(privilegeSelectSql + " WHERE PRIV_ID=:PRIV_ID ");

            stmt.setString("PRIV_ID", privId);

            boolean ok;

            ResultSet rset = stmt.executeQuery();

            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rset, rs);

                // Success means at least one row matched the id.
                ok = (rs.recordCount() > 0);
            } else {
                ok = rset.next();

                rset.close();
            }

            stmt.close();

            // On a miss, errMsg gets the bundle message formatted with privId as its argument, and
            // the method returns false without throwing.
            if (!ok)
                errMsg.value =
                        MessageFormat.format(messages.getString(
                        "MSG_UNKNOWN_PRIV_ID"), privId);

            return ok;
        } catch (Exception e) {
            // Unlike the other methods, any failure here is rethrown, with the formatted exception
            // text as its message.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object key, VariantHolder<Object> value,
                        VariantHolder<String> errMsg) {
        try {
            SysUserPaHome ho =
                    (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.
                    class);

            // The caller needs SYS_PRIVILEGE_VIEW. On refusal, the text from validate is thrown,
            // caught below, formatted back into errMsg, and false is returned.
            if (!ho.validate(null, "SYS_PRIVILEGE_VIEW", Global.UNKNOWN_ID,
                             errMsg)) {
                throw new Exception(errMsg.value);
            }

            // Unlike getStructure, a null here is not replaced, so the caller must already hold a
            // RecordSet in value.
            RecordSet rs = (RecordSet) value.value;

            Connection conn = TxUnit.getConnection();

            NamedStatement stmt = new NamedStatement(conn);

            // The base SELECT, PRIV_ID as key column and key go to composeSql, which has to leave
            // stmt ready for executeQuery.
            ProvideHelper.composeSql(stmt, privilegeSelectSql, "", "", "",
                                     "PRIV_ID", key, null);

            ResultSet rset = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rset, rs);

            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    public boolean flush(Object key, VariantHolder<Object> value,
                         VariantHolder<String> errMsg) {
        try {
            DeltaRecordSet delta = (DeltaRecordSet) key;

            SysUserPaHome puh =
                    (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.
                    class);

            // Each right is checked at most once per delta. For example, five added rows and one
            // deleted row cause two validate calls.
            boolean audAdd = false;
            boolean audModify = false;
            boolean audDelete = false;

            // Check each kind of change once: 1 = add, 2 = modify, 3 = delete
            for (int i = 0; i < delta.recordCount(); i++) {
                if (delta.getState(i) == 1) {
                    if (!audAdd) {
                        if (!puh.validate(null, "SYS_PRIVILEGE_ADD",
                                          Global.UNKNOWN_ID, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        audAdd = true;
                    }
                } else if (delta.getState(i) == 2) {
                    if (!audModify) {
                        if (!puh.validate(null, "SYS_PRIVILEGE_MODIFY",
                                          Global.UNKNOWN_ID, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        audModify = true;
                    }
                } else if (delta.getState(i) == 3) {
                    if (!audDelete) {
                        if (!puh.validate(null, "SYS_PRIVILEGE_DELETE",
                                          Global.UNKNOWN_ID, errMsg)) {
                            throw new Exception(errMsg.value);
                        }

                        audDelete = true;
                    }
                }

                // The scan stops early once all three rights have passed, since later rows could
                // add no new check.
                if (audAdd && audModify && audDelete) {
                    break;
                }
            }

            ResolveHelper rh = new ResolveHelper();

            rh.db = TxUnit.getConnection();
            rh.table = "SYS_PRIVILEGE";
            // The delta is saved against SYS_PRIVILEGE, and these four dependent tables are passed
            // along with it.
            rh.childTables = new String[] {
                             "SYS_PRIV_DEP",
                             "SYS_ROLE_PRIV",
                             "SYS_UNIT_PRIV",
                             "SYS_USER_PRIV"};
            rh.option = 1;

            rh.save((DeltaRecordSet) key);

            // The holder is cleared after the save instead of returning data.
            if (value != null)
                value.value = null;

            SysDownloadControlHome dcho =
                    (SysDownloadControlHome) WaiterFactory.getWaiter(
                    SysDownloadControlHome.class);

            // This runs only after rh.save returns without throwing, so a failed save skips the
            // registration.
            dcho.register(null, Global.GLOBAL_ID, "SYS_PRIVILEGE",
                          "*", "*", "O");

            SysAuditHome auditHome =
                    (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

            // Deleted rows are read through getOldRecord, and each one yields an audit call
            // carrying its PRIV_ID.
            for (int i = 0; i < delta.recordCount(); i++) {
                if (delta.getState(i) == 3) {
                    auditHome.audit(null, "SYS_PRIVILEGE_DELETE",
                                    new Object[] {
                                    delta.getOldRecord(i).getField("PRIV_ID").
                                    getString()
                    });
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            // Any failure, including a refused right or a failure after the save, marks the
            // transaction for rollback as well as filling errMsg.
            TxUnit.setRollback();

            return false;
        }
    }

}
