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
import com.jalratro.econnect.util.DateUtilities;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysOtaApproveHome;
import com.jalratro.workbench.security.homeintf.SysOtaHome;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Server side of approving one-time authorisation (OTA) requests. The approver and owner always
 * come from the session, so a caller can only list, approve or refuse the requests that name it
 * as approver. Approve moves PG or RF to CK and starts the validity period (parameter
 * OTA_VALID_PERIOD, e.g. "8H" or "1D"; one day when it is blank or unreadable); refuse moves PG
 * or CK to RF. The screens check SYS_OTA_APPROVE themselves.
 */
public class SysOtaApproveWaiter
    implements SysOtaApproveHome {
  private static final String DEFAULT_VALID_PERIOD = "1D";

  public SysOtaApproveWaiter() {
  }

  /**
   * Lists the requests of the current owner that name the current user as approver, ordered by
   * OTA_ID.
   */
  public boolean list(Object condition, VariantHolder<Object> recordSetHolder,
                      VariantHolder<String> errorHolder) {
    try {
      RecordSet recordSet = (RecordSet) recordSetHolder.value;

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(ns, SysOtaWaiter.headerSql,
                               "A.OWNER_ID = :OWNER_ID AND A.APVR_ID = :APVR_ID",
                               "", "", "A.OTA_ID", condition,
                               SysOtaWaiter.fieldMap());
      ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().
                       getContext().getTopic("OWNER_ID"));
      ns.setBigDecimal("APVR_ID", (BigDecimal) WaiterFactory.getSession().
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
   * Approves a PG or RF request: status CK, APV_TIME now, EXPD_TIME now plus the validity
   * period. The updated request goes into the first record set of the holder.
   */
  public boolean approve(BigDecimal otaId, VariantHolder<Object> recordSetsHolder,
                         VariantHolder<String> errorHolder) {
    try {
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();
      String period = ( (SysParameterHome)
                       WaiterFactory.getWaiter(SysParameterHome.class)).
          getValue("OTA_VALID_PERIOD");
      Date expiry = DateUtilities.getNextTime(period, now);
      if (expiry == null) {
        expiry = DateUtilities.getNextTime(DEFAULT_VALID_PERIOD, now);
      }

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE SYS_OTA SET OTA_STATUS = :NEW_OTA_STATUS, APV_TIME = :APV_TIME, "
          + "EXPD_TIME = :EXPD_TIME WHERE OTA_ID = :OTA_ID AND APVR_ID = :APVR_ID "
          + "AND OWNER_ID = :OWNER_ID AND OTA_STATUS IN (:PENDING, :REFUSED)");
      ns.setString("NEW_OTA_STATUS", "CK");
      ns.setTimestamp("APV_TIME", new Timestamp(now.getTime()));
      ns.setTimestamp("EXPD_TIME", new Timestamp(expiry.getTime()));
      ns.setString("PENDING", "PG");
      ns.setString("REFUSED", "RF");
      decide(ns, otaId);
      ns.close();

      reload(otaId, recordSetsHolder, errorHolder);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Refuses a PG or CK request: status RF, APV_TIME now. The updated request goes into the first
   * record set of the holder.
   */
  public boolean refuse(BigDecimal otaId, VariantHolder<Object> recordSetsHolder,
                        VariantHolder<String> errorHolder) {
    try {
      Date now = ( (SysInformationHome)
                  WaiterFactory.getWaiter(SysInformationHome.class)).
          now();

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(
          "UPDATE SYS_OTA SET OTA_STATUS = :NEW_OTA_STATUS, APV_TIME = :APV_TIME "
          + "WHERE OTA_ID = :OTA_ID AND APVR_ID = :APVR_ID "
          + "AND OWNER_ID = :OWNER_ID AND OTA_STATUS IN (:PENDING, :CHECKED)");
      ns.setString("NEW_OTA_STATUS", "RF");
      ns.setTimestamp("APV_TIME", new Timestamp(now.getTime()));
      ns.setString("PENDING", "PG");
      ns.setString("CHECKED", "CK");
      decide(ns, otaId);
      ns.close();

      reload(otaId, recordSetsHolder, errorHolder);

      return true;
    }
    catch (Exception e) {
      ExceptionFormat.format(e, errorHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Runs the prepared status update for the session's approver and owner. An update count of 0
   * covers every refusal: unknown request, another approver or owner, or a status the decision
   * does not start from.
   */
  private void decide(NamedStatement ns, BigDecimal otaId) throws Exception {
    ns.setBigDecimal("OTA_ID", otaId);
    ns.setBigDecimal("APVR_ID", (BigDecimal) WaiterFactory.getSession().
                     getContext().getTopic("USER_ID"));
    ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().
                     getContext().getTopic("OWNER_ID"));
    if (ns.executeUpdate() == 0) {
      throw new Exception(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_INVALID_OBJECT"), new Object[] {
          DataModel.getDefault().getCaption("SYS_OTA"), otaId}));
    }
  }

  /**
   * Reads the request back through SysOtaHome into the first record set of the holder; the
   * privileges are not read.
   */
  private void reload(BigDecimal otaId, VariantHolder<Object> recordSetsHolder,
                      VariantHolder<String> errorHolder) throws Exception {
    if (recordSetsHolder == null) {
      return;
    }
    if (recordSetsHolder.value == null) {
      recordSetsHolder.value = new RecordSet[] {
          new TransientRecordSet(), null};
    }
    RecordSet[] recordSets = (RecordSet[]) recordSetsHolder.value;
    if (recordSets[0] == null) {
      recordSets[0] = new TransientRecordSet();
    }

    VariantHolder<Object> holder = new VariantHolder<Object>();
    holder.value = new RecordSet[] {
        recordSets[0], null};
    if (! ( (SysOtaHome) WaiterFactory.getWaiter(SysOtaHome.class)).get(
        otaId, holder, errorHolder)) {
      throw new Exception(errorHolder.value);
    }
  }
}
