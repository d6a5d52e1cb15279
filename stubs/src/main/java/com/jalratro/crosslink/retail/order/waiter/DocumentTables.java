/*
 * Part of the stand-in waiters for the retail product's orders, written for this project; not the
 * original library. Loads and saves a document kept as a header table and a detail table.
 */
package com.jalratro.crosslink.retail.order.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;

import java.util.HashMap;

final class DocumentTables {

    private DocumentTables() {
    }

    /**
     * Loads the header and detail queries into the first and second record set of the result (two
     * new sets when it holds none); a non-null keyName is set to key in both. True when the header
     * query gave a row or no header set was asked for.
     */
    static boolean load(String headerSql, String detailSql, String keyName, String key, VariantHolder result)
            throws Exception {
        if (result.value == null) {
            result.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
        }
        RecordSet[] sets = (RecordSet[]) result.value;
        NamedStatement st = new NamedStatement(TxUnit.getConnection());
        boolean found = true;
        if (sets.length > 0 && sets[0] != null) {
            st.prepare(headerSql);
            if (keyName != null) {
                st.setString(keyName, key);
            }
            RecordSetHelper.loadFromResultSet(st.executeQuery(), sets[0]);
            found = sets[0].recordCount() > 0;
        }
        if (sets.length > 1 && sets[1] != null) {
            st.prepare(detailSql);
            if (keyName != null) {
                st.setString(keyName, key);
            }
            RecordSetHelper.loadFromResultSet(st.executeQuery(), sets[1]);
        }
        st.close();
        return found;
    }

    /** Saves the header deltas into table and the detail deltas, if any, into detailTable, keyColumn = key in both. */
    static void save(String table, String detailTable, String keyColumn, String key, DeltaRecordSet[] ds)
            throws Exception {
        ResolveHelper rh = new ResolveHelper();
        rh.db = TxUnit.getConnection();
        rh.table = table;
        rh.option = 1;
        HashMap<String, Object> foreignKeyValues = new HashMap<>();
        foreignKeyValues.put(keyColumn, key);
        rh.foreignKeyValues = foreignKeyValues;
        rh.save(ds[0]);
        if (ds.length > 1 && ds[1] != null && ds[1].recordCount() > 0) {
            rh.table = detailTable;
            rh.childTables = null;
            rh.save(ds[1]);
        }
    }
}
