/*
 * Holds a registry of named lookups that turn a value in a data row into a unit ID. Each entry
 * reads one or two columns named by its parameter string and resolves them through SysUnitHelper.
 * The lookups return Global.UNKNOWN_ID when the parameter or column is missing, the first record's
 * UNIT_ID when the lookup succeeds, and null when it fails.
 */
package com.jalratro.workbench.clientutil;

import com.borland.dx.dataset.ReadRow;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class ParameterValueQuery {
  /**
   * Keyed by conversion name; filled once by the static block when the class is loaded.
   */
  public static HashMap<String, ParameterValueQueryable> defaultQueries = new HashMap<String, ParameterValueQueryable> ();

  static {
    defaultQueries.put("UNIT_CODE_TO_UNIT_ID", new ParameterValueQueryable() {
      public Object query(ReadRow row, String parameterName) {
        // hasColumn yields null when the row has no such column.
        if (parameterName == null || row.hasColumn(parameterName) == null) {
          return Global.UNKNOWN_ID;
        }
        String unitCode = row.getString(parameterName);
        VariantHolder recordSets = new VariantHolder();
        recordSets.value = new TransientRecordSet();
        // The lookup runs without an owner, using only the unit code.
        if (SysUnitHelper.get(null, unitCode, null, false, null, recordSets, new VariantHolder())) {
          // When the helper reports success, the first record's UNIT_ID is used.
          return ((RecordSet) recordSets.value).getRecord(0).getField("UNIT_ID").getNumber();
        }
        else {
          return null;
        }
      }
    });

    defaultQueries.put("UNIT_NUM_TO_UNIT_ID", new ParameterValueQueryable() {
      public Object query(ReadRow row, String parameterName) {
        // For example, "*,UNIT_NUM" takes the owner from the session and the unit number from the
        // UNIT_NUM column. Parts after the second are ignored.
        if (parameterName == null) {
          return Global.UNKNOWN_ID;
        }
        // Expected form: "<owner column or *>,<unit number column>"
        String[] parameterNames = parameterName.split(",");
        if (parameterNames.length < 2) {
          return Global.UNKNOWN_ID;
        }
        BigDecimal ownerId = null;
        // "*" replaces the owner column with the session's OWNER_ID.
        if (parameterNames[0].equals("*")) {
          ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
        }
        else if (row.hasColumn(parameterNames[0]) == null) {
          return Global.UNKNOWN_ID;
        }
        else {
          ownerId = row.getBigDecimal(parameterNames[0]);
        }
        // The unit number column is checked separately, so a missing number column also yields
        // UNKNOWN_ID.
        if (row.hasColumn(parameterNames[1]) == null) {
          return Global.UNKNOWN_ID;
        }
        else {
          String unitNum = row.getString(parameterNames[1]);
          VariantHolder recordSets = new VariantHolder();
          recordSets.value = new TransientRecordSet();
          if (SysUnitHelper.get(ownerId, unitNum, null, false, null, recordSets, new VariantHolder())) {
            return ((RecordSet) recordSets.value).getRecord(0).
                getField("UNIT_ID").getNumber();
          }
          else {
            return null;
          }
        }
      }
    });
  }

  public ParameterValueQuery() {
  }
}
