/*
 * Reads and writes the SYS_ROLE table through four calls that share one column list. getStructure
 * returns an empty record set that carries only the column layout, get looks up one role by
 * ROLE_ID, list runs a query built from a client query object, and flush saves client-side
 * changes. All of them work on the transaction connection from TxUnit, and list and flush first
 * check SYS_ROLE_* privileges through SysUserPaHome. Failures come back as false with the message
 * holder filled, except in get, which throws RemoteException; flush also marks the transaction for
 * rollback.
 */
package com.jalratro.workbench.security.waiter;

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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysRoleHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class SysRoleWaiter implements SysRoleHome {
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(SysRoleWaiter.class.getPackage().getName() + ".Res");

  /**
   * Shared column list with no WHERE clause; every caller appends its own condition or lets
   * ProvideHelper add one.
   */
  private static final String selectSql = "SELECT ROLE_ID, DESCRIPTION, "
      + "ROLE_TYPE FROM SYS_ROLE";

  public SysRoleWaiter() {
  }

  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) {

    try {
      // An empty holder gets a fresh record set, so the caller can pass a bare holder and read the
      // layout back from it.
      if (data.value == null) {
        data.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) data.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      // ROLE_ID <> ROLE_ID is false for every row and unknown for nulls, so no rows come back, but
      // the result set still carries the column metadata that loadFromResultSet copies into rs.
      stmt.prepare(selectSql + " WHERE ROLE_ID <> ROLE_ID ");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean get(Object param, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {

    try {
      String role_id = (String) param;

      // A null data holder switches get into an existence check only, with nothing loaded.
      if (data != null && data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet rs = (data != null ? (RecordSet) data.value : null);

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      boolean retVal = false;

      stmt.prepare(selectSql + " WHERE ROLE_ID=:ROLE_ID");
      stmt.setString("ROLE_ID", role_id);

      ResultSet results = stmt.executeQuery();

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(results, rs);
        retVal = rs.recordCount() > 0;
      } else {
        // Without a record set to fill, next() alone answers whether the role exists, and the
        // result set is closed here because no helper consumes it.
        retVal = results.next();
        results.close();
      }
      stmt.close();
      // The message is set only on a miss, with role_id substituted into the bundle pattern
      // MSG_UNKNOWN_ROLE_ID.
      if (!retVal) {
        message.value = MessageFormat.format(messages.getString("MSG_UNKNOWN_ROLE_ID"), role_id);
      }
      return retVal;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object query, VariantHolder<Object> data, VariantHolder<String> message) {

    try {
      // The privilege check runs before any SQL; on refusal the message already holds the reason,
      // and the throw sends it through the catch below so that list returns false.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
          "SYS_ROLE_VIEW",
          Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      // Unlike get, list does not create a record set, so data.value must already hold one.
      RecordSet rs = (RecordSet) data.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      // No column map is passed because selectSql reads one unaliased table, so query field names
      // match the columns directly.
      ProvideHelper.composeSql(stmt, selectSql, "", "", "", "ROLE_ID", query, null);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean flush(Object changes, VariantHolder<Object> data, VariantHolder<String> message) {

    try {
      DeltaRecordSet deltas = (DeltaRecordSet) changes;
      SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean added = false;
      boolean modified = false;
      boolean deleted = false;

      // record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < deltas.recordCount(); i++) {
        // Each change kind is validated at most once per flush, and the flags remember which
        // checks passed; for example, five added rows and two deleted rows validate SYS_ROLE_ADD
        // once and SYS_ROLE_DELETE once, and never check SYS_ROLE_MODIFY.
        if (deltas.getState(i) == 1) {
          if (!added) {
            if (!userPa.validate(null, "SYS_ROLE_ADD", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              added = true;
            }
          }
        }

        else if (deltas.getState(i) == 2) {
          if (!modified) {
            if (!userPa.validate(null, "SYS_ROLE_MODIFY", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              modified = true;
            }
          }
        }

        else if (deltas.getState(i) == 3) {
          if (!deleted) {
            if (!userPa.validate(null, "SYS_ROLE_DELETE", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              deleted = true;
            }
          }
        }
        // Once all three kinds have been checked, the remaining records cannot trigger another
        // check, so the scan stops early.
        if (added && modified && deleted) {
          break;
        }
      }
      // The deltas are saved only after every needed privilege has passed, so a refused check
      // never reaches the database.
      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SYS_ROLE";
      rh.childTables = new String[] { "SYS_ROLE_PRIV", "SYS_UNIT_ROLE", "SYS_USER_ROLE" };
      rh.option = 1;
      rh.save(deltas);

      data.value = null;

      SysDownloadControlHome sdc = (SysDownloadControlHome) WaiterFactory
          .getWaiter(SysDownloadControlHome.class);

      // Role changes are registered under SYS_PRIVILEGE with "*" for both key bounds and the
      // global id, not per role.
      sdc.register(null, Global.GLOBAL_ID, "SYS_PRIVILEGE", "*", "*",
          "O");

      SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

      // Auditing runs after the save and covers deletions only; the ROLE_ID comes from the old
      // record, the only image a deleted row has.
      for (int i = 0; i < deltas.recordCount(); i++) {
        if (deltas.getState(i) == 3) {
          audit.audit(null, "SYS_ROLE_DELETE", new Object[] { deltas.getOldRecord(i).getField(
              "ROLE_ID").getString() });
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      // Any failure, including a privilege refusal, marks the transaction for rollback, so a
      // partial save or registration does not persist.
      TxUnit.setRollback();
      return false;
    }
  }
}
