/*
 * Reads and writes session history, the rows of SYS_SESSION_H joined to user, owner unit and
 * machine tables. getStructure, get and list all extend the shared selectSql with a filter (an
 * always-false one, a session-id match, or one composed by ProvideHelper) and load the rows into a
 * RecordSet held in a VariantHolder. log copies the current session's SYS_SESSION row into the
 * history table. Failures reach callers in different ways: false with text in eh, a
 * RemoteException, or a RuntimeException.
 */
package com.jalratro.workbench.monitor.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysSessionHistoryHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SysSessionHistoryWaiter implements SysSessionHistoryHome {

    /**
     * The bundle is looked up through SysSessionWaiter's package, the same package as this class;
     * get reads MSG_UNKNOWN_SESSION_ID from it.
     */
    private static final ResourceBundle messages = ResourceBundle
            .getBundle(SysSessionWaiter.class.getPackage().getName() + ".Res");

    /**
     * Left outer joins keep a history row even when its user, owner or machine has no match; those
     * joined columns then come back null. The aliases such as USER_NUM and OWNER_CODE are the
     * field names that list's fieldMap keys on.
     */
    private static final String selectSql = "SELECT A.SESSION_ID"
            + ", A.USER_ID"
            + ", B.PRSNL_NUM AS USER_NUM"
            + ", C.PRSNL_CODE AS USER_CODE"
            + ", C.FULL_NAME AS USER_NAME"
            + ", A.OWNER_ID"
            + ", D.UNIT_CODE AS OWNER_CODE"
            + ",D.UNIT_NAME AS OWNER_NAME"
            + ", A.MACH_ID"
            + ", E.MACH_NAME"
            + ", A.MACH_IP_ADDR"
            + ", A.SVR_ID"
            + ", A.SVC_ID"
            + ", A.SVR_IP_ADDR"
            + ", A.SVR_PORT_NO"
            + ", A.SVR_SSN_ID"
            + ", A.LOGIN_TIME"
            + ", A.DEADLINE"
            + ", A.LOGOUT_TIME"
            + " FROM (((SYS_SESSION_H A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID))"
            + " LEFT OUTER JOIN SYS_PRSNL C ON (A.USER_ID = C.PRSNL_ID))"
            + " LEFT OUTER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID))"
            + " LEFT OUTER JOIN SYS_MACHINE E ON (A.MACH_ID = E.MACH_ID)";

    public SysSessionHistoryWaiter() {
        super();
    }

    public boolean getStructure(VariantHolder<Object> dh,
            VariantHolder<String> eh) throws RemoteException {
        try {
            // A caller may pass an empty holder; a new record set is created so the column
            // structure has somewhere to go.
            if (dh.value == null) {
                dh.value = new TransientRecordSet();
            }

            RecordSet r = (RecordSet) dh.value;

            // Only the statement is closed below; the connection belongs to TxUnit.
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);

            // Always-false condition: loads only the column structure
            stmt.prepare(selectSql + "WHERE 1 = 2");

            ResultSet rs = stmt.executeQuery();

            RecordSetHelper.loadFromResultSet(rs, r);
            stmt.close();

            return true;
        } catch (Exception e) {
            // Errors are reported as a false result with the formatted message in eh rather than
            // thrown.
            ExceptionFormat.format(e, eh);

            return false;
        }
    }

    public boolean get(Object arg, VariantHolder<Object> dh,
            VariantHolder<String> eh) throws RemoteException {
        try {
            String sessionId = (String) arg;

            // A null dh means the caller only wants to know whether the session exists, so no rows
            // are loaded.
            if (dh != null && dh.value == null) {
                dh.value = new TransientRecordSet();
            }

            RecordSet r = dh != null ? (RecordSet) dh.value : null;
            Connection con = TxUnit.getConnection();
            NamedStatement stmt = new NamedStatement(con);

            stmt.prepare(selectSql + " WHERE A.SESSION_ID = :SESSION_ID");
            stmt.setString("SESSION_ID", sessionId);

            ResultSet rs = stmt.executeQuery();
            boolean found;

            if (r != null) {
                RecordSetHelper.loadFromResultSet(rs, r);
                found = r.recordCount() > 0;
            } else {
                // Reading one row is enough to prove existence; the result set is closed here
                // because no loader consumes it.
                found = rs.next();
                rs.close();
            }

            stmt.close();

            // eh must be non-null here, since the message naming the unknown sessionId is written
            // into it.
            if (!found) {
                eh.value = MessageFormat.format(messages
                        .getString("MSG_UNKNOWN_SESSION_ID"), new Object[] { sessionId });
            }

            return found;
        } catch (Exception e) {
            // Unlike getStructure and list, failures here are thrown as RemoteException.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object arg, VariantHolder<Object> dh,
            VariantHolder<String> eh) throws RemoteException {
        try {
            SysUserPaHome userPaWaiter = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // Permission check for SYS_SESSION_HISTORY_VIEW; on denial eh already holds the
            // reason, and rethrowing it lets the catch below return false with that text.
            if (!userPaWaiter.validate(null,
                    "SYS_SESSION_HISTORY_VIEW", Global.UNKNOWN_ID, eh)) {
                throw new Exception(eh.value);
            }

            // No record set is created here, so the caller must supply one in dh.
            RecordSet r = (RecordSet) dh.value;

            // Maps each result field name to its qualified column, so filters composed from arg
            // can refer to joined columns such as C.FULL_NAME.
            Map<String, String> fieldMap = new HashMap<String, String>();

            fieldMap.put("SESSION_ID", "A.SESSION_ID");
            fieldMap.put("USER_ID", "A.USER_ID");
            fieldMap.put("USER_NUM", "B.PRSNL_NUM");
            fieldMap.put("USER_CODE", "C.PRSNL_CODE");
            fieldMap.put("USER_NAME", "C.FULL_NAME");
            fieldMap.put("OWNER_ID", "A.OWNER_ID");
            fieldMap.put("OWNER_CODE", "D.UNIT_CODE");
            fieldMap.put("OWNER_NAME", "D.UNIT_NAME");
            fieldMap.put("MACH_ID", "A.MACH_ID");
            fieldMap.put("MACH_NAME", "E.MACH_NAME");
            fieldMap.put("MACH_IP_ADDR", "A.MACH_IP_ADDR");
            fieldMap.put("SVR_ID", "A.SVR_ID");
            fieldMap.put("SVC_ID", "A.SVC_ID");
            fieldMap.put("SVR_IP_ADDR", "A.SVR_IP_ADDR");
            fieldMap.put("SVR_PORT_NO", "A.SVR_PORT_NO");
            fieldMap.put("SVR_SSN_ID", "A.SVR_SSN_ID");
            fieldMap.put("LOGIN_TIME", "A.LOGIN_TIME");
            fieldMap.put("DEADLINE", "A.DEADLINE");
            fieldMap.put("LOGOUT_TIME", "A.LOGOUT_TIME");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // composeSql leaves stmt ready to run, since executeQuery follows with no prepare;
            // SESSION_ID is passed as the key field alongside arg.
            ProvideHelper.composeSql(stmt, selectSql, "", "", "",
                    "SESSION_ID", arg, fieldMap);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), r);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, eh);

            return false;
        }
    }

    public void log() {
        try {
            // The session id comes from the server session context topic GLOBAL_SESSION_ID; a
            // value of another type fails the cast and ends in the RuntimeException below.
            BigDecimal sessionId = (BigDecimal) ((ServerSession) WaiterFactory
                    .getSession()).getContext().getTopic("GLOBAL_SESSION_ID");

            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // INSERT ... SELECT copies the live session row, with the $NOW$ token taking the place
            // of LOGOUT_TIME; if no SYS_SESSION row matches, nothing is inserted and no error is
            // raised.
            stmt
                    .prepare("INSERT INTO SYS_SESSION_H (SESSION_ID, USER_ID,"
                            + " OWNER_ID, MACH_ID, MACH_IP_ADDR, SVR_ID, SVC_ID, SVR_IP_ADDR, SVR_PORT_NO,"
                            + " SVR_SSN_ID, LOGIN_TIME, DEADLINE, LOGOUT_TIME)"
                            + " SELECT SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR,"
                            + " SVR_ID, SVC_ID, SVR_IP_ADDR, SVR_PORT_NO,"
                            + " SVR_SSN_ID, LOGIN_TIME, DEADLINE, $NOW$"
                            + " FROM SYS_SESSION WHERE SESSION_ID = :SESSION_ID");
            stmt.setBigDecimal("SESSION_ID", sessionId);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            // Only the message is passed on; the original exception is not attached as the cause.
            throw new RuntimeException(e.getMessage());
        }
    }
}
