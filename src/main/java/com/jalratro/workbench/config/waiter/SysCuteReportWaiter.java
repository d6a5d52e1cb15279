/*
 * Reads and writes report definitions, each stored as one header row in SYS_CRP and child rows in
 * SYS_CRP_FLD, SYS_CRP_PARM, SYS_CRP_SUM and SYS_CRP_OBJ. Reads load an array of record sets whose
 * positions 0 to 4 hold the header, fields, parameters, summaries and objects. Writes first check
 * a privilege through SysUserPaHome. They then save the deltas through one ResolveHelper,
 * switching its table for each child set, and register the key with SysDownloadControlHome. On
 * failure a method formats the exception into its error holder and returns false, and writes also
 * mark the transaction for rollback; modify's argument check is the one path that throws instead.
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysCuteReportHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysCuteReportWaiter implements SysCuteReportHome {

    /**
     * The left outer join keeps reports whose PRIV_ID has no SYS_PRIVILEGE row, with PRIV_NAME
     * null. The query has no WHERE clause, so each caller appends its own condition.
     */
    private static final String CRP_QUERY = "SELECT A.CRP_ID,A.CRP_NAME,A.PRIV_ID,B.DESCRIPTION AS PRIV_NAME,A.DS_ID,A.SQL,A.MAX_ROWS,A.DSP_MODE,A.DFLT_MDA_ID,A.DFLT_CHT_ID,A.KEY_FML,A.VAL_FML,A.TD_KEY,A.TD_CODE_TBL,A.TD_ARG_TYPE,A.DFLT_TD,A.RPT_ID,A.CRP_TYPE,A.REMARKS FROM (SYS_CRP A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID=B.PRIV_ID))";

    /**
     * Also a left outer join, so a field with no matching privilege still loads, with a null
     * PRIV_NAME.
     */
    private static final String FLD_QUERY = "SELECT A.FLD_ID,A.LINE_NUM,A.FLD_RS_ID,A.FLD_NAME,A.DATA_TYPE,A.DATA_LEN,A.DATA_DEC,A.WIDTH,A.CHAR_CASE,A.CODE_TBL,A.PRIV_ID,B.DESCRIPTION AS PRIV_NAME FROM (SYS_CRP_FLD A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID=B.PRIV_ID))";

    /**
     * Parameters carry no privilege, so this query reads SYS_CRP_PARM alone, without a join.
     */
    private static final String PARM_QUERY = "SELECT A.PARM_ID,A.LINE_NUM,A.PARM_RS_ID,A.PARM_NAME,A.DATA_TYPE,A.DATA_LEN,A.DATA_DEC,A.WIDTH,A.CHAR_CASE,A.VISIBLE,A.VAL_REQD,A.IGN_EMP,A.IS_ARRAY,A.ITR_TYPE,A.PARM_DFLT_SRC,A.DFLT_FML,A.EDT_FML FROM SYS_CRP_PARM A";

    private static final String SUM_QUERY = "SELECT A.FLD_ID,A.LINE_NUM,A.FLD_RS_ID,A.FLD_NAME,A.DATA_TYPE,A.DATA_LEN,A.DATA_DEC,A.WIDTH,A.CHAR_CASE,A.SUM_OPR,A.EXPRESSION,A.PRIV_ID,B.DESCRIPTION AS PRIV_NAME FROM (SYS_CRP_SUM A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID=B.PRIV_ID))";

    /**
     * Same join as the others; no ORDER BY is appended for this set in get.
     */
    private static final String OBJ_QUERY = "SELECT A.OBJ_ID,A.OBJ_NAME,A.DSP_FML,A.KEY_FLDS,A.PRIV_ID,B.DESCRIPTION AS PRIV_NAME FROM SYS_CRP_OBJ A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID=B.PRIV_ID)";

    @Override
    public boolean getStructure(VariantHolder<Object> recordSets, VariantHolder<String> errorMessage) throws RemoteException {
        // A caller that passes an empty holder gets five new transient sets back through the same
        // holder.
        if (recordSets.value == null) {
            recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                    new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
        }

        // A caller-supplied array needs at least four entries; a null entry skips that table.
        RecordSet cr = ((RecordSet[]) recordSets.value)[0];
        RecordSet crf = ((RecordSet[]) recordSets.value)[1];
        RecordSet crp = ((RecordSet[]) recordSets.value)[2];
        RecordSet crs = ((RecordSet[]) recordSets.value)[3];
        // The fifth slot is optional, so a four-element array still works and just omits objects.
        RecordSet cro = ((RecordSet[]) recordSets.value).length > 4 ? ((RecordSet[]) recordSets.value)[4] : null;

        try {
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            if (cr != null) {
                // The condition 1 = 2 matches no row, so each query yields only its columns,
                // giving every set its structure with zero records.
                statement.prepare(CRP_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), cr);
            }
            if (crf != null) {
                statement.prepare(FLD_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crf);
            }
            if (crp != null) {
                statement.prepare(PARM_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crp);
            }
            if (crs != null) {
                statement.prepare(SUM_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crs);
            }
            if (cro != null) {
                statement.prepare(OBJ_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), cro);
            }
            statement.close();
            return true;

        } catch (Exception e) {
            // The error text goes back through errorMessage, and false signals failure.
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    @Override
    public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorMessage)
            throws RemoteException {
        // A null holder is allowed; the method then only checks whether the report exists, loading
        // nothing.
        if (recordSets != null) {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
                        new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet() };
            }
        }
        RecordSet cr = recordSets != null ? ((RecordSet[]) recordSets.value)[0] : null;
        RecordSet crf = recordSets != null ? ((RecordSet[]) recordSets.value)[1] : null;
        RecordSet crp = recordSets != null ? ((RecordSet[]) recordSets.value)[2] : null;
        RecordSet crs = recordSets != null ? ((RecordSet[]) recordSets.value)[3] : null;
        RecordSet cro = recordSets != null && ((RecordSet[]) recordSets.value).length >= 5
                ? ((RecordSet[]) recordSets.value)[4]
                : null;
        // The cast runs before the try, so a key that is not a String throws a ClassCastException
        // to the caller instead of returning false.
        String crpid = (String) key;
        try {
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(CRP_QUERY + " WHERE A.CRP_ID = :CRP_ID");
            statement.setString("CRP_ID", crpid);
            ResultSet rs = statement.executeQuery();
            // Existence depends on the header only: with cr it is true when at least one row
            // loaded; without cr, rs.next() tests for a row without loading it.
            boolean includesResultSet = false;
            if (cr != null) {
                RecordSetHelper.loadFromResultSet(rs, cr);
                includesResultSet = cr.recordCount() > 0;
            } else
                includesResultSet = rs.next();
            if (crf != null) {
                statement.prepare(FLD_QUERY + " WHERE A.CRP_ID = :CRP_ID ORDER BY A.LINE_NUM, A.FLD_ID");
                statement.setString("CRP_ID", crpid);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crf);
            }
            if (crp != null) {
                statement.prepare(PARM_QUERY + " WHERE A.CRP_ID = :CRP_ID ORDER BY A.LINE_NUM, A.PARM_ID");
                statement.setString("CRP_ID", crpid);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crp);
            }
            if (crs != null) {
                statement.prepare(SUM_QUERY + " WHERE A.CRP_ID = :CRP_ID ORDER BY A.LINE_NUM, A.FLD_ID");
                statement.setString("CRP_ID", crpid);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), crs);
                includesResultSet = cr != null ? cr.recordCount() > 0 : includesResultSet;
            }
            if (cro != null) {
                statement.prepare(OBJ_QUERY + " WHERE A.CRP_ID = :CRP_ID");
                statement.setString("CRP_ID", crpid);
                RecordSetHelper.loadFromResultSet(statement.executeQuery(), cro);
                includesResultSet = cr != null ? cr.recordCount() > 0 : includesResultSet;
            }
            statement.close();
            // A missing header becomes an exception, so it reaches the caller as errorMessage and
            // a false return. The message is built from the MSG_UNKNOWN_OBJECT sentence, with the
            // CRP_ID caption and the requested id as its two arguments.
            if (!includesResultSet) {
                MessageFormat mf = new MessageFormat(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"));
                throw new Exception(mf.format(new Object[] { DataModel.getDefault().getCaption("SYS_CRP.CRP_ID"), crpid }));
            }
            // This is reached only when the header row was found, so the value here is always
            // true.
            return includesResultSet;

        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    @Override
    public boolean add(Object key, Object deltas, VariantHolder<Object> keyOut, VariantHolder<Object> returnValue,
            VariantHolder<String> errorMessage) throws RemoteException {
        try {
            // A failed privilege check rethrows the validator's own message, so the catch copies
            // it back and rolls the transaction back.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_CUTE_REPORT_ADD",
                    null, errorMessage))
                throw new Exception(errorMessage.value);

            // The stored key is the supplied key itself, echoed through keyOut and used below as
            // the CRP_ID value.
            keyOut.value = key;

            DeltaRecordSet[] dsArray = (DeltaRecordSet[]) deltas;
            DeltaRecordSet cr = dsArray[0];
            DeltaRecordSet crf = dsArray[1];
            DeltaRecordSet crp = dsArray[2];
            DeltaRecordSet crs = dsArray[3];
            DeltaRecordSet cro = dsArray[4];

            // Add accepts exactly one header row, whose state must be 1; modify demands 2. This
            // throw is inside the try, so it ends in false and a rollback.
            if (cr.recordCount() != 1 || cr.getState(0) != 1)
                throw new IllegalArgumentException();

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CRP";
            rh.option = 1;

            // This map stays on rh for the header save and every child save after it, each with
            // CRP_ID bound to the same key.
            HashMap<String, Object> foreignKeyValues = new HashMap<String, Object>();
            foreignKeyValues.put("CRP_ID", keyOut.value);

            rh.foreignKeyValues = foreignKeyValues;
            rh.save(cr);

            // Empty child sets are skipped. The one rh is reused by switching its table and
            // clearing childTables before each save.
            if (crf.recordCount() > 0) {
                rh.table = "SYS_CRP_FLD";
                rh.childTables = null;
                rh.save(crf);
            }
            if (crp.recordCount() > 0) {
                rh.table = "SYS_CRP_PARM";
                rh.childTables = null;
                rh.save(crp);
            }
            if (crs.recordCount() > 0) {
                rh.table = "SYS_CRP_SUM";
                rh.childTables = null;
                rh.save(crs);
            }
            if (cro.recordCount() > 0) {
                rh.table = "SYS_CRP_OBJ";
                rh.childTables = null;
                rh.save(cro);
            }

            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(null,
                    Global.GLOBAL_ID, "SYS_CUTE_REPORT", (String) keyOut.value, (String) keyOut.value, "O");
        } catch (Exception e) {
            // Any failure after a partial save, including the register call, reaches this point,
            // and setRollback marks the whole transaction to be undone.
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    @Override
    public boolean modify(Object oldKey, Object deltas, VariantHolder<Object> keyOut, VariantHolder<Object> returnValue,
            VariantHolder<String> errorMessage) throws RemoteException {
        // Unpacking and the state check sit outside the try. A wrong delta array or header state
        // therefore throws to the caller, and no rollback is flagged.
        DeltaRecordSet[] dsArray = (DeltaRecordSet[])deltas;
        DeltaRecordSet cr = dsArray[0];
        DeltaRecordSet crf = dsArray[1];
        DeltaRecordSet crp = dsArray[2];
        DeltaRecordSet crs = dsArray[3];
        DeltaRecordSet cro = dsArray[4];
        
        // Modify accepts exactly one header row, and its state must be 2.
        if ((cr.recordCount() != 1) || (cr.getState(0) != 2))
            throw new IllegalArgumentException();
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_CUTE_REPORT_MODIFY", null, errorMessage))
                throw new Exception(errorMessage.value);
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CRP";
            // The four child tables are listed for the header save and for a key change.
            rh.childTables = new String[] { "SYS_CRP_FLD", "SYS_CRP_PARM", "SYS_CRP_SUM", "SYS_CRP_OBJ" };
            rh.option = 1;
            HashMap<String,Object> foreignKeyValues = new HashMap<String,Object>();
            // The new key comes from keyOut.value, which the caller must fill before the call. The
            // change runs only when the new key differs as a string from oldKey, and it happens
            // before any save, so the saves below use the new key.
            if (! ((String)oldKey).equals(keyOut.value.toString()))
                rh.changeKey(oldKey, keyOut.value);
            // Child rows are saved against the new key, not oldKey.
            foreignKeyValues.put("CRP_ID", keyOut.value);
            rh.foreignKeyValues = foreignKeyValues;

            rh.save(cr);
            if (crf.recordCount() > 0) {
                rh.table = "SYS_CRP_FLD";
                rh.childTables = null;
                rh.save(crf);
            }
            if (crp.recordCount() > 0) {
                rh.table = "SYS_CRP_PARM";
                rh.childTables = null;
                rh.save(crp);
            }
            if (crs.recordCount() > 0) {
                rh.table = "SYS_CRP_SUM";
                rh.childTables = null;
                rh.save(crs);
            }
            if (cro.recordCount() > 0) {
                rh.table = "SYS_CRP_OBJ";
                rh.childTables = null;
                rh.save(cro);
            }
            ((SysDownloadControlHome)WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(null, Global.GLOBAL_ID, "SYS_CUTE_REPORT",
                    (String)keyOut.value, (String)keyOut.value, "O");
            
        } catch (Exception e) {
            // As in add, the message is copied out and the transaction is marked for rollback.
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    @Override
    public boolean remove(Object key, VariantHolder<String> errorMessage) throws RemoteException {
        try {
            if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null, "SYS_CUTE_REPORT_DELETE", null, errorMessage))
                throw new Exception(errorMessage.value);
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CRP";
            // Listing the child tables gives removeByKey the four child tables along with SYS_CRP.
            rh.childTables = new String[] { "SYS_CRP_FLD", "SYS_CRP_PARM", "SYS_CRP_SUM", "SYS_CRP_OBJ" };
            rh.removeByKey(key);
            ((SysDownloadControlHome)WaiterFactory.getWaiter(SysDownloadControlHome.class)).register(null, Global.GLOBAL_ID, "SYS_CUTE_REPORT",
                    (String)key, (String)key, "D");
            ((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(null, "SYS_CUTE_REPORT_DELETE", new Object[] {key});
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            TxUnit.setRollback();
            return false;
        }
        return true;
    }

    @Override
    public boolean list(Object params, VariantHolder<Object> record, VariantHolder<String> error) {
        try {
            // record.value must already hold a RecordSet, since none is created here; the query
            // results are loaded into it.
            RecordSet rs = (RecordSet)record.value;
            // The map translates result column names into the qualified columns of CRP_QUERY.
            // PRIV_NAME maps to B.DESCRIPTION because it is only an alias. DSP_MODE, DFLT_MDA_ID
            // and DFLT_CHT_ID are selected but left out of the map.
            HashMap<String,Object> keyFields = new HashMap<String,Object>();
            
            keyFields.put("CRP_ID", 		"A.CRP_ID");
            keyFields.put("CRP_NAME",		"A.CRP_NAME");
            keyFields.put("PRIV_ID",		"A.PRIV_ID");
            keyFields.put("PRIV_NAME",		"B.DESCRIPTION");
            keyFields.put("DS_ID",			"A.DS_ID");
            keyFields.put("SQL",			"A.SQL");
            keyFields.put("MAX_ROWS",		"A.MAX_ROWS");
            keyFields.put("KEY_FML",		"A.KEY_FML");
            keyFields.put("VAL_FML",     		"A.VAL_FML");
            keyFields.put("TD_KEY",     		"A.TD_KEY");
            keyFields.put("TD_CODE_TBL",		"A.TD_CODE_TBL");
            keyFields.put("TD_ARG_TYPE",		"A.TD_ARG_TYPE");
            keyFields.put("DFLT_TD",		"A.DFLT_TD");
            keyFields.put("RPT_ID",			"A.RPT_ID");
            keyFields.put("CRP_TYPE",		"A.CRP_TYPE");
            keyFields.put("REMARKS",		"A.REMARKS");
            
            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            // composeSql prepares the statement from CRP_QUERY, the caller's params and the map
            // above, and the result is then loaded into rs.
            ProvideHelper.composeSql(statement, CRP_QUERY, "", "", "", "CRP_ID",
                    params, keyFields);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), rs);
            statement.close();
            return true;
        } catch (Exception e) {
            // Failures come back as text in error with a false return. List flags no rollback,
            // since it only reads.
            ExceptionFormat.format(e, error);
            return false;
        }
    }

}
