/*
 * Serves SYS_TTP to-do template records through the SysTodoTemplateHome contract, reading rows
 * into record sets and writing changes back on the current TxUnit connection. Every reader starts
 * from baseQuery: getStructure adds a never-true filter, get filters by one id, and list lets
 * ProvideHelper add the caller's criteria. list and flush first ask the SysUserPaHome waiter
 * whether the user holds the matching privilege. flush then saves the delta, registers a
 * download-control change and audits deletions, calling TxUnit.setRollback if any step throws.
 */
package com.jalratro.workbench.todo.waiter;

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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.todo.homeintf.SysTodoTemplateHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.types.Switch;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysTodoTemplateWaiter implements SysTodoTemplateHome {
  public boolean getStructure(VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException {
    try {
      if (data.value == null)
        data.value = new TransientRecordSet();
      RecordSet rs = (RecordSet) data.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // A column is never unequal to itself, so no rows come back and only the result set's
      // columns reach rs.
      stmt.prepare(baseQuery + " WHERE A.TTP_ID <> A.TTP_ID");
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  /**
   * With a data holder the matching row is loaded and counted; with data null only next() is
   * probed. On a miss, error gets the MSG_UNKNOWN_OBJECT sentence filled with the SYS_TTP caption
   * and the id. Unlike the other methods, an exception here is rethrown as RemoteException instead
   * of returning false.
   */
  public boolean get(Object key, VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException {
    try {
      String ttpId = (String) key;
      if (data != null && data.value == null)
        data.value = new TransientRecordSet();
      RecordSet rs = data != null ? (RecordSet) data.value : null;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      stmt.prepare(baseQuery + " WHERE A.TTP_ID = :TTP_ID");
      stmt.setString("TTP_ID", ttpId);
      ResultSet rset = stmt.executeQuery();
      boolean result;
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rset, rs);
        result = rs.recordCount() > 0;
      } else {
        result = rset.next();
      }
      if (!result)
        error.value = MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_UNKNOWN_OBJECT"), DataModel.getDefault().getCaption(
            "SYS_TTP"), ttpId);
      return result;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException {
    try {
      SysUserPaHome paWaiter = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // A refused privilege becomes an exception, so the catch copies its message into error and
      // returns false.
      if (!paWaiter.validate(null, "SYS_TODO_TEMPLATE_VIEW",
          Global.UNKNOWN_ID, error))
        throw new Exception(error.value);

      RecordSet rs = (RecordSet) data.value;
      Connection db = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(db);
      // Maps field names usable in criteria to qualified columns; PRIV_NAME points at the joined
      // privilege description.
      HashMap<String, String> macro = new HashMap<String, String>();
      macro.put("TTP_ID", "A.TTP_ID");
      macro.put("TITLE", "A.TITLE");
      macro.put("TODO_SCP", "A.TODO_SCP");
      macro.put("PRIV_ID", "A.PRIV_ID");
      macro.put("PRIV_NAME", "B.DESCRIPTION");
      macro.put("ENQUIRY", "A.ENQUIRY");
      macro.put("MODULE", "A.MODULE");
      macro.put("METHOD", "A.METHOD");
      macro.put("MTP_TYPE", "A.MTP_TYPE");
      ProvideHelper.composeSql(stmt, baseQuery, "", "", "", "TTP_ID",
          criteria, macro);
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      return false;
    }
  }

  public boolean flush(Object changes, VariantHolder<Object> data,
      VariantHolder<String> error) throws RemoteException {
    try {
      DeltaRecordSet delta = (DeltaRecordSet) changes;
      SysUserPaHome paWaiter = (SysUserPaHome) WaiterFactory
          .getWaiter(SysUserPaHome.class);

      // Each privilege kind is validated at most once per call: five added rows and one deleted
      // row give exactly two validate calls, ADD and DELETE.
      boolean paAddChecked = false;
      boolean paModifyChecked = false;
      boolean paDeleteChecked = false;

      // Record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < delta.recordCount(); i++) {
        if (delta.getState(i) == 1) {
          if (!paAddChecked) {
            if (!paWaiter.validate(null, "SYS_TODO_TEMPLATE_ADD",
                Global.UNKNOWN_ID, error))
              throw new Exception(error.value);
            paAddChecked = true;
          }
        } else if (delta.getState(i) == 2) {
          if (!paModifyChecked) {
            if (!paWaiter.validate(null, "SYS_TODO_TEMPLATE_MODIFY",
                Global.UNKNOWN_ID, error))
              throw new Exception(error.value);
            paModifyChecked = true;
          }
        } else if (delta.getState(i) == 3) {
          if (!paDeleteChecked) {
            if (!paWaiter.validate(null, "SYS_TODO_TEMPLATE_DELETE",
                Global.UNKNOWN_ID, error))
              throw new Exception(error.value);
            paDeleteChecked = true;
          }
        }
        // Once all three kinds have passed, no later record can trigger another check.
        if (paAddChecked && paModifyChecked && paDeleteChecked) {
          break;
        }
      }

      // All checks finish before anything is written, so a refusal leaves SYS_TTP untouched.
      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "SYS_TTP";
      resolver.option = 1;
      resolver.save((DeltaRecordSet) changes);
      if (data != null)
        data.value = null;

      SysDownloadControlHome dcWaiter = (SysDownloadControlHome) WaiterFactory
          .getWaiter(SysDownloadControlHome.class);
      // Registers a SYS_TODO_TEMPLET change under GLOBAL_ID with wildcard arguments and Switch.ON.
      dcWaiter.register(null, Global.GLOBAL_ID, "SYS_TODO_TEMPLET",
          "*", "*", Switch.ON);

      SysAuditHome auditWaiter = (SysAuditHome) WaiterFactory
          .getWaiter(SysAuditHome.class);
      // Only deletions are audited, each with TTP_ID taken from the old record image.
      for (int i = 0; i < delta.recordCount(); i++) {
        if (delta.getState(i) == 3) {
          auditWaiter.audit(null, "SYS_TODO_TEMPLATE_DELETE", new Object[] { delta
              .getOldRecord(i).getField("TTP_ID").getString() });
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, error);
      // Failures after the save, such as in registration or auditing, also reach this call.
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * The left outer join keeps templates with no matching SYS_PRIVILEGE row, giving them a null
   * PRIV_NAME; callers append their own WHERE clause.
   */
  private static final String baseQuery = "SELECT A.TTP_ID, A.TITLE, A.TODO_SCP, "
      + "A.PRIV_ID, B.DESCRIPTION AS PRIV_NAME, A.ENQUIRY, A.MODULE, A.METHOD, A.TTP_TYPE "
      + "FROM SYS_TTP A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID)";
}
