/*
 * Maintains SYS_MDA rows, grouped by grid id, for the metadata table configuration. listByGridId
 * reads all rows of one grid into the caller's record set. add, modify and remove each check the
 * SYS_MD_TABLE_CONFIG privilege first and then write through ResolveHelper, with add and modify
 * wrapping the record in a one-row DeltaRecordSet. Every method reports failure by formatting the
 * exception into error and returning false, and none marks the transaction for rollback.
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysMdTableSchemeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.util.HashMap;

/**
 * 元数据目录配置
 */
public class SysMdTableSchemeWaiter implements SysMdTableSchemeHome {

    /**
     * @see com.jalratro.workbench.config.homeintf.SysMdTableSchemeHome#listByGridId(String,
     *      VariantHolder<RecordSet>, VariantHolder<String>)
     */
    public boolean listByGridId(String gridId, VariantHolder<RecordSet> result,
            VariantHolder<String> error) throws RemoteException {
        try {
            // result.value must already hold a record set; a grid id with no rows yields an empty
            // set and true.
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
            stmt.prepare("SELECT * FROM SYS_MDA WHERE GRID_ID = :GRID_ID");
            stmt.setString("GRID_ID", gridId);

            RecordSetHelper.loadFromResultSet(stmt.executeQuery(),
                    result.value);

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * @see com.jalratro.workbench.config.homeintf.SysMdTableSchemeHome#add(String,
     *      String, Record, VariantHolder<String>)
     */
    public boolean add(String gridId, String mdaId, Record record,
            VariantHolder<String> error) throws RemoteException {
        try {
            SysUserPaHome pa = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            // A denied privilege throws with the validate message, so the catch returns false
            // before anything is written.
            if (!pa.validate(null, "SYS_MD_TABLE_CONFIG", Global.UNKNOWN_ID,
                    error))
                throw new Exception(error.value);

            // Wraps the single record as a one-row delta in state 1 with no old record, the state
            // the other waiters treat as an addition.
            DeltaRecordSet drs = new DeltaRecordSet(record.getFormat());
            drs.append(0, 1, record, null);

            ResolveHelper h = new ResolveHelper();
            h.db = TxUnit.getConnection();
            h.table = "SYS_MDA";
            HashMap<String, Object> fkv = new HashMap<String, Object>();
            // gridId and mdaId are supplied as foreign-key values for the save rather than read
            // from the record.
            fkv.put("GRID_ID", gridId);
            fkv.put("MDA_ID", mdaId);
            h.foreignKeyValues = fkv;
            h.option = 1;
            h.save(drs);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * @see com.jalratro.workbench.config.homeintf.SysMdTableSchemeHome#modify(String,
     *      String, Record, VariantHolder<String>)
     */
    public boolean modify(String gridId, String mdaId, Record record,
            VariantHolder<String> error) throws RemoteException {
        try {
            SysUserPaHome pa = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!pa.validate(null, "SYS_MD_TABLE_CONFIG", Global.UNKNOWN_ID,
                    error))
                throw new Exception(error.value);

            DeltaRecordSet drs = new DeltaRecordSet(record.getFormat());
            // The old-side record is freshly built from the same format with only MDA_ID set, to
            // mdaId, so it identifies the row being changed.
            Record opkr = new Record(record.getFormat());
            opkr.getField("MDA_ID").setString(mdaId);
            // State 2 marks the row as a modification, pairing the new record with the key-only
            // old record.
            drs.append(0, 2, record, opkr);

            ResolveHelper h = new ResolveHelper();
            h.db = TxUnit.getConnection();
            h.table = "SYS_MDA";
            HashMap<String, Object> fkv = new HashMap<String, Object>();
            fkv.put("GRID_ID", gridId);
            fkv.put("MDA_ID", mdaId);
            h.foreignKeyValues = fkv;
            h.option = 5;
            h.save(drs);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * @see com.jalratro.workbench.config.homeintf.SysMdTableSchemeHome#remove(String,
     *      String, VariantHolder<String>)
     */
    public boolean remove(String gridId, String mdaId,
            VariantHolder<String> error) throws RemoteException {
        try {
            SysUserPaHome pa = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);

            if (!pa.validate(null, "SYS_MD_TABLE_CONFIG", Global.UNKNOWN_ID,
                    error))
                throw new Exception(error.value);

            // Unlike add and modify, remove builds no delta and deletes directly by key.
            ResolveHelper h = new ResolveHelper();
            h.db = TxUnit.getConnection();
            h.table = "SYS_MDA";

            // Key values are passed in grid-then-mda order.
            Object[] keyValue = new Object[] { gridId, mdaId };
            h.removeByKey(keyValue);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
