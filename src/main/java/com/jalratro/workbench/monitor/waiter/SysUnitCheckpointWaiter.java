/*
 * Reads and saves per-unit overrides of checkpoint flags. SYS_CKP holds each checkpoint with a
 * default ENABLED flag, and SYS_UNIT_CKP may override that flag for one unit. The shared query
 * reports the effective ENABLED as the override when one exists, and the default otherwise. flush
 * rewrites the states of modified delta rows before ResolveHelper writes them to SYS_UNIT_CKP for
 * the unit given as criteria.
 */
package com.jalratro.workbench.monitor.waiter;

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
import com.jalratro.workbench.monitor.homeintf.SysUnitCheckpointHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysUnitCheckpointWaiter implements SysUnitCheckpointHome {
  /**
   * Because :UNIT_ID sits in the join condition rather than in a WHERE clause, every checkpoint
   * stays in the result. A checkpoint with no override for that unit has a null UNIT_ENABLED and
   * takes DFLT_ENABLED as its ENABLED.
   */
  private String selectSql = "SELECT A.CKP_ID,A.DESCRIPTION AS CKP_NAME,A.ENABLED AS DFLT_ENABLED, A.ACP_TYPE, B.ENABLED AS UNIT_ENABLED,$IIF$(B.ENABLED IS NULL, A.ENABLED, B.ENABLED) AS ENABLED FROM (SYS_CKP A LEFT OUTER JOIN SYS_UNIT_CKP B ON (A.CKP_ID = B.CKP_ID AND B.UNIT_ID = :UNIT_ID)) ";

  /**
   * The key is an Object array of unit id then checkpoint id, e.g. {BigDecimal 5, "CKP1"}. UNIT_ID
   * is bound twice, once for the join and once as UNIT_ID_1; because the WHERE tests columns of B,
   * only a checkpoint with an override row for that unit is found.
   */
  public boolean get(Object pKey, VariantHolder<Object> data,
                     VariantHolder<String> error) throws RemoteException {
    try {
      BigDecimal unitId = (BigDecimal)((Object[])pKey)[0];
      String ckpId = (String)((Object[])pKey)[1];

      if (data != null && data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet result = data != null ? (RecordSet)data.value : null;

      Connection con = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(con);

      stmt.prepare(selectSql +
                   "WHERE B.UNIT_ID=:UNIT_ID_1 AND B.CKP_ID = :CKP_ID ");
      stmt.setBigDecimal("UNIT_ID", unitId);
      stmt.setBigDecimal("UNIT_ID_1", unitId);
      stmt.setString("CKP_ID", ckpId);

      ResultSet rs = stmt.executeQuery();

      boolean found;

      if (result != null) {
        RecordSetHelper.loadFromResultSet(rs, result);
        found = result.recordCount() > 0;
      } else {
        found = rs.next();
        rs.close();
      }

      stmt.close();

      if (!found) {
        error.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_UNIT_CKP"),
            ckpId);
      }

      return found;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  /**
   * Needs SYS_UNIT_CHECKPOINT_VIEW. pCriteria is the unit id bound into the join, and data.value
   * must already be a RecordSet.
   */
  public boolean list(Object pCriteria, VariantHolder<Object> data,
                      VariantHolder<String> error) throws RemoteException {
    try {
      SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!paWaiter.validate(null,
                             "SYS_UNIT_CHECKPOINT_VIEW",
                             Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      RecordSet result = (RecordSet)data.value;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

      stmt.prepare(selectSql + " WHERE A.UNIT_ENABLED = :UNIT_ENABLED");
      stmt.setString("UNIT_ENABLED", "T");
      stmt.setBigDecimal("UNIT_ID", (BigDecimal)pCriteria);

      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, result);

      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * Needs SYS_UNIT_CHECKPOINT_MODIFY. On any failure the transaction is marked for rollback; on
   * success data.value is cleared.
   */
  public boolean flush(Object pCriteria, Object pDelta, VariantHolder<Object> data,
                       VariantHolder<String> error) throws RemoteException {
    try {
      SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.
          class);
      if (!paWaiter.validate(null,
                             "SYS_UNIT_CHECKPOINT_MODIFY",
                             Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }
      HashMap keyMap = new HashMap();
      keyMap.put("UNIT_ENABLED", "ENABLED");

      // A modified unit flag becomes an insert, delete or no-op of the unit's override row
      DeltaRecordSet delta = (DeltaRecordSet)pDelta;
      // Only rows in state 2 are rewritten. Empty old with non-empty new becomes 1, non-empty old
      // with empty new becomes 3, both empty becomes 0, and both non-empty stays 2; e.g. old null
      // with new "T" becomes 1. Null and zero-length count alike as empty.
      for (int i = 0; i < delta.recordCount(); i++) {
        if (delta.getState(i) == 2) {
          String newValue = delta.getNewRecord(i).getField("UNIT_ENABLED").
              getString();
          String oldValue = delta.getOldRecord(i).getField("UNIT_ENABLED").
              getString();

          if ( (oldValue == null || oldValue.length() == 0) &&
              newValue != null && newValue.length() != 0) {
            delta.setState(i, 1);
          } else if ( (oldValue != null && oldValue.length() != 0) &&
                     (newValue == null || newValue.length() == 0)) {
            delta.setState(i, 3);
          } else if ( (oldValue == null || oldValue.length() == 0) &&
                     (newValue == null || newValue.length() == 0)) {
            delta.setState(i, 0);
          }
        }
      }

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "SYS_UNIT_CKP";
      HashMap foreignKey = new HashMap();
      // pCriteria, the unit id, is passed as the UNIT_ID foreign key value, so one flush covers a
      // single unit.
      foreignKey.put("UNIT_ID", pCriteria);
      resolver.foreignKeyValues = foreignKey;
      resolver.map = keyMap;
      resolver.option = 2;

      resolver.save(delta);

      data.value = null;
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
