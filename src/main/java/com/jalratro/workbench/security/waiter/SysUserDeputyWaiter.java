/*
 * Manages the deputies of the user in the current session, stored in SYS_USER_DPT and joined to
 * SYS_PRSNL for each deputy's code and name. get, list and flush take USER_ID from the session
 * context rather than from the caller; only viewLog accepts another user's id. flush checks
 * privileges, stamps the session user onto every new record, and saves through ResolveHelper with
 * DeputyAdapter as listener. The listener writes a SYS_USER_DA history row for every insert,
 * update and delete on the same connection. flush then registers a download entry and audits
 * deletions. Errors return false with the message filled, and flush rolls the transaction back;
 * get throws RemoteException instead.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysOwnerPersonnelHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserDeputyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysUserDeputyWaiter implements SysUserDeputyHome {
  private static final ResourceBundle messages = ResourceBundle
      .getBundle(SysUserDeputyWaiter.class.getPackage().getName() + ".Res");

  /**
   * A holds the deputy rows and B the personnel rows; DEPUTY_CODE and DEPUTY_NAME come from the
   * join, and the inner join drops deputy rows that have no matching PRSNL_ID.
   */
  private static final String selectSql = "SELECT A.USER_ID, A.DEPUTY_ID, "
      + "B.PRSNL_CODE AS DEPUTY_CODE, " + "B.FULL_NAME AS DEPUTY_NAME, " + "A.EFF_DATE, "
      + "A.EXPD_DATE FROM SYS_USER_DPT A " + "INNER JOIN SYS_PRSNL B "
      + "ON (A.DEPUTY_ID = B.PRSNL_ID)";

  public SysUserDeputyWaiter() {
  }

  public boolean getStructure(VariantHolder<Object> data, VariantHolder<String> message) {

    try {
      if (data.value == null) {
        data.value = new TransientRecordSet();
      }
      RecordSet rs = (RecordSet) data.value;
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);

      // Always-false condition: returns no rows but keeps the joined column layout for the caller.
      stmt.prepare(selectSql + " WHERE A.USER_ID <> A.USER_ID ");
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
      // param carries only the deputy id; the user half of the key comes from the session, so the
      // lookup is always for the current user's deputy.
      BigDecimal deputy_id = (BigDecimal) param;
      BigDecimal user_id = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");

      if (data != null && data.value == null) {
        data.value = new TransientRecordSet();
      }

      RecordSet rs = (data != null ? (RecordSet) data.value : null);

      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      boolean retVal = false;

      stmt.prepare(selectSql + " WHERE A.USER_ID = :USER_ID AND A.DEPUTY_ID = :DEPUTY_ID");
      stmt.setBigDecimal("USER_ID", user_id);
      stmt.setBigDecimal("DEPUTY_ID", deputy_id);

      ResultSet results = stmt.executeQuery();

      if (rs != null) {
        RecordSetHelper.loadFromResultSet(results, rs);
        retVal = rs.recordCount() > 0;
      } else {
        // With no record set to fill, next() alone answers whether the pair exists.
        retVal = results.next();
        results.close();
      }
      stmt.close();
      if (!retVal) {
        message.value = MessageFormat.format(messages.getString("MSG_UNKNOWN_DEPUTY_ID"),
            deputy_id);
      }
      return retVal;
    } catch (Exception e) {
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object query, VariantHolder<Object> data, VariantHolder<String> message) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
          "SYS_USER_DEPUTY_VIEW", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      RecordSet rs = (RecordSet) data.value;
      BigDecimal user_id = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      // Maps client field names to qualified columns in the joined query; for example, a filter on
      // DEPUTY_CODE is written against B.PRSNL_CODE.
      HashMap hm = new HashMap();

      hm.put("USER_ID", "A.USER_ID");
      hm.put("DEPUTY_ID", "A.DEPUTY_ID");
      hm.put("DEPUTY_CODE", "B.PRSNL_CODE");
      hm.put("DEPUTY_NAME", "B.FULL_NAME");
      hm.put("EFF_DATE", "A.EFF_DATE");
      hm.put("EXPD_DATE", "A.EXPD_DATE");

      // The fixed condition A.USER_ID = :USER_ID limits the result to the session user, whatever
      // the query object asks for.
      ProvideHelper.composeSql(stmt, selectSql, " A.USER_ID = :USER_ID", "", "", " A.DEPUTY_ID", query,
          hm);

      // The parameter is bound only after composeSql has prepared the statement that declares
      // :USER_ID.
      stmt.setBigDecimal("USER_ID", user_id);

      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }

  public boolean flush(Object changes,
      VariantHolder<Object> data,
      VariantHolder<String> message) {
    try {
      DeltaRecordSet deltas = (DeltaRecordSet) changes;
      SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
      boolean added = false;
      boolean modified = false;
      boolean deleted = false;

      // record states: 1 = added, 2 = modified, 3 = deleted
      for (int i = 0; i < deltas.recordCount(); i++) {
        // Same once-per-kind privilege check as in SysRoleWaiter, using the SYS_USER_DEPUTY_*
        // codes.
        if (deltas.getState(i) == 1) {
          if (!added) {
            if (!userPa.validate(null, "SYS_USER_DEPUTY_ADD", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              added = true;
            }
          }
        }

        else if (deltas.getState(i) == 2) {
          if (!modified) {
            if (!userPa.validate(null, "SYS_USER_DEPUTY_MODIFY", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              modified = true;
            }
          }
        }

        else if (deltas.getState(i) == 3) {
          if (!deleted) {
            if (!userPa.validate(null, "SYS_USER_DEPUTY_DELETE", Global.UNKNOWN_ID, message)) {
              throw new Exception(message.value);
            } else {
              deleted = true;
            }
          }
        }

        if (added && modified && deleted) {
          break;
        }
      }

      BigDecimal user_id = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");
      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("OWNER_ID");
      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      // The listener shares rh.db, so the history rows go into the same transaction as the deputy
      // rows, and the rollback in the catch undoes both.
      rh.listener = new DeputyAdapter(rh.db);
      rh.table = "SYS_USER_DPT";
      rh.option = 1;

      // Every record with a new image, whether added or modified, has its USER_ID replaced by the
      // session user's id before saving; deleted records have no new image, hence the null check.
      for (int i = 0; i < deltas.recordCount(); i++) {
        if (deltas.getNewRecord(i) != null) {
          deltas.getNewRecord(i).getField("USER_ID").setNumber(user_id);
        }
      }
      rh.save(deltas);

      // Unlike flush in SysRoleWaiter, this flush accepts a null data holder.
      if (data != null) {
        data.value = null;
      }

      // The user's number, looked up for the session user and OWNER_ID, serves as both key bounds
      // of the SYS_USER_DEPUTY download entry, together with the user map from the data-exchange
      // plug-in.
      String number = ((SysOwnerPersonnelHome) WaiterFactory
          .getWaiter(SysOwnerPersonnelHome.class)).getNumber(user_id, ownerId);
      SysDataExchangePlugInHome sdep = (SysDataExchangePlugInHome) WaiterFactory
          .getWaiter(SysDataExchangePlugInHome.class);

      SysDownloadControlHome sdc = (SysDownloadControlHome) WaiterFactory
          .getWaiter(SysDownloadControlHome.class);

      sdc.register(sdep.getUserMap(user_id, ownerId), ownerId,
          "SYS_USER_DEPUTY", number, number, "O");

      SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
      // Each deleted deputy is audited with the session USER_NUMBER and the deputy code taken from
      // the old record.
      for (int i = 0; i < deltas.recordCount(); i++) {
        if (deltas.getState(i) == 3) {
          audit.audit(
              null,
              "SYS_USER_DEPUTY_DELETE",
              new Object[] {
                  WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"),
                  deltas.getOldRecord(i).getField("DEPUTY_CODE").getString() });
        }
      }

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * ResolveHelper calls these hooks after each row it writes; each hook turns the row into
   * SYS_USER_DA history through insertHistory.
   */
  private class DeputyAdapter extends ResolveAdapter {
    Connection connection = null;

    public DeputyAdapter(Connection conn) {
      this.connection = conn;
    }

    /**
     * Writes one history row from rec, with type stored in GR_RV: inserts log "G", deletes log
     * "R", and updates log both.
     */
    private void insertHistory(Record rec, String type) throws DataException {
      try {
        NamedStatement stmt = new NamedStatement(connection);
        stmt.prepare("INSERT INTO SYS_USER_DA (USER_DA_ID, GR_RV, USER_ID, DEPUTY_ID, "
            + "EFF_DATE, EXPD_DATE, OP_TIME) VALUES "
            + "(:USER_DA_ID, :GR_RV, :USER_ID, :DEPUTY_ID, :EFF_DATE, :EXPD_DATE, :OP_TIME)");

        SysInformationHome info = (SysInformationHome) WaiterFactory
            .getWaiter(SysInformationHome.class);

        // Each history row takes a new key from SysRefNumberHome under the name USER_DA_ID, one
        // number per call.
        BigDecimal userDaId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
            .getWaiter(SysRefNumberHome.class)).fetch("USER_DA_ID", Global.GLOBAL_ID, 1);
        // The history USER_ID comes from the session, not from rec; after the stamping in flush
        // the two are the same for added and modified rows.
        BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
            "USER_ID");
        // OP_TIME comes from SysInformationHome.now(), not from the local clock.
        Timestamp OPTime = new Timestamp(info.now().getTime());

        BigDecimal deputyId = null;
        java.sql.Date effDate = null;
        java.sql.Date expdDate = null;

        // Fields that are null in the record stay null and are bound as SQL nulls; non-null dates
        // are converted to java.sql.Date for binding.
        if (rec.getField("DEPUTY_ID").getNumber() != null) {
          deputyId = rec.getField("DEPUTY_ID").getNumber();
        }

        if (rec.getField("EFF_DATE").getDate() != null) {
          effDate = new java.sql.Date(rec.getField("EFF_DATE").getDate().getTime());
        }

        if (rec.getField("EXPD_DATE").getDate() != null) {
          expdDate = new java.sql.Date(rec.getField("EXPD_DATE").getDate().getTime());
        }

        stmt.setBigDecimal("USER_DA_ID", userDaId);
        stmt.setString("GR_RV", type);
        stmt.setBigDecimal("USER_ID", userId);
        stmt.setBigDecimal("DEPUTY_ID", deputyId);
        stmt.setDate("EFF_DATE", effDate);
        stmt.setDate("EXPD_DATE", expdDate);
        stmt.setTimestamp("OP_TIME", OPTime);

        stmt.executeUpdate();

        stmt.close();
      } catch (Exception e) {
        // Any failure is rethrown as DataException that keeps only the original message text.
        throw new DataException(e.getMessage());
      }
    }

    public void afterDelete(Record rec) throws DataException {
      insertHistory(rec, "R");
    }

    public void afterInsert(Record rec) throws DataException {
      insertHistory(rec, "G");
    }

    /**
     * An update yields two history rows, the old image as "R" followed by the new image as "G".
     */
    public void afterUpdate(Record newRec,
        Record oldRec) throws DataException {
      insertHistory(oldRec, "R");
      insertHistory(newRec, "G");
    }
  }

  /**
   * Lists SYS_USER_DA history for argUserId when given, or else for the session user, after the
   * same view privilege check as list.
   */
  public boolean viewLog(Object argUserId,
      Object queryOption,
      VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
          "SYS_USER_DEPUTY_VIEW", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }

      RecordSet rs = (RecordSet) data.value;
      BigDecimal user_id = (BigDecimal) WaiterFactory.getSession().getContext()
          .getTopic("USER_ID");
      Connection conn = TxUnit.getConnection();
      NamedStatement stmt = new NamedStatement(conn);
      // Only the two aliased personnel columns need mapping; the others keep their names.
      HashMap hm = new HashMap();

      hm.put("DEPUTY_CODE", "B.PRSNL_CODE");
      hm.put("DEPUTY_NAME", "B.FULL_NAME");

      String totalStmt = "SELECT A.GR_RV, A.DEPUTY_ID, B.PRSNL_CODE AS DEPUTY_CODE, B.FULL_NAME AS DEPUTY_NAME, "
          + "A.EFF_DATE, A.EXPD_DATE, A.OP_TIME "
          + "FROM SYS_USER_DA A INNER JOIN SYS_PRSNL B ON (A.DEPUTY_ID = B.PRSNL_ID)";

      // The fixed condition A.USER_ID = :USER_ID is always applied, so the log is limited to one
      // user.
      ProvideHelper
          .composeSql(stmt, totalStmt, " A.USER_ID = :USER_ID ", "", "", "A.OP_TIME", queryOption,
              hm);
      if (argUserId != null) {
        stmt.setBigDecimal("USER_ID", (BigDecimal) argUserId);
      } else {
        stmt.setBigDecimal("USER_ID", user_id);
      }
      RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
      stmt.close();
      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, message);
      return false;
    }
  }
}
