package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageDispatcherHome;
import com.jalratro.workbench.message.homeintf.SysMessageReceiverHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

/** 用户信息接受类
 */
public class SysMessageReceiverWaiter
    implements SysMessageReceiverHome {
  private static final String MESSAGE_SELECT_SQL =
      "SELECT " +
      "  A1.UNIT_ID, A2.UNIT_NAME, A1.MSG_ID, A1.SNDR_ID, A3.PRSNL_CODE AS SNDR_CODE, A3.FULL_NAME AS SNDR_NAME, " +
      "  A1.MSG_SRC, A1.MSG_SCP, A1.TITLE, A1.CONTENT, A1.DETAIL, A1.MTP_ID, A4.MODULE, A4.METHOD, A1.PARM_STR, " +
      "  A1.SENT_TIME, $DATEVALUE$(A1.SENT_TIME) AS SENT_DATE, B1.READ_MARK " +
      "FROM (((SYS_MSG A1 " +
      "  INNER JOIN SYS_UNIT A2 ON (A1.UNIT_ID = A2.UNIT_ID)) " +
      "  INNER JOIN SYS_PRSNL A3 ON (A1.SNDR_ID = A3.PRSNL_ID)) " +
      "  INNER JOIN SYS_MSG_RCVR B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.MSG_ID = B1.MSG_ID)) " +
      "  LEFT OUTER JOIN SYS_MTP A4 ON (A1.MTP_ID = A4.MTP_ID)";
  private static final String ATTACHMENT_SELECT_SQL =
      "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT " +
      "FROM SYS_MSG A";
  private static final String ATTACHMENT_NAME_SELECT_SQL =
      "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME " +
      "FROM SYS_MSG A";

  public SysMessageReceiverWaiter() {
  }

  public boolean get(Object key, VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException {
    try {
      Object[] pk = (Object[])key;
      BigDecimal unitId = (BigDecimal)pk[0];
      BigDecimal msgId = (BigDecimal)pk[1];

      if (data != null) {
        if (data.value == null) {
          data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
        }
      }
      RecordSet messageSet = (data != null ? ((RecordSet[])data.value)[0] : null);
      RecordSet attachmentSet = (data != null && ((RecordSet[])data.value).length > 1 ? ((RecordSet[])data.value)[1] : null);

      String sSql = MESSAGE_SELECT_SQL +
          " WHERE A1.UNIT_ID = :UNIT_ID AND A1.MSG_ID = :MSG_ID AND A1.SENT = :SENT AND B1.RCVR_ID = :RCVR_ID";
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(sSql);
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("MSG_ID", msgId);
      ns.setString("SENT", "T");
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), messageSet);
      ns.close();
      boolean found = (messageSet.recordCount() > 0);

      if (found && attachmentSet != null) {
        ns.prepare(ATTACHMENT_SELECT_SQL +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID AND A.ATHM_TYPE <> :ATHM_TYPE");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setBigDecimal("MSG_ID", msgId);
        ns.setString("ATHM_TYPE", "FILE");
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), attachmentSet);

        // file attachments are appended without their content
        ns.prepare(ATTACHMENT_NAME_SELECT_SQL +
                   " WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID AND A.ATHM_TYPE = :ATHM_TYPE");
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setBigDecimal("MSG_ID", msgId);
        ns.setString("ATHM_TYPE", "FILE");
        RecordSetHelper.appendFromResultSet(ns.executeQuery(), attachmentSet);

        ns.close();
      }
      if (!found) {
        message.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_MSG"), (unitId + ":" + msgId));
      }
      return found;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> result,
                      VariantHolder<String> error) throws RemoteException {
    try {
      HashMap aliasMapping = new HashMap();
      aliasMapping.put("SNDR_CODE", "A3.PRSNL_CODE");
      aliasMapping.put("SNDR_NAME", "A3.FULL_NAME");
      aliasMapping.put("SENT_DATE", "$DATEVALUE$(A1.SENT_TIME)");

      RecordSet rs = (RecordSet)result.value;
      String sSelect = MESSAGE_SELECT_SQL;
      String sWhere = "A1.SENT = :SENT AND B1.RCVR_ID = :RCVR_ID AND B1.DELETED = :DELETED";

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(ns,
        sSelect, sWhere, "", "", "A1.SENT_TIME", criteria, aliasMapping);

      ns.setString("SENT", "T");
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("DELETED", "F");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  public boolean request(VariantHolder<String> error) throws RemoteException {
    try {
      RecordSet messages = new TransientRecordSet();
      TransientRecordSet attachments = new TransientRecordSet();
      String sSql = MESSAGE_SELECT_SQL +
          " WHERE A1.SENT = :SENT AND B1.RCVR_ID = :RCVR_ID AND B1.READ_MARK = :READ_MARK " +
          "ORDER BY A1.UNIT_ID, A1.MSG_ID";
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare(sSql);
      ns.setString("SENT", "T");
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("READ_MARK", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), messages);

      // the content of file attachments is not loaded
      ns.prepare("SELECT A1.UNIT_ID, A1.MSG_ID, A1.ATHM_TYPE, A1.ATHM_FILE_NAME, " +
          "$IIF$(A1.ATHM_TYPE = 'FILE', NULL, A1.ATTACHMENT) AS ATTACHMENT " +
          "FROM SYS_MSG A1 INNER JOIN SYS_MSG_RCVR B1 ON (A1.UNIT_ID = B1.UNIT_ID AND A1.MSG_ID = B1.MSG_ID)" +
          " WHERE A1.SENT = :SENT AND B1.RCVR_ID = :RCVR_ID AND B1.READ_MARK = :READ_MARK " +
          "ORDER BY A1.UNIT_ID, A1.MSG_ID");
      ns.setString("SENT", "T");
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("READ_MARK", "F");

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), attachments);

      ns.close();

      if (messages.recordCount() > 0) {
        VariantHolder holder = new VariantHolder();
        SysMessageDispatcherHome dispatcher = (SysMessageDispatcherHome)WaiterFactory.getWaiter(SysMessageDispatcherHome.class);
        dispatcher.dispatch((String)WaiterFactory.getSession().getContext().getTopic("USER_CODE"), (String)WaiterFactory.getSession().getContext().getTopic("DOMAIN_ID"), new RecordSet[] {messages, attachments}, false, holder, error);
      }
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      return false;
    }
  }

  public boolean read(Object keys, VariantHolder<String> error) throws RemoteException {
    try {
      ArrayList key = new ArrayList();
      if(keys instanceof Object[][]){
        for(int i = 0; i < ((Object[][])keys).length; i++){
          key.add(
            new BigDecimal[] {
            (BigDecimal)((Object[][])keys)[i][0],
            (BigDecimal)((Object[][])keys)[i][1]});
        }
      } else if(keys instanceof Object[]){
        key.add(
          new BigDecimal[] {
          (BigDecimal)((Object[])keys)[0],
          (BigDecimal)((Object[])keys)[1]});
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE SYS_MSG_RCVR SET READ_MARK = :READ_MARK" +
                 "\tWHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID AND RCVR_ID = :RCVR_ID");
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("READ_MARK", "T");

      NamedStatement nsDomain = new NamedStatement(TxUnit.getConnection());
      nsDomain.prepare(
          "SELECT IDP_RM FROM SYS_MSG A INNER JOIN SYS_MTP B ON (A.MTP_ID = B.MTP_ID) " +
          "WHERE A.UNIT_ID = :UNIT_ID AND A.MSG_ID = :MSG_ID");

      NamedStatement nsPublic = new NamedStatement(TxUnit.getConnection());
      nsPublic.prepare("UPDATE SYS_MSG_RCVR SET READ_MARK = :READ_MARK" +
                 "\tWHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID");
      nsPublic.setString("READ_MARK", "T");

      for(int i = 0; i < key.size(); i++){
        BigDecimal unitId = ((BigDecimal[])key.get(i))[0];
        BigDecimal msgId = ((BigDecimal[])key.get(i))[1];
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setBigDecimal("MSG_ID", msgId);
        int update = ns.executeUpdate();
        if(update == 1){
          nsDomain.setBigDecimal("UNIT_ID", unitId);
          nsDomain.setBigDecimal("MSG_ID", msgId);
          ResultSet rs = nsDomain.executeQuery();
          boolean isDomain = true;
          if(rs.next()){
            isDomain = BoolStr.getBoolean(rs.getString("IDP_RM"));
          }
          rs.close();
          // shared read mark: mark the message as read for all receivers
          if(!isDomain){
            nsPublic.setBigDecimal("UNIT_ID", unitId);
            nsPublic.setBigDecimal("MSG_ID", msgId);
            nsPublic.executeUpdate();
          }
        }
      }
      ns.close();
      nsDomain.close();
      nsPublic.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean unread(Object key, VariantHolder<String> error) throws RemoteException {
    try {
      Object[] pk = (Object[])key;
      BigDecimal unitId = (BigDecimal)pk[0];
      BigDecimal msgId = (BigDecimal)pk[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE SYS_MSG_RCVR SET READ_MARK = :READ_MARK" +
                 "\tWHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID AND RCVR_ID = :RCVR_ID");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("MSG_ID", msgId);
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("READ_MARK", "F");
      ns.executeUpdate();
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean remove(Object key, VariantHolder<String> error) throws RemoteException {
    try {
      Object[] pk = (Object[])key;
      BigDecimal unitId = (BigDecimal)pk[0];
      BigDecimal msgId = (BigDecimal)pk[1];

      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE SYS_MSG_RCVR SET DELETED = :DELETED" +
                 "\tWHERE UNIT_ID = :UNIT_ID AND MSG_ID = :MSG_ID AND RCVR_ID = :RCVR_ID");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("MSG_ID", msgId);
      ns.setBigDecimal("RCVR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setString("DELETED", "T");
      ns.executeUpdate();
      ns.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, error);
      TxUnit.setRollback();
      return false;
    }
  }
}
