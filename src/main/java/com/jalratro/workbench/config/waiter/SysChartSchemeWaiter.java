/*
 * Stores and reads chart definitions attached to a grid in table SYS_CTA. listByGridId only reads.
 * add, modify and remove each first check the SYS_CHART_CONFIG privilege through the SysUserPaHome
 * waiter, then write through a ResolveHelper bound to the transaction connection from TxUnit.
 * Every method catches its own exceptions, formats them into the error holder and returns false,
 * so callers test the boolean rather than catching. The grid id and chart id always come from the
 * arguments and reach ResolveHelper as foreignKeyValues.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysChartSchemeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.util.HashMap;

public class SysChartSchemeWaiter implements SysChartSchemeHome {
    /**
     * Loads into result.value, which the caller must already have set to a RecordSet because none
     * is created here; a grid with no charts leaves it empty and still returns true.
     */
    public boolean listByGridId(String gridId, VariantHolder<RecordSet> result, VariantHolder<String> error) {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT CHT_ID, CHT_NAME, CHT_TYPE, CAT_FML, " +
                       "VAL_FML, SER_FML, OPTIONS FROM SYS_CTA " +
                       "WHERE GRID_ID = :GRID_ID");
            st.setString("GRID_ID", gridId);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), result.value);
            st.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    public boolean add(String gridId, String chtId, Record rec, VariantHolder<String> error) {
        try {
            // On refusal validate has already written the reason into error; rethrowing it sends
            // the refusal through the same catch path as a database failure.
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CHART_CONFIG",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            // The single incoming record becomes a one-row DeltaRecordSet built on the record's
            // own format, which is the shape ResolveHelper.save accepts.
            DeltaRecordSet drs = new DeltaRecordSet(rec.getFormat());
            drs.append(0, 1, rec, null);
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CTA";
            HashMap fmap = new HashMap();
            fmap.put("GRID_ID", gridId);
            fmap.put("CHT_ID", chtId);
            rh.foreignKeyValues = fmap;
            rh.option = 1;
            rh.save(drs);
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /**
     * Reads the stored row, overlays the caller's values on it and saves the result as a delta, so
     * fields rec does not set keep their stored values. When no row or several rows match, nothing
     * is written and true is still returned.
     */
    public boolean modify(String gridId, String chtId, Record rec, VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CHART_CONFIG",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            // The key columns are left out of the select; they are supplied again through fmap
            // when saving.
            st.prepare("SELECT CHT_NAME, CHT_TYPE, CAT_FML, " +
                                  "VAL_FML, SER_FML, OPTIONS FROM SYS_CTA WHERE GRID_ID = :GRID_ID AND CHT_ID = :CHT_ID");
            st.setString("GRID_ID", gridId);
            st.setString("CHT_ID", chtId);
            RecordSet rs = new RecordSet();
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
            st.close();
            if (rs.recordCount() == 1) {
                // The caller's fields are copied over the row just loaded, so the delta built next
                // holds the merged values.
                rs.getRecord(0).copyFrom(rec, null);
                DeltaRecordSet drs = new DeltaRecordSet();
                RecordSetHelper.saveToDeltaRecordSet(rs, drs);
                ResolveHelper rh = new ResolveHelper();
                rh.db = TxUnit.getConnection();
                rh.table = "SYS_CTA";
                HashMap fmap = new HashMap();
                fmap.put("GRID_ID", gridId);
                fmap.put("CHT_ID", chtId);
                rh.foreignKeyValues = fmap;
                rh.option = 4;
                rh.save(drs);
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    public boolean remove(String gridId, String chtId, VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CHART_CONFIG",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CTA";
            // The key values are positional and must follow the order gridId, chtId.
            rh.removeByKey(new Object[] {gridId, chtId});

            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }
}
