/*
 * Manages a user's own temporary authorization requests, held as header rows in SYS_OTA and
 * privilege rows in SYS_OTA_PRIV. Every query is limited to the session's OWNER_ID and USER_ID
 * topics. apply inserts one request with status PG plus its privilege rows. withdraw deletes a
 * request still in PG. validate checks an unexpired CK request against a privilege and a unit.
 * close moves an unexpired CK request to CL and records an object reference. Each method reports
 * failure by returning false with a formatted message in errorHolder, and the writing methods also
 * mark the transaction for rollback.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysOtaApplyWaiter
    implements SysOtaApplyHome {
  /**
   * Left outer joins keep a request in the result even when its approver or unit has no matching
   * owner or name row. The $IIF$ expression shows "*" as the unit number when OTA_UNIT_ID equals
   * GLOBAL_ID.
   */
  private static final String listSql = "SELECT A.OTA_ID, A.APVR_ID, B.PRSNL_NUM AS APVR_NUM, C.FULL_NAME AS APVR_NAME, A.OWNER_ID, A.OTA_TYPE, A.OTA_RSN, A.DESCRIPTION, A.OTA_UNIT_ID, $IIF$(A.OTA_UNIT_ID = "
      + Global.GLOBAL_ID.toString()
      + ", '"
      + "*"
      + "', D.UNIT_NUM) AS OTA_UNIT_NUM, E.UNIT_NAME AS OTA_UNIT_NAME, A.APP_TIME, A.APV_TIME, A.EXPD_TIME, A.OBJ_TYPE, A.OBJ_KEY, A.OTA_STATUS FROM ((((SYS_OTA A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.APVR_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.APVR_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.OTA_UNIT_ID = D.UNIT_ID AND A.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.OTA_UNIT_ID = E.UNIT_ID))";
  /**
   * Loaded from the "Res" bundle in this class's package; supplies the failure messages used by
   * withdraw and close.
   */
  private static final ResourceBundle bundle =
      ResourceBundle.getBundle(SysOtaApplyWaiter.class.getPackage().
                               getName() + ".Res");

  public SysOtaApplyWaiter() {
  }

  /**
   * Fills the caller's RecordSet (taken from recordSetHolder) with the caller's requests, ordered
   * by A.OTA_ID. The client-supplied condition is merged with a fixed owner and applicant filter,
   * so rows belonging to other users are never returned. No rollback is marked on failure because
   * nothing is written.
   */
  public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> errorHolder) {
    try {
      // The privilege check writes its own message into errorHolder; it is rethrown so the catch
      // below formats it the same way as any other failure.
      if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_OTA_APPLY", Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      RecordSet recordSet = (RecordSet) recordSetHolder.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Maps the column names a client condition may use to the SQL expressions behind them,
      // because the aliased columns cannot be filtered by alias.
      HashMap fieldMap = new HashMap();
      fieldMap.put("OWNER_ID", "A.OWNER_ID");
      fieldMap.put("DESCRIPTION", "A.DESCRIPTION");
      fieldMap.put("APVR_NUM", "B.PRSNL_NUM");
      fieldMap.put("APVR_NAME", "C.FULL_NAME");
      // Repeats the listSql expression so that a filter on OTA_UNIT_NUM compares against the same
      // "*" value the rows display.
      fieldMap.put("OTA_UNIT_NUM",
                   "$IIF$(A.OTA_UNIT_ID = " +
                   Global.GLOBAL_ID.toString() + ", '" +
                   "*" + "', D.UNIT_NUM)");
      fieldMap.put("OTA_UNIT_NAME", "E.UNIT_NAME");
      ProvideHelper.composeSql(ns, listSql,
                               "A.OWNER_ID = :OWNER_ID AND A.APLCT_ID = :APLCT_ID",
                               "", "", "A.OTA_ID", condition, fieldMap);

      // Parameters are bound after composeSql, which builds the statement that contains the
      // :OWNER_ID and :APLCT_ID placeholders.
      ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("OWNER_ID"));
      ns.setBigDecimal("APLCT_ID", (BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("USER_ID"));

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);
      ns.close();

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
    }

    return false;
  }

  /**
   * resolverDatas must be a DeltaRecordSet array holding the request at index 0 and its privilege
   * rows at index 1. The reconciled copies of both are returned through resolvedDatas.
   */
  public boolean apply(Object resolverDatas, VariantHolder<BigDecimal> otaIdHolder,
                       VariantHolder<Object> resolvedDatas, VariantHolder<String> errorHolder) {
    try {
      DeltaRecordSet sysOta = ( (DeltaRecordSet[]) resolverDatas)[0];
      DeltaRecordSet sysOtaPriv = ( (DeltaRecordSet[]) resolverDatas)[1];

      // Requires exactly one request record, and that record must be in state 1. Anything else
      // becomes an IllegalArgumentException, ends in rollback and returns false.
      if (sysOta.recordCount() != 1 ||
          sysOta.getState(0) != 1) {
        throw new IllegalArgumentException();
      }

      if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_OTA_APPLY", Global.UNKNOWN_ID, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      final BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID");
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID");
      final String userNumber = (String) WaiterFactory.getSession().
          getContext().getTopic("USER_NUMBER");
      final String userName = (String) WaiterFactory.getSession().getContext().
          getTopic("USER_NAME");
      // Takes a new id from the OTA_ID sequence for this owner. The holder is filled before the
      // inserts, so it can hold an id even when apply later returns false.
      otaIdHolder.value = (BigDecimal)
          ( (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).
          fetch("OTA_ID", ownerId, 1);
      final BigDecimal otaId = otaIdHolder.value;
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();
      // The server overwrites these fields whatever the client sent, so the id, applicant, owner,
      // time and status always come from the session and the server clock.
      sysOta.getNewRecord(0).getField("OTA_ID").setNumber(otaId);
      sysOta.getNewRecord(0).getField("APLCT_ID").setNumber(userId);
      sysOta.getNewRecord(0).getField("APLCT_NUM").setString(userNumber);
      sysOta.getNewRecord(0).getField("APLCT_NAME").setString(userName);
      sysOta.getNewRecord(0).getField("OWNER_ID").setNumber(ownerId);
      sysOta.getNewRecord(0).getField("APP_TIME").setTimestamp(now);
      sysOta.getNewRecord(0).getField("OTA_STATUS").setString("PG");

      ResolveHelper resolver = new ResolveHelper();
      resolver.db = TxUnit.getConnection();
      resolver.table = "SYS_OTA";
      // These columns are left out of the insert; OBJ_TYPE and OBJ_KEY are written later by close.
      resolver.omitFields = new String[] {
          "APV_TIME", "OBJ_TYPE", "OBJ_KEY"};
      resolver.save(sysOta);

      // Reuses the same resolver, so omitFields stays set for SYS_OTA_PRIV. foreignKeyValues gives
      // each privilege row the new OTA_ID.
      if (sysOtaPriv.recordCount() > 0) {
        resolver.table = "SYS_OTA_PRIV";
        HashMap foreignKeyValues = new HashMap();
        foreignKeyValues.put("OTA_ID", otaId);
        resolver.foreignKeyValues = foreignKeyValues;
        resolver.save(sysOtaPriv);
      }

      // Runs after both saves, so the copies returned through resolvedDatas carry the
      // server-assigned values.
      sysOta = new DeltaRecordSet();
      sysOtaPriv = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet( ( (DeltaRecordSet[]) resolverDatas)[
                                           0], sysOta);
      RecordSetHelper.saveToDeltaRecordSet( ( (DeltaRecordSet[]) resolverDatas)[
                                           1], sysOtaPriv);
      resolvedDatas.value = new DeltaRecordSet[] {
          sysOta, sysOtaPriv};

      // Reads the original array because sysOta now points to the fresh copy. A notification is
      // launched only when the client named an approver.
      if (! ( (DeltaRecordSet[]) resolverDatas)[0].getNewRecord(0).getField(
          "APVR_ID").isNull()) {
        final BigDecimal apvrId = ( (DeltaRecordSet[]) resolverDatas)[0].
            getNewRecord(0).getField("APVR_ID").getNumber();
        ( (Session) WaiterFactory.getSession()).launchClerk(new Runnable() {
          // Sends the SYS_OTA_APPLIED template to the approver, filled with the applicant's number
          // and name and keyed by the new request id. A send failure is caught here, so it cannot
          // change apply's result.
          public void run() {
            try {
              VariantHolder holder = new VariantHolder();
              SysMessageHome messageHome = (SysMessageHome)
                  WaiterFactory.getWaiter(SysMessageHome.class);
              if (! messageHome.send(
                  messageHome.buildFromTempletByUser("SYS_OTA_APPLIED", ownerId,
                  apvrId, new Object[] {
                  userNumber, userName}, otaIdHolder.value.toString()), null, holder)) {
                throw new Exception( (String) holder.value);
              }
            }
            catch (Exception e) {
            }
          }
        });
      }

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Deletes a request, but only while it is in PG and belongs to the calling user and owner.
   */
  public boolean withdraw(BigDecimal otaId, VariantHolder<String> errorHolder) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // The update changes no data. Its affected-row count confirms that the request exists for
      // this user and owner with status PG. Zero rows produces MSG_OTA_CAN_NOT_BE_WITHDRAWN,
      // formatted with otaId.
      ns.prepare(
          "UPDATE SYS_OTA SET OTA_STATUS = OTA_STATUS "
          + "WHERE OTA_ID = :OTA_ID AND APLCT_ID = :APLCT_ID "
          + "AND OWNER_ID = :OWNER_ID AND OTA_STATUS = :OTA_STATUS");
      ns.setBigDecimal("OTA_ID", otaId);
      ns.setBigDecimal("APLCT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("USER_ID"));
      ns.setBigDecimal("OWNER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      ns.setString("OTA_STATUS", "PG");
      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(bundle.getString(
            "MSG_OTA_CAN_NOT_BE_WITHDRAWN"), new Object[] {
                            otaId}));
      }

      // Once ownership is confirmed, both deletes match on OTA_ID alone: the privilege rows first,
      // then the header.
      ns.prepare("DELETE FROM SYS_OTA_PRIV WHERE OTA_ID = :OTA_ID");
      ns.setBigDecimal("OTA_ID", otaId);
      ns.executeUpdate();

      ns.prepare("DELETE FROM SYS_OTA WHERE OTA_ID = :OTA_ID");
      ns.setBigDecimal("OTA_ID", otaId);
      ns.executeUpdate();

      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Returns true only when every check passes: the request is the caller's, its EXPD_TIME is
   * strictly later than the server's now, its status is CK, its unit fits otaUnitId, privId is
   * listed for it, and the approver holds privId.
   */
  public boolean validate(BigDecimal otaId, String privId, BigDecimal otaUnitId,
                          VariantHolder<String> errorHolder) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();
      // One shared invalid-object message is used for every failed check, so the caller cannot
      // tell which condition failed.
      String description = MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_INVALID_OBJECT"), new Object[] {
                                                DataModel.getDefault().
                                                getCaption("SYS_OTA"), otaId});
      BigDecimal apvrId = null;
      BigDecimal ownerId = null;
      BigDecimal relOtaUnitId = null;

      ns.prepare(
          "SELECT APVR_ID, OWNER_ID, OTA_UNIT_ID FROM SYS_OTA WHERE OTA_ID = :OTA_ID "
          + "AND APLCT_ID = :APLCT_ID AND OWNER_ID = :OWNER_ID AND EXPD_TIME > :EXPD_TIME "
          + "AND OTA_STATUS = :OTA_STATUS");
      ns.setBigDecimal("OTA_ID", otaId);
      ns.setBigDecimal("APLCT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("USER_ID"));
      ns.setBigDecimal("OWNER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      ns.setTimestamp("EXPD_TIME", new Timestamp(now.getTime()));
      ns.setString("OTA_STATUS", "CK");
      ResultSet rs = ns.executeQuery();
      if (rs.next()) {
        apvrId = rs.getBigDecimal("APVR_ID");
        ownerId = rs.getBigDecimal("OWNER_ID");
        relOtaUnitId = rs.getBigDecimal("OTA_UNIT_ID");
      }
      else {
        rs.close();
        throw new Exception(description);
      }
      rs.close();

      // The unit check is skipped when otaUnitId is null or UNKNOWN_ID. Otherwise the stored unit
      // must be GLOBAL_ID or equal to otaUnitId; for example, stored GLOBAL_ID passes any unit,
      // stored 5 fails for 7, and a null stored unit always fails. compareTo treats 5 and 5.0 as
      // equal.
      if (otaUnitId != null && otaUnitId.compareTo(Global.UNKNOWN_ID) != 0) {
        if (relOtaUnitId == null ||
            ! (relOtaUnitId.compareTo(Global.GLOBAL_ID) == 0 ||
               relOtaUnitId.compareTo(otaUnitId) == 0)) {
          throw new Exception(description);
        }
      }

      // The requested privilege must be one of the rows saved with the request.
      ns.prepare(
          "SELECT 1 FROM SYS_OTA_PRIV WHERE OTA_ID = :OTA_ID AND PRIV_ID = :PRIV_ID");
      ns.setBigDecimal("OTA_ID", otaId);
      ns.setString("PRIV_ID", privId);
      rs = ns.executeQuery();
      if (!rs.next()) {
        rs.close();
        throw new Exception(description);
      }
      rs.close();

      // Passes the approver's id and the request's owner, so the privilege is checked against the
      // approver rather than the caller.
      if (! ( (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(new Object[] {
                   apvrId, ownerId}, privId, otaUnitId, errorHolder)) {
        throw new Exception(errorHolder.value);
      }

      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
    }

    return false;
  }

  /**
   * Changes the caller's unexpired CK request to CL and stores objType and objKey on it. If no row
   * matches, it fails with MSG_OTA_CAN_NOT_BE_CLOSED.
   */
  public boolean close(BigDecimal otaId, String objType, String objKey,
                       VariantHolder<String> errorHolder) {
    try {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();
      ns.prepare(
          "UPDATE SYS_OTA SET OTA_STATUS = :NEW_OTA_STATUS, OBJ_TYPE = :NEW_OBJ_TYPE, "
          + "OBJ_KEY = :NEW_OBJ_KEY WHERE OTA_ID = :OTA_ID "
          + "AND APLCT_ID = :APLCT_ID AND OWNER_ID = :OWNER_ID AND EXPD_TIME > :EXPD_TIME "
          + "AND OTA_STATUS = :OTA_STATUS");
      ns.setString("NEW_OTA_STATUS", "CL");
      ns.setString("NEW_OBJ_TYPE", objType);
      ns.setString("NEW_OBJ_KEY", objKey);
      ns.setBigDecimal("OTA_ID", otaId);
      ns.setBigDecimal("APLCT_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("USER_ID"));
      ns.setBigDecimal("OWNER_ID",
                       (BigDecimal) WaiterFactory.getSession().getContext().
                       getTopic("OWNER_ID"));
      // Uses the same strict expiry test as validate, but with a fresh now, so a request that
      // passed validate can still fail here if it expires in between.
      ns.setTimestamp("EXPD_TIME", new Timestamp(now.getTime()));
      ns.setString("OTA_STATUS", "CK");
      if (ns.executeUpdate() == 0) {
        throw new Exception(MessageFormat.format(bundle.getString(
            "MSG_OTA_CAN_NOT_BE_CLOSED"), new Object[] {
                            otaId}));
      }

      ns.close();
      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }
}
