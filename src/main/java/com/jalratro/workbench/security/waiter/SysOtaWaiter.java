package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysOtaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Server side of the one-time authorisation (OTA) log: reads single requests with their
 * privileges, lists the requests of the current owner and purges expired ones. The screens check
 * SYS_OTA_VIEW / SYS_OTA_APPROVE themselves; the rows are limited to the owner of the session.
 * A purge marks every pending or checked request whose EXPD_TIME has passed as expired (EP); the
 * rows stay in the log.
 */
public class SysOtaWaiter
    implements SysOtaHome {
  /**
   * One row per request with the applicant, approver and unit numbers and names of the owner.
   * OTA_UNIT_NUM shows "*" for the global unit, as in SysOtaApplyWaiter.
   */
  static final String headerSql = "SELECT A.OTA_ID, A.APLCT_ID, F.PRSNL_NUM AS APLCT_NUM, G.FULL_NAME AS APLCT_NAME, A.APVR_ID, B.PRSNL_NUM AS APVR_NUM, C.FULL_NAME AS APVR_NAME, A.OWNER_ID, A.OTA_TYPE, A.OTA_RSN, A.DESCRIPTION, A.OTA_UNIT_ID, $IIF$(A.OTA_UNIT_ID = "
      + Global.GLOBAL_ID.toString()
      + ", '"
      + "*"
      + "', D.UNIT_NUM) AS OTA_UNIT_NUM, E.UNIT_NAME AS OTA_UNIT_NAME, A.APP_TIME, A.APV_TIME, A.EXPD_TIME, A.OBJ_TYPE, A.OBJ_KEY, A.OTA_STATUS FROM ((((((SYS_OTA A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON (A.APVR_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.APVR_ID = C.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.OTA_UNIT_ID = D.UNIT_ID AND A.OWNER_ID = D.OWNER_ID)) LEFT OUTER JOIN SYS_UNIT E ON (A.OTA_UNIT_ID = E.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.APLCT_ID = F.PRSNL_ID AND A.OWNER_ID = F.OWNER_ID)) LEFT OUTER JOIN SYS_PRSNL G ON (A.APLCT_ID = G.PRSNL_ID))";
  private static final String privilegeSql =
      "SELECT A.PRIV_ID, B.DESCRIPTION FROM SYS_OTA_PRIV A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID) WHERE A.OTA_ID = :OTA_ID ORDER BY A.PRIV_ID";

  public SysOtaWaiter() {
  }

  /**
   * Maps the list fields to their SQL expressions, so conditions and sorting name the same values
   * that are shown.
   */
  static HashMap fieldMap() {
    HashMap fieldMap = new HashMap();
    String[] own = new String[] {
        "OTA_ID", "APLCT_ID", "APVR_ID", "OWNER_ID", "OTA_TYPE", "OTA_RSN",
        "DESCRIPTION", "OTA_UNIT_ID", "APP_TIME", "APV_TIME", "EXPD_TIME",
        "OBJ_TYPE", "OBJ_KEY", "OTA_STATUS"};
    for (int i = 0; i < own.length; i++) {
      fieldMap.put(own[i], "A." + own[i]);
    }
    fieldMap.put("APLCT_NUM", "F.PRSNL_NUM");
    fieldMap.put("APLCT_NAME", "G.FULL_NAME");
    fieldMap.put("APVR_NUM", "B.PRSNL_NUM");
    fieldMap.put("APVR_NAME", "C.FULL_NAME");
    fieldMap.put("OTA_UNIT_NUM",
                 "$IIF$(A.OTA_UNIT_ID = " +
                 Global.GLOBAL_ID.toString() + ", '" +
                 "*" + "', D.UNIT_NUM)");
    fieldMap.put("OTA_UNIT_NAME", "E.UNIT_NAME");
    return fieldMap;
  }

  /**
   * Loads the request otaId of the current owner into the first record set of the holder and its
   * privileges into the second (a null slot is skipped). With a null holder only the existence is
   * tested. An unknown request answers false with a message.
   */
  public boolean get(Object otaId, VariantHolder<Object> recordSetsHolder,
                     VariantHolder<String> errorHolder) {
    try {
      if (recordSetsHolder != null && recordSetsHolder.value == null) {
        recordSetsHolder.value = new RecordSet[] {
            new TransientRecordSet(), new TransientRecordSet()};
      }
      RecordSet[] recordSets = recordSetsHolder != null ?
          (RecordSet[]) recordSetsHolder.value : null;
      RecordSet header = recordSets != null ? recordSets[0] : null;
      if (header == null) {
        header = new TransientRecordSet();
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(headerSql +
                 " WHERE A.OTA_ID = :OTA_ID AND A.OWNER_ID = :OWNER_ID");
      ns.setBigDecimal("OTA_ID", (BigDecimal) otaId);
      ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("OWNER_ID"));
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), header);

      if (header.recordCount() == 0) {
        ns.close();
        errorHolder.value = MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_UNKNOWN_OBJECT"), new Object[] {
            DataModel.getDefault().getCaption("SYS_OTA"), otaId});
        return false;
      }

      if (recordSets != null && recordSets.length > 1 &&
          recordSets[1] != null) {
        ns.prepare(privilegeSql);
        ns.setBigDecimal("OTA_ID", (BigDecimal) otaId);
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSets[1]);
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
   * Lists every request of the current owner, ordered by OTA_ID.
   */
  public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> errorHolder) {
    try {
      RecordSet recordSet = (RecordSet) recordSetHolder.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(ns, headerSql, "A.OWNER_ID = :OWNER_ID", "", "",
                               "A.OTA_ID", condition, fieldMap());
      ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("OWNER_ID"));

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
   * Marks the pending (PG) and checked (CK) requests of all owners whose EXPD_TIME is not later
   * than now as expired (EP). data is not used (SysOtaPurgeTask passes null).
   */
  public boolean purge(Object data, VariantHolder<String> errorHolder) {
    try {
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE SYS_OTA SET OTA_STATUS = :NEW_OTA_STATUS "
          + "WHERE OTA_STATUS IN (:PENDING, :CHECKED) AND EXPD_TIME <= :EXPD_TIME");
      ns.setString("NEW_OTA_STATUS", "EP");
      ns.setString("PENDING", "PG");
      ns.setString("CHECKED", "CK");
      ns.setTimestamp("EXPD_TIME", new Timestamp(now.getTime()));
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
}
