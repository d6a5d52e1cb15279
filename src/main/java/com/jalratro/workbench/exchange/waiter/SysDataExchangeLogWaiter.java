/*
 * Reads SYS_DEX_LOG rows joined to the session, personnel, subsystem and unit tables, either a
 * single row by its DEX_LOG_ID or a filtered list. get puts its rows in the caller's record set,
 * creating one if the holder is empty, reports an unknown key through errorWord and wraps any
 * failure in a RemoteException. list first asks the SysUserPaHome waiter to validate the
 * SYS_DATA_EXCHANGE_LOG_VIEW right, then has ProvideHelper compose the filtered query, and reports
 * failures through errorWord and a false return. Both run on the TxUnit connection and close their
 * NamedStatement once the rows are loaded.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangeLogHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysDataExchangeLogWaiter implements SysDataExchangeLogHome {
    private static final String LOG_SELECT_SQL =
        "SELECT A.DEX_LOG_ID, B.USER_ID, C.PRSNL_NUM AS USER_NUM, D.PRSNL_CODE AS USER_CODE, " +
        "D.FULL_NAME AS USER_NAME, B.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, F.UNIT_NAME AS OWNER_NAME, "
    + "B.MACH_ID, E.SUBSYS_ID, E.SUBSYS_NAME, A.DEX_TYPE, A.EXCH_TIME "
    + "FROM ((((("
    + "SYS_DEX_LOG A LEFT OUTER JOIN SYS_SESSION_H B ON (A.SESSION_ID = B.SESSION_ID)) "
    + "LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (B.OWNER_ID = C.OWNER_ID AND B.USER_ID = C.PRSNL_ID)) "
    + "LEFT OUTER JOIN SYS_PRSNL D ON (B.USER_ID = D.PRSNL_ID)) "
    + "LEFT OUTER JOIN SYS_SUBSYS E ON (A.SUBSYS_ID = E.SUBSYS_ID)) "
    + "LEFT OUTER JOIN SYS_UNIT F ON (B.OWNER_ID = F.UNIT_ID))";

    public SysDataExchangeLogWaiter() {
    }

    /**
     * Returns true when at least one row matches contextKey, which is cast to String; a null
     * result holder turns the call into an existence check only.
     */
    public boolean get(Object contextKey,
                       VariantHolder<Object> result,
                       VariantHolder<String> errorWord) throws
            RemoteException {
        try {
            String _KEY = (String) contextKey;

            // A holder with no value gets a fresh TransientRecordSet, so the caller receives the
            // loaded rows through the same holder.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }

            RecordSet __RESULT_SET = result != null ? (RecordSet)result.value : null;

            Connection c = TxUnit.getConnection();
            NamedStatement _namedStatement = new NamedStatement(c);

// The LEFT OUTER JOINs keep a log row even when its session, personnel, subsystem or unit row is
// absent, leaving those columns null.
_namedStatement.prepare("SELECT A.DEX_LOG_ID, B.USER_ID, C.PRSNL_NUM AS USER_NUM,"
+ " D.PRSNL_CODE AS USER_CODE, D.FULL_NAME AS USER_NAME, B.OWNER_ID,"
+ " F.UNIT_CODE AS OWNER_CODE, F.UNIT_NAME AS OWNER_NAME, B.MACH_ID,"
+ " E.SUBSYS_ID, E.SUBSYS_NAME, A.DEX_TYPE, A.EXCH_TIME FROM ((((("
+ "SYS_DEX_LOG A LEFT OUTER JOIN SYS_SESSION_H B ON (A.SESSION_ID = B.SESSION_ID)"
+ ") LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (B.OWNER_ID = C.OWNER_ID AND B.USER_ID ="
+ " C.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (B.USER_ID = D.PRSNL_ID)) LEFT "
+ "OUTER JOIN SYS_SUBSYS E ON (A.SUBSYS_ID = E.SUBSYS_ID)) LEFT OUTER JOIN SYS_UNIT"
+ " F ON (B.OWNER_ID = F.UNIT_ID)) WHERE A.DEX_LOG_ID = :DEX_LOG_ID");
            _namedStatement.setString("DEX_LOG_ID", _KEY);


            boolean _b = false;
            ResultSet __RS = _namedStatement.executeQuery();
            // With no record set to fill, only the first row is probed and the ResultSet is closed
            // here because nothing else reads it; otherwise every matching row is loaded and the
            // record count decides the result.
            if (__RESULT_SET == null) {
                _b = __RS.next();
                __RS.close();
            } else {
                RecordSetHelper.loadFromResultSet(__RS, __RESULT_SET);
_b = __RESULT_SET.recordCount() > 0;
            }
            _namedStatement.close();
            // The MSG_UNKNOWN_OBJECT sentence gets the SYS_DEX_LOG caption as its first format
            // argument and the key as its second.
            if (!_b) {
                errorWord.value = MessageFormat.format(DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                               DataModel.getDefault().getCaption("SYS_DEX_LOG"),
                               _KEY);
            }

            return _b;
        } catch (Exception ex) {
          // Every failure, including a ClassCastException from a non-String key, becomes a
          // RemoteException carrying the formatted exception text.
          throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * Unlike get, this reports failure through errorWord and a false return, and result.value must
     * already hold the RecordSet to load.
     */
    public boolean list(Object contextKey,
                        VariantHolder<Object> result,
                        VariantHolder<String> errorWord) throws
            RemoteException {
        try {
            SysUserPaHome __PA_HOME = (SysUserPaHome)WaiterFactory.getWaiter(
                    SysUserPaHome.class);

            // A refused right is rethrown with validate's message, so it reaches the same catch
            // block as any query error.
            if (!__PA_HOME.validate(null, "SYS_DATA_EXCHANGE_LOG_VIEW", Global.UNKNOWN_ID,
                                   errorWord)) {
                throw new Exception(errorWord.value);
            }

            RecordSet __RESULT_SET = (RecordSet) result.value;
            // Maps each result column name to the SQL expression a search condition on that column
            // uses; EXCH_TIME has no entry.
            HashMap __SEARCH_EXPRS = new HashMap();

            __SEARCH_EXPRS.put("DEX_LOG_ID", "A.DEX_LOG_ID");
            __SEARCH_EXPRS.put("USER_ID", "B.USER_ID");
            __SEARCH_EXPRS.put("USER_NUM", "C.PRSNL_NUM");
            __SEARCH_EXPRS.put("USER_CODE", "D.PRSNL_CODE");
            __SEARCH_EXPRS.put("USER_NAME", "D.FULL_NAME");
            __SEARCH_EXPRS.put("OWNER_ID", "B.OWNER_ID");
            __SEARCH_EXPRS.put("OWNER_CODE", "F.UNIT_CODE");
            __SEARCH_EXPRS.put("OWNER_NAME", "F.UNIT_NAME");
            __SEARCH_EXPRS.put("MACH_ID", "B.MACH_ID");
            __SEARCH_EXPRS.put("SUBSYS_ID", "A.SUBSYS_ID");
            __SEARCH_EXPRS.put("SUBSYS_NAME", "E.SUBSYS_NAME");
            __SEARCH_EXPRS.put("DEX_TYPE", "A.DEX_TYPE");

            NamedStatement _namedStatement = new NamedStatement(TxUnit.getConnection());

// composeSql gets the unfiltered base query, contextKey and the search map and leaves
// _namedStatement prepared to run.
ProvideHelper.composeSql(_namedStatement, "SELECT A.DEX_LOG_ID, "
+ "B.USER_ID, C.PRSNL_NUM AS USER_NUM, "
+ "D.PRSNL_CODE AS USER_CODE, D.FULL_NAME AS USER_NAME, "
+ "B.OWNER_ID, F.UNIT_CODE AS OWNER_CODE, F.UNIT_NAME AS OWNER_NAME, B.MACH_ID, "
+ "E.SUBSYS_ID, E.SUBSYS_NAME, A.DEX_TYPE, A.EXCH_TIME FROM ((((("
+ "SYS_DEX_LOG A LEFT OUTER JOIN SYS_SESSION_H B ON (A.SESSION_ID = B.SESSION_ID)"
+ ") LEFT OUTER JOIN SYS_PRSNL_OWNER C ON (B.OWNER_ID = C.OWNER_ID AND B.USER_ID ="
+ " C.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (B.USER_ID = D.PRSNL_ID)) LEFT"
+ " OUTER JOIN SYS_SUBSYS E ON (A.SUBSYS_ID = E.SUBSYS_ID)) LEFT OUTER JOIN SYS_UNIT"
+ " F ON (B.OWNER_ID = F.UNIT_ID))", "",
                                  "",
                                  "",
                                  "DEX_LOG_ID", contextKey, __SEARCH_EXPRS);

            ResultSet rs = _namedStatement.executeQuery();

            // True is returned even when no row matches.
            RecordSetHelper.loadFromResultSet(rs, __RESULT_SET);
            _namedStatement.close();

            return true;
        } catch (Exception ex) {
          ExceptionFormat.format(ex, errorWord);

          return false;
        }
    }
}
