/*
 * Manages the current user's message-type subscriptions: list reads the user's subscription rows
 * with their message type and last-sending unit details, and flush writes a batch of added,
 * changed or deleted rows back to SYS_MSG_SUBS. Both methods take the user and owner from the
 * session context topics USER_ID and OWNER_ID, so each call only reads and writes that user's
 * rows. Both check permissions through the SysUserPaHome waiter before using the database. On
 * failure they format the exception into error and return false instead of throwing.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageSubscribeHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

/**最终信息订阅类
 */
public class SysMessageSubscribeWaiter
    implements SysMessageSubscribeHome {
  /**
   * Left outer joins keep a subscription row even when its message type or unit has no match,
   * leaving those columns null; the D join matches both unit and owner, so the unit number shown
   * belongs to the current owner.
   */
  private static final String SUBSCRIBE_SELECT_SQL =
      "SELECT A.MTP_ID, B.TITLE,B.MSG_SCP, B.MSG_FMT, A.LSND_UNIT_ID, D.UNIT_NUM AS LSND_UNIT_NUM, C.UNIT_NAME AS LSND_UNIT_NAME, A.EXPD_DATE " +
      "FROM ((SYS_MSG_SUBS A LEFT OUTER JOIN SYS_MTP B ON (A.MTP_ID = B.MTP_ID)) " +
      "  LEFT OUTER JOIN SYS_UNIT C ON (A.LSND_UNIT_ID = C.UNIT_ID)) " +
      "  LEFT OUTER JOIN SYS_UNIT_OWNER D ON (A.LSND_UNIT_ID = D.UNIT_ID AND A.OWNER_ID = D.OWNER_ID)";

  public boolean list(Object criteria, VariantHolder<Object> result,
                      VariantHolder<String> error) throws RemoteException {
    try {
      // 判断权限 SYS_MESSAGE_SUBSCRIBE_VIEW
      SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.
          getWaiter(SysUserPaHome.class);
      // A failed check has already filled error.value, which becomes the exception message and is
      // formatted back into error by the catch block.
      if (!paWaiter.validate(null, "SYS_MESSAGE_SUBSCRIBE_VIEW",
                             Global.UNKNOWN_ID, error)) {
        throw new Exception(error.value);
      }

      BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("OWNER_ID");
      BigDecimal userId = (BigDecimal) WaiterFactory.getSession().
          getContext().getTopic("USER_ID");
      // The caller must pass a RecordSet in result; rows are loaded into that object, not into a
      // new one.
      RecordSet rs = (RecordSet) result.value;
      Connection conn = TxUnit.getConnection();

      NamedStatement ns = new NamedStatement(conn);
      // Maps the column names a client may use in criteria onto qualified columns of the joined
      // query, so filters refer to the right table; MSG_FMT has no entry.
      HashMap aliasMapping = new HashMap();

      aliasMapping.put("MTP_ID", "A.MTP_ID");
      aliasMapping.put("TITLE", "B.TITLE");
      aliasMapping.put("MSG_SCP", "B.MSG_SCP");
      aliasMapping.put("LSND_UNIT_ID", "A.LSND_UNIT_ID");
      aliasMapping.put("LSND_UNIT_NUM", "D.UNIT_NUM");
      aliasMapping.put("LSND_UNIT_NAME", "C.UNIT_NAME");
      aliasMapping.put("EXPD_DATE", "A.EXPD_DATE");
      // The fixed filter limits rows to the session user and owner, criteria adds further
      // conditions, and rows are ordered by A.MTP_ID.
      ProvideHelper.composeSql(ns,
                               SUBSCRIBE_SELECT_SQL,
                               "A.SUBR_ID = :SUBR_ID AND A.OWNER_ID = :OWNER_ID",
                               "", "", "A.MTP_ID", criteria,
                               aliasMapping);
      ns.setBigDecimal("SUBR_ID", userId);
      ns.setBigDecimal("OWNER_ID", ownerId);
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  public boolean flush(Object delta, VariantHolder<Object> result, VariantHolder<String> error) throws
      RemoteException {
    try {
      DeltaRecordSet drs = (DeltaRecordSet) delta;

      SysUserPaHome paWaiter = (SysUserPaHome)WaiterFactory.
          getWaiter(SysUserPaHome.class);
      boolean checkAdd = false;
      boolean checkUpdate = false;
      boolean checkDelete = false;

      // Each permission is checked at most once per call, on the first record in that state, so
      // ten added rows cause a single ADD check; records in states other than 1 and 3 get no check
      // here.
      for (int i = 0; i < drs.recordCount(); i++) {
        // state 1: added record
        if (drs.getState(i) == 1) {
          //判断权限 SYS_MESSAGE_SUBSCRIBE_ADD
          if(!checkAdd){
            if (!paWaiter.validate(null, "SYS_MESSAGE_SUBSCRIBE_ADD",
                                   Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }
            checkAdd = true;
          }
        // state 3: deleted record
        } else if(drs.getState(i) == 3){
          //判断权限 SYS_MESSAGE_SUBSCRIBE_DELETE
          if(!checkDelete){
            if (!paWaiter.validate(null, "SYS_MESSAGE_SUBSCRIBE_DELETE",
                                   Global.UNKNOWN_ID, error)) {
              throw new Exception(error.value);
            }
            checkDelete = true;
          }
        }
        if(checkAdd && checkUpdate && checkDelete){
          break;
        }
      }


      ResolveHelper rh = new ResolveHelper();
      rh.db = TxUnit.getConnection();
      rh.table = "SYS_MSG_SUBS";
      rh.option = 1;
      HashMap foreignKeyValues = new HashMap();
      // SUBR_ID and OWNER_ID come from the session, not from the client's records, so saved rows
      // are bound to the current user and owner.
      foreignKeyValues.put("SUBR_ID", WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      foreignKeyValues.put("OWNER_ID", WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      rh.foreignKeyValues = foreignKeyValues;
      // subscriptions without a sending unit apply globally
      for(int i = 0; i < drs.recordCount(); i++) {
          // A null sending unit is set to Global.GLOBAL_ID in the new record before saving, so a
          // stored row always carries a unit id.
          if(drs.getNewRecord(i).getField("LSND_UNIT_ID").isNull()) {
            drs.getNewRecord(i).getField("LSND_UNIT_ID").setNumber(Global.GLOBAL_ID);
          }
      }
      rh.save(drs);
      if (result != null) {
        result.value = null;
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
    }
    // Reached only after an exception was caught; it marks the transaction for rollback so a
    // partial save is not committed.
    TxUnit.setRollback();
    return false;
  }

}
