/*
 * Reads and saves per-machine parameter values layered over the SYS_PARAMETER defaults. The shared
 * query left-joins each enabled parameter to its SYS_MACH_PF row for one machine and returns the
 * default, the machine override and the effective value. get and list bind the machine id into
 * that join. flush turns edits of the override column into inserts, deletes or no-ops before
 * saving the rows under the given machine id. Failures go to the error holder, except in get,
 * which throws RemoteException; flush also marks the transaction for rollback.
 */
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysMachineProfileHome;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysMachineProfileWaiter implements SysMachineProfileHome {

    public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException {
        try {
            // key must be a String array holding the machine id first and the parameter id second,
            // for example {"M01", "TIMEOUT"}.
            String machId = ((String[]) key)[0];
            String parmId = ((String[]) key)[1];
            // A null result holder turns the call into an existence check that probes with
            // rs.next() and loads nothing.
            if (result != null && result.value == null) {
                result.value = new TransientRecordSet();
            }
            RecordSet record = (result != null ? (RecordSet) result.value
                    : null);
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            // MACH_ID is bound in the join condition of the base query, not in this WHERE clause,
            // so rows are filtered by parameter only and the machine id decides which override row
            // is joined.
            stmt.prepare(SYS_MACHINE_PROFILE_QUERY
                    + " WHERE A.MACH_ENABLED = :MACH_ENABLED AND A.PARM_ID = :PARM_ID");
            stmt.setString("MACH_ENABLED", "T");
            stmt.setString("MACH_ID", machId);
            stmt.setString("PARM_ID", parmId);
            ResultSet rs = stmt.executeQuery();
            boolean bo;
            if (record != null) {
                RecordSetHelper.loadFromResultSet(rs, record);
                bo = record.recordCount() > 0 ? true : false;
            } else {
                bo = rs.next();
                rs.close();
            }
            stmt.close();
            // The not-found message names the SYS_PARAMETER caption and parmId, not the machine.
            if (!bo) {
                error.value = MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_UNKNOWN_OBJECT"),
                        new Object[] {
                                DataModel.getDefault().getCaption(
                                        "SYS_PARAMETER"), parmId });
            }
            return bo;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    public boolean list(Object param, VariantHolder<Object> result, VariantHolder<String> error) {
        try {
            // param is the bare machine id; every enabled parameter is returned ordered by
            // PARM_ID, with the machine override where one exists. result.value must already hold
            // a record set.
            String machId = (String) param;
            RecordSet record = (RecordSet) result.value;
            NamedStatement stmt = new NamedStatement(
                    TxUnit.getConnection());
            stmt.prepare(SYS_MACHINE_PROFILE_QUERY
                    + " WHERE A.MACH_ENABLED = :MACH_ENABLED ORDER BY A.PARM_ID");
            stmt.setString("MACH_ENABLED", "T");
            stmt.setString("MACH_ID", machId);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), record);
            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
        }
        return false;
    }

    public boolean flush(Object param, Object inputDeltaData,
            VariantHolder<Object> result, VariantHolder<String> error) {
        try {
            DeltaRecordSet deltaData = (DeltaRecordSet) inputDeltaData;
            // Passed to the ResolveHelper as its map, pairing the grid's MACH_PARM_VAL field with
            // the PARM_VAL name.
            HashMap alias = new HashMap();
            alias.put("MACH_PARM_VAL", "PARM_VAL");
            String newVal, oldVal;
            // An edited machine value becomes an insert, a delete or no change
            // of the machine's own row, depending on which side is empty
            for (int i = 0; i < deltaData.recordCount(); i++) {
                // Only modified rows are rewritten: old "" and new "30" becomes state 1, old "30"
                // and new "" becomes state 3, both empty becomes state 0, and a change from "30"
                // to "45" stays in state 2.
                if (deltaData.getState(i) == 2) {
                    newVal = deltaData.getNewRecord(i).getField(
                            "MACH_PARM_VAL").getString();
                    oldVal = deltaData.getOldRecord(i).getField(
                            "MACH_PARM_VAL").getString();
                    if ((oldVal == null || oldVal.length() == 0)
                            && newVal != null && newVal.length() != 0) {
                        deltaData.setState(i, 1);
                    } else if ((oldVal != null && oldVal.length() != 0)
                            && (newVal == null || newVal.length() == 0)) {
                        deltaData.setState(i, 3);
                    } else if ((oldVal == null || oldVal.length() == 0)
                            && (newVal == null || newVal.length() == 0)) {
                        deltaData.setState(i, 0);
                    }
                }
            }

            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "SYS_MACH_PF";
            // The grid rows carry no MACH_ID column, so the machine id from param is supplied as a
            // foreign-key value for every saved row.
            HashMap foreignKeyValues = new HashMap();
            foreignKeyValues.put("MACH_ID", param);
            helper.foreignKeyValues = foreignKeyValues;
            helper.map = alias;
            helper.option = 2;
            // Saves the same delta whose states were just rewritten.
            helper.save((DeltaRecordSet) inputDeltaData);
            result.value = null;
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
        }
        return false;
    }

    /**
     * Base query: the $IIF$ expression yields A.PARM_VAL when no SYS_MACH_PF row joined and
     * B.PARM_VAL otherwise. Every statement built on this query must bind MACH_ID.
     */
    private static final String SYS_MACHINE_PROFILE_QUERY = "SELECT A.PARM_ID, A.DESCRIPTION, A.PARM_VAL AS DFLT_PARM_VAL, "
            + "B.PARM_VAL AS MACH_PARM_VAL, $IIF$(B.PARM_ID IS NULL, A.PARM_VAL, B.PARM_VAL) AS PARM_VAL, "
            + "A.SEQ_NUM FROM SYS_PARAMETER A LEFT OUTER JOIN SYS_MACH_PF B"
            + " ON (A.PARM_ID = B.PARM_ID AND B.MACH_ID = :MACH_ID)";
}
