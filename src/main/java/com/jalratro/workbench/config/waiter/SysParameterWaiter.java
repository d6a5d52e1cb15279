/*
 * Serves the SYS_PARAMETER table: it reads rows into record sets, saves edited rows after
 * per-action permission checks, and resolves the effective value of parameters. An effective value
 * comes from joining the base row with the unit, personnel and machine override tables. The first
 * level that is enabled and has a non-null override wins, in the order machine, personnel, unit,
 * then base. The ids used for that lookup come from resolveEnvArgs, which tries a caller map
 * first, then the session context, then defaults. A trimmed value ending in an odd run of
 * backslashes continues in the row whose id has the next numeric suffix, and doubled backslashes
 * collapse to single ones.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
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
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SysParameterWaiter implements SysParameterHome {
    /**
     * Column list shared by getStructure, get and list; each appends its own WHERE clause or lets
     * ProvideHelper compose one.
     */
    private static final String selectSql = "SELECT PARM_ID, DESCRIPTIO" + "N, UNIT_ENABLED, PRSNL_ENABLED, MACH_ENABLED, PARM_VAL, SEQ_NUM FR" + "OM SYS_PARAMETER";

    /**
     * Caps continuation rows: getValueByEnv reads the base id plus at most 50 suffixed ids, so at
     * most 51 queries per value, and getKeysMapByEnv reads at most 50 extra rows per continued id.
     */
    private final int maxSuffixCount = 50;

    /**
     * Returns owner id, user id and machine id in that order. Each comes from envs when present
     * and non-null, else from the session context topic, else Global.UNKNOWN_ID or an empty
     * string, so no entry is ever null.
     */
    private Object[] resolveEnvArgs(HashMap<String, Object> envs) {
        BigDecimal ownerId = null;
        BigDecimal userId = null;
        String machineId = null;

        if (envs != null) {
            ownerId = (BigDecimal) envs.get("OWNER_ID");
            userId = (BigDecimal) envs.get("USER_ID");
            machineId = (String) envs.get("MACHINE_ID");
        }

        // A null session skips the context lookup, leaving only the map values and the defaults.
        JobContainable session = WaiterFactory.getSession();

        if (session != null) {
            if (ownerId == null && session != null) {
                ownerId = (BigDecimal) session.getContext().getTopic("OWNER_ID");
            }

            if (userId == null && session != null) {
                userId = (BigDecimal) session.getContext().getTopic("USER_ID");
            }

            if (machineId == null && session != null) {
                machineId = (String) session.getContext().getTopic("MACHINE_ID");
            }
        }

        if (ownerId == null) {
            ownerId = Global.UNKNOWN_ID;
        }

        if (userId == null) {
            userId = Global.UNKNOWN_ID;
        }

        if (machineId == null) {
            machineId = "";
        }

        return new Object[] { ownerId, userId, machineId };
    }

    /**
     * The condition PARM_ID <> PARM_ID is false for every row, so only the column layout of the
     * result set reaches the record set, which is created first when the holder is empty.
     */
    public boolean getStructure(VariantHolder<Object> recordSet,
        VariantHolder<String> exception) {
        try {
            if (recordSet.value == null) {
                recordSet.value = new TransientRecordSet();
            }

            RecordSet rs = (RecordSet) recordSet.value;
            Connection co = TxUnit.getConnection();
            NamedStatement select = new NamedStatement(co);

            select.prepare(selectSql +
                " WHERE PARM_ID <> PARM_ID");

            ResultSet rr = select.executeQuery();

            RecordSetHelper.loadFromResultSet(rr, rs);
            select.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, exception);

            return false;
        }
    }

    /**
     * With a null record holder only existence is tested through rr.next(); otherwise the matching
     * row is loaded into the record set. Unlike getStructure and list, errors here are thrown as
     * RemoteException, while a missing id returns false with a formatted message.
     */
    public boolean get(Object keyObject, VariantHolder<Object> record,
        VariantHolder<String> exception) throws RemoteException {
        try {
            String parmId = (String) keyObject;

            if ((record != null) && (record.value == null)) {
                record.value = new TransientRecordSet();
            }

            RecordSet rs = (record != null) ? ((RecordSet) record.value) : null;
            Connection co = TxUnit.getConnection();
            NamedStatement select = new NamedStatement(co);

            select.prepare(selectSql +
                " WHERE PARM_ID = :PARM_ID");
            select.setString("PARM_ID", parmId);

            ResultSet rr = select.executeQuery();

            boolean found;

            if (rs != null) {
                RecordSetHelper.loadFromResultSet(rr, rs);
                found = (rs.recordCount() > 0);
            } else {
                found = rr.next();
                rr.close();
            }

            select.close();

            // The message takes the table caption and the requested id as its two arguments.
            if (!found) {
                exception.value = MessageFormat.format(DataModel.getDefault()
                                                                .getSentence(
                        "MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SYS_PARAMETER"),
                        parmId);
            }

            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Unlike get, this method creates no record set when the holder is empty. The statement text
     * is built by ProvideHelper.composeSql from the base select and the caller's criteria.
     */
    public boolean list(Object criteria, VariantHolder<Object> recordSet,
        VariantHolder<String> exception) {
        try {
            RecordSet rs = (RecordSet) recordSet.value;
            NamedStatement select = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(select, selectSql, "", "", "", "PARM_ID",
                criteria, null);

            ResultSet rr = select.executeQuery();

            RecordSetHelper.loadFromResultSet(rr, rs);
            select.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, exception);

            return false;
        }
    }

    /**
     * Permission is checked once per kind of change, not once per row. For example, a delta with
     * two added rows and one deleted row validates SYS_PARAMETER_ADD at the first added row and
     * SYS_PARAMETER_DELETE at the deleted row, and never checks MODIFY.
     */
    public boolean flush(Object delta, VariantHolder<Object> recordSet,
        VariantHolder<String> exception) {
        try {
            DeltaRecordSet drs = (DeltaRecordSet) delta;
            SysUserPaHome user = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            boolean validAdd = false;
            boolean validModify = false;
            boolean validDelete = false;

            // record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 1) {
                    if (!validAdd) {
                        if (!user.validate(null, "SYS_PARAMETER_ADD",
                                    Global.UNKNOWN_ID, exception)) {
                            // A failed check throws with the validator's message, which the catch
                            // block turns into a false return and a rollback.
                            throw new Exception(exception.value);
                        }

                        validAdd = true;
                    }
                } else if (drs.getState(i) == 2) {
                    if (!validModify) {
                        if (!user.validate(null, "SYS_PARAMETER_MODIFY",
                                    Global.UNKNOWN_ID, exception)) {
                            throw new Exception(exception.value);
                        }

                        validModify = true;
                    }
                } else if (drs.getState(i) == 3) {
                    if (!validDelete) {
                        if (!user.validate(null, "SYS_PARAMETER_DELETE",
                                    Global.UNKNOWN_ID, exception)) {
                            throw new Exception(exception.value);
                        }

                        validDelete = true;
                    }
                }

                // Once all three permissions are confirmed, the remaining rows cannot trigger
                // another check, so the scan stops.
                if (validAdd && validModify && validDelete) {
                    break;
                }
            }

            // ResolveHelper writes the delta to SYS_PARAMETER on the current transaction
            // connection, with the three override tables named as its child tables.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "SYS_PARAMETER";
            helper.childTables = new String[] {
                    "SYS_UNIT_PF", "SYS_PRSNL_PF", "SYS_MACH_PF"
                };
            helper.option = 1;
            helper.save(drs);

            // The caller's record set is cleared after the save, so it must be reloaded to show
            // the stored rows.
            recordSet.value = null;

            // After the save, each deleted row is audited by its old PARM_ID. A download-control
            // entry is then registered for SYS_PARAMETER under GLOBAL_ID with wildcard keys.
            SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

            for (int i = 0; i < drs.recordCount(); ++i) {
                if (drs.getState(i) == 3) {
                    audit.audit(null, "SYS_PARAMETER_DELETE",
                        new Object[] {
                            drs.getOldRecord(i).getField("PARM_ID").getString()
                        });
                }
            }

            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(null,
                Global.GLOBAL_ID, "SYS_PARAMETER", "*", "*", "O");

            return true;
        } catch (Exception e) {
            // Any failure, including a refused permission, marks the transaction for rollback, so
            // nothing from a partial save is kept.
            ExceptionFormat.format(e, exception);
            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * With no env map, ids come only from the session context or the defaults.
     */
    public String getValue(Object keyObject) throws RemoteException {
        return getValueByEnv(keyObject, null);
    }

    /**
     * Resolves one value and joins its continuation rows into a single string. A missing base row
     * yields an empty string rather than an error, and any failure is rethrown as RemoteException.
     */
    public String getValueByEnv(Object keyObject, HashMap<String, Object> envs)
        throws RemoteException {
        VariantHolder<String> exception = new VariantHolder<String>();

        try {
            String parmId = (String) keyObject;
            Object[] eas = resolveEnvArgs(envs);
            BigDecimal unitId = (BigDecimal) eas[0];
            BigDecimal prsnlId = (BigDecimal) eas[1];
            String machId = (String) eas[2];

            NamedStatement select = new NamedStatement(TxUnit.getConnection());

            // The left joins keep the base row even when no override exists. Each $IIF$ takes an
            // override only when its ENABLED flag is 'T' and the override value is non-null.
            select.prepare(
                "SELECT $IIF$(A.MACH_ENABLED = 'T' AND D.PARM_VAL IS NOT " +
                "NULL, D.PARM_VAL, $IIF$(A.PRSNL_ENABLED = 'T' AND C.PARM_VAL " +
                "IS NOT NULL, C.PARM_VAL, $IIF$(A.UNIT_ENABLED = 'T' AND B.PARM" +
                "_VAL IS NOT NULL, B.PARM_VAL, A.PARM_VAL))) AS PARM_VAL FROM (" +
                "(SYS_PARAMETER A LEFT OUTER JOIN SYS_UNIT_PF B ON (A.PARM_ID =" +
                " B.PARM_ID AND B.UNIT_ID = :UNIT_ID)) LEFT OUTER JOIN SYS_PRSN" +
                "L_PF C ON (A.PARM_ID = C.PARM_ID AND C.PRSNL_ID = :PRSNL_ID)) " +
                "LEFT OUTER JOIN SYS_MACH_PF D ON (A.PARM_ID = D.PARM_ID AND D." +
                "MACH_ID = :MACH_ID) WHERE A.PARM_ID = :PARM_ID");
            select.setBigDecimal("UNIT_ID", unitId);
            select.setBigDecimal("PRSNL_ID", prsnlId);
            select.setString("MACH_ID", machId);

            String parmVal = "";

            // Pass 0 queries the plain id and later passes query "id.1", "id.2" and so on. The
            // loop ends when a row is missing, when a piece does not ask to continue, or after
            // suffix 50.
            for (int i = 0; i <= maxSuffixCount; ++i) {
                String strParmVal;

                select.setString("PARM_ID",
                    parmId + ((i == 0) ? "" : ("." + i)));

                ResultSet rr = select.executeQuery();

                // A missing row ends the chain, keeping whatever has been joined so far.
                if (rr.next()) {
                    strParmVal = rr.getString("PARM_VAL");
                } else {
                    rr.close();

                    break;
                }

                rr.close();

                // Each piece is trimmed before it is joined, so whitespace at the joins is
                // dropped.
                if (strParmVal == null) {
                    strParmVal = "";
                } else {
                    strParmVal = strParmVal.trim();
                }

                boolean continued = false;

                // Counts the trailing run of backslashes. For "abc\\\" with three backslashes, idx
                // stops at 'c' (index 2), count is 6-2-1 = 3, which is odd, so the value continues
                // and the piece becomes "abc" plus one backslash. With two backslashes, count is
                // 2, the value ends, and the piece becomes "abc\".
                if ((strParmVal.length() > 0) &&
                        (strParmVal.charAt(strParmVal.length() - 1) == '\\')) {
                    int idx = strParmVal.length() - 2;

                    while (idx >= 0 && strParmVal.charAt(idx) == '\\') {
                        idx--;
                    }

                    int count = strParmVal.length() - idx - 1;

                    continued = ((count % 2) == 1);
                    strParmVal = strParmVal.substring(0, idx + 1) +
                        StringUtilities.stringOfChar('\\', count / 2);
                }

                parmVal += strParmVal;

                if (!continued) {
                    break;
                }
            }

            select.close();

            return parmVal;
        } catch (Exception e) {
            ExceptionFormat.format(e, exception);
            throw new RemoteException(exception.value);
        }
    }

    /**
     * A null id list means every parameter is returned.
     */
    public HashMap<String, String> getMap() throws RemoteException {
        return getKeysMapByEnv(null, null);
    }

    public HashMap<String, String> getMapByEnv(HashMap<String, Object> envs)
        throws RemoteException {
        return getKeysMapByEnv(null, envs);
    }

    public HashMap<String, String> getKeysMap(String[] parmIds)
        throws RemoteException {
        return getKeysMapByEnv(parmIds, null);
    }

    /**
     * Resolves many values with one query, then runs a second pass only for ids whose value
     * continues into suffixed rows. Failures are rethrown as RemoteException.
     */
    public HashMap<String, String> getKeysMapByEnv(String[] parmIds,
        HashMap<String, Object> envs) throws RemoteException {
        VariantHolder<String> exception = new VariantHolder<String>();

        try {
            Object[] eas = resolveEnvArgs(envs);
            BigDecimal unitId = (BigDecimal) eas[0];

            if (unitId == null) {
                unitId = Global.UNKNOWN_ID;
            }

            BigDecimal prsnlId = (BigDecimal) eas[1];

            if (prsnlId == null) {
                prsnlId = Global.UNKNOWN_ID;
            }

            String machId = (String) eas[2];

            // An empty machine id is replaced with "#" before it is placed in the SQL text.
            if (machId == null || machId.length() == 0) {
                machId = "#";
            }

            // This local selectSql hides the class field in this method. The ids are concatenated
            // into the statement text instead of being bound, and quotes in the machine id are
            // doubled.
            String selectSql = "SELECT A.PARM_ID, $IIF$(A.MACH_ENABLED = 'T'" +
                " AND D.PARM_VAL IS NOT NULL, D.PARM_VAL, $IIF$(A.PRSNL_ENA" +
                "BLED = 'T' AND C.PARM_VAL IS NOT NULL, C.PARM_VAL, $IIF$(A" +
                ".UNIT_ENABLED = 'T' AND B.PARM_VAL IS NOT NULL, B.PARM_VAL" +
                ", A.PARM_VAL))) AS PARM_VAL FROM ((SYS_PARAMETER A LEFT OU" +
                "TER JOIN SYS_UNIT_PF B ON (A.PARM_ID = B.PARM_ID AND B.UNI" +
                "T_ID = " + unitId + ")) " +
                "LEFT OUTER JOIN SYS_PRSNL_PF C ON (A.PARM_ID = C.PARM_ID A" + "ND C.PRSNL_ID = " + prsnlId + ")) " + "LEFT OUTER JOIN SYS_MACH_PF D ON (A.PARM_ID = D.PARM_ID AND D.MACH_ID = '" +
                machId.replace("'", "''") + "')";

            String whereSql = "";

            // A null array adds no filter. An empty array produces IN (''), which matches only a
            // row whose id is the empty string.
            if (parmIds != null) {
                whereSql = " WHERE A.PARM_ID IN (";

                if (parmIds.length > 0) {
                    for (int i = 0; i < parmIds.length; ++i) {
                        if (i > 0) {
                            whereSql += ",";
                        }

                        // quotes are doubled so the literal cannot be broken out of
                        whereSql += "'" + (parmIds[i] == null ? null : parmIds[i].replace("'", "''")) + "'";
                    }
                } else {
                    whereSql += "''";
                }

                whereSql += ")";
            }

            ArrayList<String> lcParmIds = new ArrayList<String>();
            NamedStatement select = new NamedStatement(TxUnit.getConnection());

            select.prepare(selectSql + whereSql);

            ResultSet rr = select.executeQuery();
            HashMap<String, String> result = new HashMap<String, String>();

            while (rr.next()) {
                String parmId = rr.getString("PARM_ID");
                String parmVal = rr.getString("PARM_VAL");

                if (parmVal != null) {
                    parmVal = parmVal.trim();
                } else {
                    parmVal = "";
                }

                // Uses the same backslash decoding as getValueByEnv. Ids that continue are
                // collected for the second pass, and the decoded first piece is stored in the map
                // meanwhile. With no id filter, suffixed continuation rows also show up as keys of
                // their own.
                if ((parmVal.length() > 0) &&
                        (parmVal.charAt(parmVal.length() - 1) == '\\')) {
                    int idx = parmVal.length() - 2;

                    while (idx >= 0 && parmVal.charAt(idx) == '\\') {
                        idx--;
                    }

                    int count = parmVal.length() - idx - 1;
                    boolean continued = ((count % 2) == 1);

                    parmVal = parmVal.substring(0, idx + 1) +
                        StringUtilities.stringOfChar('\\', count / 2);

                    if (continued) {
                        lcParmIds.add(parmId);
                    }
                }

                result.put(parmId, parmVal);
            }

            rr.close();

            // The second pass reuses the statement with a bound PARM_ID. It starts at suffix 1
            // because the base piece is already in the map.
            if (lcParmIds.size() > 0) {
                select.prepare(selectSql +
                    " WHERE A.PARM_ID = :PARM_ID");

                for (String lcParmId : lcParmIds) {
                    String parmVal = result.get(lcParmId);

                    for (int i = 1; i <= maxSuffixCount; ++i) {
                        String strParmVal;

                        select.setString("PARM_ID", lcParmId + "." + i);

                        ResultSet rr1 = select.executeQuery();

                        if (rr1.next()) {
                            strParmVal = rr1.getString("PARM_VAL");
                        } else {
                            rr1.close();

                            break;
                        }

                        rr1.close();

                        if (strParmVal == null) {
                            strParmVal = "";
                        } else {
                            strParmVal = strParmVal.trim();
                        }

                        boolean continued = false;

                        if ((strParmVal.length() > 0) &&
                                (strParmVal.charAt(strParmVal.length() - 1) == '\\')) {
                            int idx = strParmVal.length() - 2;

                            while (idx >= 0 && strParmVal.charAt(idx) == '\\') {
                                idx--;
                            }

                            int count = strParmVal.length() - idx - 1;

                            continued = ((count % 2) == 1);
                            strParmVal = strParmVal.substring(0, idx + 1) +
                                StringUtilities.stringOfChar('\\', count / 2);
                        }

                        parmVal += strParmVal;

                        if (!continued) {
                            break;
                        }
                    }

                    result.put(lcParmId, parmVal);
                }
            }

            select.close();

            // Each requested id that matched no row maps to an empty string, so every requested
            // key is present in the result.
            if (parmIds != null) {
                for (String parmId : parmIds) {
                    if (!result.containsKey(parmId)) {
                        result.put(parmId, "");
                    }
                }
            }

            return result;
        } catch (Exception e) {
            ExceptionFormat.format(e, exception);
            throw new RemoteException(exception.value);
        }
    }
}
