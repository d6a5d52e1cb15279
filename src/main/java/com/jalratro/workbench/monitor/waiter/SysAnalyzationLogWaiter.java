/*
 * Serves the analyzation log. log inserts one SYS_ALZ_LOG row tagged with the caller's session,
 * and get and list read rows back through SELECT_QUERY, which adds session, user, owner unit and
 * machine details to each row. All three methods use the connection from TxUnit. get throws
 * RemoteException on any failure. list checks a view permission and reports failure through its
 * return value and message. log only prints its errors.
 */
package com.jalratro.workbench.monitor.waiter;

import com.jalratro.econnect.DataModel;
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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAnalyzationLogHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class SysAnalyzationLogWaiter implements SysAnalyzationLogHome {

    /**
     * Base query with no WHERE clause, so every caller appends its own filter. The inner subquery
     * left-joins each log row to both the live session table (B1) and the session history table
     * (B2). Each $IIF$ takes the B1 column when B1 matched and the B2 column otherwise, so session
     * details come from whichever table holds the session. Outer alias A is that subquery. The
     * later outer joins add personnel, unit and machine names, and a row with no match still
     * appears, with nulls in those columns.
     */
    private static final String SELECT_QUERY =
            "SELECT " +
                    "A.ALZ_LOG_ID, A.SESSION_ID, A.ALZ_TYPE, A.ALZ_ID, A.ALZ_ITEM, A.FROM_TIME, A.TO_TIME, " +
                    "A.CANCELLED, A.USER_ID, B.PRSNL_NUM AS USER_NUM, C.PRSNL_CODE AS USER_CODE, C.FULL_NAME AS USER_NAME, " +
                    "A.OWNER_ID, D.UNIT_CODE AS OWNER_CODE, D.UNIT_NAME AS OWNER_NAME, " +
                    "A.MACH_ID, E.MACH_NAME, A.MACH_IP_ADDR, " +
                    "A.SVR_ID, A.SVC_ID, A.SVR_IP_ADDR, A.SVR_PORT_NO, A.SVR_SSN_ID, " +
                    "A.LOGIN_TIME, A.DEADLINE, A.LOGOUT_TIME " +
            "FROM ((((" +
                    "SELECT A.ALZ_LOG_ID, A.SESSION_ID, A.ALZ_TYPE, A.ALZ_ID, A.ALZ_ITEM, A.FROM_TIME, A.TO_TIME, " +
                        "A.CANCELLED, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.USER_ID, B2.USER_ID) AS USER_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.OWNER_ID, B2.OWNER_ID) AS OWNER_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.MACH_ID, B2.MACH_ID) AS MACH_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.MACH_IP_ADDR, B2.MACH_IP_ADDR) AS MACH_IP_ADDR, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.SVR_ID, B2.SVR_ID) AS SVR_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.SVC_ID, B2.SVC_ID) AS SVC_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.SVR_IP_ADDR, B2.SVR_IP_ADDR) AS SVR_IP_ADDR, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.SVR_PORT_NO, B2.SVR_PORT_NO) AS SVR_PORT_NO, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.SVR_SSN_ID, B2.SVR_SSN_ID) AS SVR_SSN_ID, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.LOGIN_TIME, B2.LOGIN_TIME) AS LOGIN_TIME, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.DEADLINE, B2.DEADLINE) AS DEADLINE, " +
                        "$IIF$(B1.SESSION_ID IS NOT NULL, B1.LOGOUT_TIME, B2.LOGOUT_TIME) AS LOGOUT_TIME " +
                    "FROM ((SYS_ALZ_LOG A " +
                        "LEFT OUTER " +
                        " JOIN SYS_SESSION B1 ON (A.SESSION_ID = B1.SESSION_ID)) " +
                        "LEFT OUTER " +
                        " JOIN SYS_SESSION_H B2 ON (A.SESSION_ID = B2.SESSION_ID))" +
                ") A " +
                "LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.OWNER_ID = B.OWNER_ID AND A.USER_ID = B.PRSNL_ID)" +
            ") " +
            "LEFT OUTER JOIN SYS_PRSNL C ON (A.USER_ID = C.PRSNL_ID)" +
            ") " +
            "LEFT OUTER JOIN SYS_UNIT D ON (A.OWNER_ID = D.UNIT_ID)" +
            ") " +
            "LEFT OUTER JOIN SYS_MACHINE E ON (A.MACH_ID = E.MACH_ID)";


    /**
     * Looks up one log row by id. With a result holder, the row is loaded into the holder's record
     * set and found means that set has a row. Without a holder, the query only tests whether a row
     * exists. Any exception, including a params value that is not a String, is rethrown as
     * RemoteException.
     */
    @Override
    public boolean get(Object params, VariantHolder<Object> result,
                       VariantHolder<String> message) throws RemoteException {
        try {
            String id = (String) params;

            // An empty holder gets a new transient record set, so the load below has a target.
            if ((result != null) && (result.value == null))
                result.value = new TransientRecordSet();

            RecordSet resultRs = (result != null) ?
                    ((RecordSet) result.value) : (RecordSet) null;
            Connection conn = TxUnit.getConnection();
            NamedStatement query = new NamedStatement(conn);
            ResultSet record_rs;
            boolean found;

            // The id is bound as a named parameter on outer alias A, which is the subquery, so it
            // filters on the log table's own id.
            query.prepare(SELECT_QUERY + " WHERE A.ALZ_LOG_ID = :ALZ_LOG_ID");
            query.setString("ALZ_LOG_ID", id);

            record_rs = query.executeQuery();

            if (resultRs != null) {
                RecordSetHelper.loadFromResultSet(record_rs, resultRs);

                found = (resultRs.recordCount() > 0);
            } else {
                // Only checks that a row exists: the cursor is advanced once and closed without
                // reading any values.
                found = record_rs.next();

                record_rs.close();
            }

            query.close();

            // The not-found text is the MSG_UNKNOWN_OBJECT sentence with the SYS_CODE caption and
            // the id filled in. Message is used here, so it needs a holder whenever the row may be
            // missing.
            if (!found)
                message.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"), new Object[]{
                        DataModel.getDefault().getCaption("SYS_CODE"), id});

            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Lists the log rows that match params. Unlike get, it does not throw: any failure, including
     * a denied permission, sets done to false and is written into message. result.value must
     * already hold a RecordSet, because none is created here.
     */
    @Override
    public boolean list(Object params, VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException {
        boolean done = true;

        try {
            // The caller must hold the SYS_ANALYZATION_LOG_VIEW right. On refusal, validate's
            // message becomes the exception text, which the catch block formats back into message.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_ANALYZATION_LOG_VIEW", Global.UNKNOWN_ID, message)) {
                throw (new Exception(message.value));
            }

            RecordSet resultRs = (RecordSet) result.value;
            // Keys are the column names SELECT_QUERY outputs, and values are the qualified
            // expressions behind them, for example USER_NUM to B.PRSNL_NUM. A column added to
            // SELECT_QUERY needs an entry here for composeSql to map it.
            HashMap fieldMap = new HashMap();

            fieldMap.put("ALZ_LOG_ID", "A.ALZ_LOG_ID");
            fieldMap.put("ALZ_TYPE", "A.ALZ_TYPE");
            fieldMap.put("ALZ_ID", "A.ALZ_ID");
            fieldMap.put("ALZ_ITEM", "A.ALZ_ITEM");
            fieldMap.put("FROM_TIME", "A.FROM_TIME");
            fieldMap.put("TO_TIME", "A.TO_TIME");
            fieldMap.put("CANCELLED", "A.CANCELLED");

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

            NamedStatement query = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(query, SELECT_QUERY, "", "", "",
                    "A.ALZ_LOG_ID", params, fieldMap);

            RecordSetHelper.loadFromResultSet(query.executeQuery(), resultRs);
            query.close();
        } catch (Exception e) {
            done = false;

            ExceptionFormat.format(e, message);
        }

        return done;
    }


    /**
     * Inserts one SYS_ALZ_LOG row. The row id, session id and owner come from the server side;
     * type, id, item, both times and the cancelled flag come from data by key. User and machine
     * details are not stored here, because SELECT_QUERY recovers them through SESSION_ID. Any
     * failure, such as a missing time key, is only printed to standard output, so the caller is
     * not told that the row was not written.
     */
    @Override
    public void log(HashMap<String, Object> data) {
        try {
            ServerSession session = (ServerSession) WaiterFactory.getSession();
            // This session id is the value SELECT_QUERY later joins to SYS_SESSION and
            // SYS_SESSION_H.
            BigDecimal sessionID = (BigDecimal) session.getContext().getTopic(
                    "GLOBAL_SESSION_ID");
            BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
            // The new row id comes from the SysRefNumberHome waiter under the ALZ_LOG_ID key, for
            // the caller's owner id.
            BigDecimal alzLogId = (BigDecimal) ((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).fetch("ALZ_LOG_ID", ownerId, 1);


            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            statement.prepare(
                    "INSERT INTO SYS_ALZ_LOG (ALZ_LOG_ID, SESSION_ID, ALZ_TYPE, ALZ_ID, ALZ_ITEM, " +
                            "FROM_TIME, TO_TIME, CANCELLED) " +
                            "VALUES(:ALZ_LOG_ID, :SESSION_ID, :ALZ_TYPE, :ALZ_ID, :ALZ_ITEM, :FROM_TIME, " +
                            ":TO_TIME, :CANCELLED)");

            statement.setBigDecimal("ALZ_LOG_ID", alzLogId);
            statement.setBigDecimal("SESSION_ID", sessionID);
            statement.setString("ALZ_TYPE", (String) data.get("ALZ_TYPE"));
            statement.setString("ALZ_ID", (String) data.get("ALZ_ID"));
            statement.setString("ALZ_ITEM", (String) data.get("ALZ_ITEM"));
            // FROM_TIME and TO_TIME must be java.util.Date values. Each is converted through its
            // millisecond value, so a Date of 1500 ms becomes a Timestamp 1.5 seconds after the
            // epoch.
            statement.setTimestamp("FROM_TIME", new Timestamp(((Date) data.get("FROM_TIME")).getTime()));
            statement.setTimestamp("TO_TIME", new Timestamp(((Date) data.get("TO_TIME")).getTime()));
            statement.setString("CANCELLED", (String) data.get("CANCELLED"));

            statement.executeUpdate();
            statement.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
