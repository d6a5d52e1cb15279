/*
 * Lists personnel grid rows, each joining a grid record to the person's code and full name, and
 * saves client edits back to SCM_PRSNL_GRID. list checks the view permission, then lets composeSql
 * build a filtered query from the base join and a map of client field names to SQL columns,
 * loading the rows into the caller's RecordSet. flush scans a DeltaRecordSet, runs one permission
 * check for each kind of change it contains, turns empty layouts into nulls, and saves the set
 * through ResolveHelper. Errors come back as a false return with a formatted message in
 * resultCodeHolder, and a failed flush also flags the transaction for rollback.
 */
package com.jalratro.workbench.scheme.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.scheme.homeintf.ScmPersonnelGridHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.util.HashMap;

public class ScmPersonnelGridWaiter implements ScmPersonnelGridHome {
    public boolean list(Object filter, VariantHolder<Object> resultHolder,
            VariantHolder<String> resultCodeHolder) {
        try {
            // define field mapping
            HashMap<String, String> fields = new HashMap<String, String>();
            fields.put("PRSNL_ID", "A.PRSNL_ID");
            fields.put("GRID_ID", "A.GRID_ID");
            fields.put("PRSNL_CODE", "B.PRSNL_CODE");
            // PRSNL_NAME maps to B.FULL_NAME rather than to the PRSNL_NAME alias, because standard
            // SQL does not let a WHERE clause refer to a select-list alias. PRSNL_ID is qualified
            // since both joined tables have it.
            fields.put("PRSNL_NAME", "B.FULL_NAME");
            fields.put("ROW_FG", "A.ROW_FG");
            fields.put("ROW_BG", "A.ROW_BG");
            fields.put("LAYOUT", "A.LAYOUT");

            // check user permission
            if (!((SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class)).validate(null,
                    "SCM_PERSONNEL_GRID_VIEW", Global.UNKNOWN_ID,
                    resultCodeHolder)) {
                // Throwing the refusal reason routes it through the catch block, which formats it
                // into resultCodeHolder and returns false before any SQL runs.
                throw new Exception(resultCodeHolder.value);
            }

            // compose query sql statement
            RecordSet rs = (RecordSet) resultHolder.value;
            // resultHolder must already hold a RecordSet, which the query fills in place.
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());
            // Unlike the machine and unit grids, this grid passes the person's code, B.PRSNL_CODE,
            // where the others pass their ID column.
            ProvideHelper.composeSql(
                    ns,
                    personnelGridQuery,
                    "",
                    "",
                    "",
                    "B.PRSNL_CODE",
                    filter,
                    fields);

            // do select
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            // The statement is closed only after its rows have been copied into rs.
            ns.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, resultCodeHolder);
            return false;
        }
    }

    /**
     * State 1 marks an inserted record, 2 a modified one and 3 a deleted one; records in other
     * states skip the switch but are still passed to save.
     */
    public boolean flush(Object deltaSet, VariantHolder<Object> resultHolder,
            VariantHolder<String> resultCodeHolder) {
        try {
            // These flags cache passed permissions so validate runs at most once per change kind.
            // For a delta of two modifications and one insert, validate runs twice: MODIFY once
            // and ADD once.
            boolean add, delete, modify;
            add = false;
            modify = false;
            delete = false;
            DeltaRecordSet delta = (DeltaRecordSet) deltaSet;
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            for (int i = 0; i < delta.recordCount(); i++) {
                switch (delta.getState(i)) {
                case 1: // inserted record
                    // store an empty layout as null
                    if (delta.getNewRecord(i).getField("LAYOUT").getString()
                            .length() == 0) {
                        // Inserts and modifications both do this to their new image, so an empty
                        // layout is never saved as an empty string.
                        delta.getNewRecord(i).getField("LAYOUT").clear();
                    }
                    // check permission
                    if (!add) {
                        if (!sysUserPaHome.validate(null,
                                "SCM_PERSONNEL_GRID_ADD", Global.UNKNOWN_ID,
                                resultCodeHolder)) {
                            // Any refusal ends the loop and skips save, leaving the delta
                            // unwritten.
                            throw new Exception(resultCodeHolder.value);
                        }
                        add = true;
                    }
                    break;
                case 2: // modified record
                    // store an empty layout as null
                    if (delta.getNewRecord(i).getField("LAYOUT").getString()
                            .length() == 0) {
                        // The modified record's new image gets the same empty-layout rule as an
                        // insert.
                        delta.getNewRecord(i).getField("LAYOUT").clear();
                    }
                    // check permission
                    if (!modify) {
                        if (!sysUserPaHome.validate(null,
                                "SCM_PERSONNEL_GRID_MODIFY",
                                Global.UNKNOWN_ID, resultCodeHolder)) {
                            throw new Exception(resultCodeHolder.value);
                        }
                        modify = true;
                    }
                    break;
                case 3: // deleted record
                    // check permission
                    if (!delete) {
                        if (!sysUserPaHome.validate(null,
                                "SCM_PERSONNEL_GRID_DELETE",
                                Global.UNKNOWN_ID, resultCodeHolder)) {
                            // Deleted records are only permission-checked; their fields are never
                            // read or changed.
                            throw new Exception(resultCodeHolder.value);
                        }
                        delete = true;
                    }
                    break;
                }
            }

            // merge db
            ResolveHelper resolveHelper = new ResolveHelper();
            // Saving begins only once every record's permission check has passed.
            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SCM_PRSNL_GRID";
            resolveHelper.option = 1;
            resolveHelper.save(delta);

            // Nothing is returned on success, so resultHolder is set to null.
            resultHolder.value = null;
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, resultCodeHolder);
            // A failed flush flags the TxUnit transaction for rollback, which list never does.
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * The LEFT OUTER JOIN keeps grid rows that have no matching SYS_PRSNL entry, with null
     * PRSNL_CODE and PRSNL_NAME. FULL_NAME is aliased so the result column matches the client's
     * field name.
     */
    private static final String personnelGridQuery =
            "SELECT A.GRID_ID,A.PRSNL_ID,B.PRSNL_CODE,B.FULL_NAME AS PRSNL_NAME,"
            + "A.ROW_FG,A.ROW_BG,A.LAYOUT"
            + " FROM SCM_PRSNL_GRID A"
            + " LEFT OUTER JOIN SYS_PRSNL B ON (A.PRSNL_ID = B.PRSNL_ID)"
            + " ";
}
