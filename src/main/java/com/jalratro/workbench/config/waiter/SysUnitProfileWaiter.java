package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysUnitProfileHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Waiter for per-unit parameter values in SYS_UNIT_PF over the defaults in SYS_PARAMETER.
 * PROFILE_QUERY binds :UNIT_ID in the join, not in a WHERE clause, so every parameter is returned
 * even when the unit has no row. B.PARM_ID is then null, and PARM_VAL falls back to the default.
 */
public class SysUnitProfileWaiter implements SysUnitProfileHome {
    /**
     * <p>Query string used in multiple methods.</p>
     */
    private static final String PROFILE_QUERY = "SELECT A.PARM_ID, "
                                                + "A.DESCRIPTION, "
                                                + "A.PARM_VAL AS DFLT_PARM_VAL, "
                                                + "B.PARM_VAL AS UNIT_PARM_VAL, "
                                                + "$IIF$(B.PARM_ID IS NULL, "
                                                + "A.PARM_VAL, B.PARM_VAL) "
                                                + "AS PARM_VAL, "
                                                + "A.SEQ_NUM "
                                                + "FROM SYS_PARAMETER A "
                                                + "LEFT OUTER JOIN SYS_UNIT_PF B "
                                                + "ON (A.PARM_ID = B.PARM_ID AND "
                                                + "B.UNIT_ID = :UNIT_ID)";

    /**
     * <p>Returns a record set with single record for a parameter ID.</p>
     *
     * <p>The input parameter <code>aParam[0]</code> is sevice unit ID, and
     * the input parameter <code>aParam[1]</code> is parameter ID. The returned
     * record structure is the same as <code>list(Object,
     * VariantHolder, VariantHolder)</code>. Returns <code>true</code> if
     * executes successfully and the parameter record exists. Otherwise returns
     * <code>false</code>.</p>
     */
    public boolean get(Object aParam,
                       VariantHolder<Object> aResult,
                       VariantHolder<String> aError) throws RemoteException {
        try {
            // aParam must be an Object[] of {unit ID, parameter ID}. Any exception, including a
            // bad cast here, is thrown as RemoteException rather than returned as false as in list
            // and flush.
            BigDecimal service_unit_id = (BigDecimal) (((Object[]) aParam)[0]);
            String parm_id = (String) (((Object[]) aParam)[1]);

            // A holder with a null value gets a new TransientRecordSet. A null holder means only
            // existence is checked and nothing is loaded.
            if (aResult != null && aResult.value == null) {
                aResult.value = new TransientRecordSet();
            }

            RecordSet recordSet = aResult != null ? (RecordSet) aResult.value
                                  : null;

            NamedStatement stmt =
                    new NamedStatement(TxUnit.getConnection());

            stmt.prepare(PROFILE_QUERY
                         + " WHERE A.PARM_ID = " + ":PARM_ID AND "
                         + "A." + "UNIT_ENABLED" + " = " + ":UNIT_ENABLED");

            stmt.setBigDecimal("UNIT_ID", service_unit_id);
            stmt.setString("PARM_ID", parm_id);
            // Only parameters with UNIT_ENABLED 'T' are found, so a disabled parameter is reported
            // as unknown.
            stmt.setString("UNIT_ENABLED", "T");

            ResultSet rs = stmt.executeQuery();
            boolean result;

            if (recordSet != null) {
                // Load into the caller's record set
                RecordSetHelper.loadFromResultSet(rs, recordSet);
                result = recordSet.recordCount() > 0;
            } else {
                // Only check whether the record exists
                result = rs.next();
                rs.close();
            }
            stmt.close();

            // aError is written only on this not-found path, so the caller needs a non-null holder
            // whenever the parameter may be missing.
            if (!result) {
                aError.value = MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().
                        getCaption("SYS_PARAMETER"),
                        parm_id);
            }
            return result;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * <p>Returns a record set including all enabled parameters.</p>
     *
     * <p>The input parameter <code>aParam</code> is the service unit ID. The
     * returned <code>RecordSet</code> structure contains the fields below:</p>
     *
     * <ul>
     *   <li><code>PARM_ID</code> The parameter ID.</li>
     *   <li><code>DESCRIPTION</code> The description text.</li>
     *   <li><code>DFLT_PARM_VAL</code> The default value of parameter.</li>
     *   <li><code>UNIT_PARM_VAL</code> The parameter value specified only for
     *   the unit, otherwise <code>NULL</code>.</li>
     *   <li><code>PARM_VAL</code> The actual parameter value.</li>
     *   <li><code>SEQ_NUM</code> For sequence order.</li>
     * </ul>
     *
     * <p>Returns <code>true</code> if executes successfully. Otherwise,
     * returns <code>false</code> and sets <code>aError.value</code>.</p>
     *
     * @param aParam Input parameters.
     * @param aResult Output parameters.
     * @param aError Error info.
     *
     * @return True if succeeds. Otherwise, false.
     */
    public boolean list(Object aParam,
                        VariantHolder<Object> aResult,
                        VariantHolder<String> aError) {
        try {
            BigDecimal service_unit_id = (BigDecimal) aParam;
            // aResult.value must already hold a RecordSet. Rows are ordered by PARM_ID even though
            // SEQ_NUM is selected.
            RecordSet rs = (RecordSet) aResult.value;
            NamedStatement stmt =
                    new NamedStatement(TxUnit.getConnection());

            stmt.prepare(PROFILE_QUERY
                         + " WHERE A." + "UNIT_ENABLED" + " = " + ":UNIT_ENABLED"
                         + " ORDER BY A.PARM_ID");

            stmt.setBigDecimal("UNIT_ID", service_unit_id);
            stmt.setString("UNIT_ENABLED", "T");

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
            stmt.close();

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, aError);
            return false;
        }
    }

    /**
     * <p>Saves the changed parameters into the specified unit.</p>
     *
     * <p>The input parameter <code>aParam</code> is the service unit ID.
     * Only the fields <code>PARM_ID</code> and <code>UNIT_PARM_VAL</code> in
     * the returned <code>RecordSet</code> structure. Returns <code>true</code>
     * if executes successfully. Otherwise, returns <code>false</code> and sets
     * <code>aError.value</code>.</p>
     *
     * <p><code>NULL</code> is a special value that indicates the row is
     * deleted from database.</p>
     *
     * @param aParam Service unit ID.
     * @param aValue Changed records.
     * @param aResult Output parameters.
     * @param aError Error info.
     *
     * @return True if succeeds. Otherwise, false.
     */
    public boolean flush(Object aParam, Object aValue, VariantHolder<Object> aResult,
                         VariantHolder<String> aError) {
        try {
            DeltaRecordSet drs = (DeltaRecordSet) aValue;

            // Map field UNIT_PARM_VAL to PARM_VAL
            HashMap<String,String> map = new HashMap<String,String>();
            // SYS_UNIT_PF stores the value as PARM_VAL, while the query exposes it as
            // UNIT_PARM_VAL, so the name is mapped back for saving.
            map.put("UNIT_PARM_VAL", "PARM_VAL");

            // Change state of the following records in the DeltaRecordSet:
            // 1) UPDATE state records, whose old UNIT_PARM_VAL=NULL,
            //    to INSERT state;
            // 2) UPDATE state records, whose new UNIT_PARM_VAL=NULL,
            //    to DELETE state;
            // 3) UPDATE state records, whose old and new UNIT_PARM_VAL=NULL,
            //    to CURRENT state.
            for (int i = 0; i < drs.recordCount(); ++i) {
                // Null and empty string count alike. Example: old empty and new "10" gives state
                // 1, a unit row is inserted. Old "10" and new "" gives 3, the row goes and the
                // default applies again. Old "10" and new "20" stays 2. Records in other states
                // are left as they are.
                if (drs.getState(i) == 2) {
                    String new_UNIT_PARM_VAL = drs.getNewRecord(i).
                                               getField("UNIT_PARM_VAL").getString();
                    String old_UNIT_PARM_VAL = drs.getOldRecord(i).
                                               getField("UNIT_PARM_VAL").getString();
                    if ( (old_UNIT_PARM_VAL == null
                          || old_UNIT_PARM_VAL.length() == 0)
                        && (new_UNIT_PARM_VAL != null
                            && new_UNIT_PARM_VAL.length() != 0)) {
                        drs.setState(i, 1);
                    } else if ( (old_UNIT_PARM_VAL != null
                                 && old_UNIT_PARM_VAL.length() != 0)
                               && (new_UNIT_PARM_VAL == null
                                   || new_UNIT_PARM_VAL.length() == 0)) {
                        drs.setState(i, 3);
                    } else if ( (old_UNIT_PARM_VAL == null
                                 || old_UNIT_PARM_VAL.length() == 0)
                               && (new_UNIT_PARM_VAL == null
                                   || new_UNIT_PARM_VAL.length() == 0)) {
                        drs.setState(i, 0);
                    }
                }
            }

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_UNIT_PF";

            HashMap<String,Object> fkv = new HashMap<String,Object>();
            // UNIT_ID is taken from aParam for every record, not from the records themselves.
            fkv.put("UNIT_ID", aParam);
            rh.foreignKeyValues = fkv;

            rh.map = map;

            rh.option = 2;

            rh.save(drs);

            aResult.value = null;

            // This cast comes after the save. A non-BigDecimal aParam fails here, and the catch
            // marks the transaction for rollback.
            BigDecimal service_unit_id = (BigDecimal) aParam;

            // Register download task
            SysUnitHome sysUnitHome =
                    (SysUnitHome) WaiterFactory.getWaiter(SysUnitHome.class);
            // The unit's code is passed as both of the two key arguments of register, with
            // Global.GLOBAL_ID as the unit argument.
            String code = sysUnitHome.getCode(service_unit_id);

            SysDataExchangePlugInHome dataExchangePlugInHome =
                    (SysDataExchangePlugInHome) WaiterFactory.getWaiter(
                            SysDataExchangePlugInHome.class);

            SysDownloadControlHome downloadControlHome =
                    (SysDownloadControlHome) WaiterFactory.getWaiter(
                            SysDownloadControlHome.class);
            downloadControlHome.register(dataExchangePlugInHome.
                                         getUnitMap(service_unit_id),
                                         Global.GLOBAL_ID,
                                         "SYS_UNIT_PROFILE", code, code,
                                         "O");

            return true;
        } catch (Exception ex) {
            // Any failure, including the lookup or registration after the save, marks the
            // transaction for rollback.
            ExceptionFormat.format(ex, aError);
            TxUnit.setRollback();
            return false;
        }
    }
}
