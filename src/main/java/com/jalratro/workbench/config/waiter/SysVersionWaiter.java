/*
 * Serves the SYS_VERSION master table and its SYS_VERSION_DTL detail rows. It reads empty
 * structures, single versions and filtered lists, saves master and detail deltas, deletes
 * versions, and works out what a client needs to move from one version to another. Every query and
 * write uses the connection from TxUnit, and write methods call TxUnit.setRollback on failure so
 * the surrounding transaction is undone. Master and detail data travel together as a two-element
 * array, with the master at index 0 and the detail at index 1. Add, modify and remove first ask
 * the SysUserPaHome waiter to validate the matching SYS_VERSION_* right, and they stop with its
 * message if it is refused.
 */
package com.jalratro.workbench.config.waiter;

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
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysVersionHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysVersionWaiter implements SysVersionHome
{
  /**
   * Base queries without a WHERE clause; each caller appends its own condition or lets
   * ProvideHelper.composeSql add one.
   */
  private static final String masterSql = "SELECT VER_NUM, UPG_REQD, PUBL_TIME, REMARKS FROM SYS_VERSION";
  private static final String detailSql = "SELECT VER_NUM,SOFT_DIR, FILE_NAME, SVR_DIR FROM SYS_VERSION_DTL";

  /**
   * Fills two record sets with only the columns of the master and detail queries, creating them
   * when the holder is empty; on any exception it returns false with the formatted error in
   * message.
   */
  public boolean getStructure(VariantHolder<Object> value,
                              VariantHolder<String> message)
  {
    try {
      if (value.value == null) {
        value.value = new RecordSet[] {new TransientRecordSet(), new TransientRecordSet() };
      }
      RecordSet recordSetM = ( (RecordSet[]) value.value)[0];
      RecordSet recordSetD = ( (RecordSet[]) value.value)[1];
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      // The condition VER_NUM <> VER_NUM is never true, so the query returns no rows and only the
      // column layout is loaded.
      stmt.prepare(masterSql.concat(" WHERE VER_NUM <> VER_NUM"));
      ResultSet rsM = stmt.executeQuery();
      if (recordSetM !=null)
                RecordSetHelper.loadFromResultSet(rsM, recordSetM);
      // A caller-supplied array may hold a null detail set, in which case the detail query is
      // skipped.
      if (recordSetD !=null)
      {
        stmt.prepare(detailSql.concat(" WHERE VER_NUM <> VER_NUM"));
        ResultSet rsD = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rsD, recordSetD);
        }
      stmt.close();
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * Loads one version by its key, which must be a String, into the master set and, when the master
   * is found, loads its detail rows into the detail set.
   */
  public boolean get(Object objId, VariantHolder<Object> value, VariantHolder<String> message) throws
      RemoteException
  {
    try {
     String VER_NUM = (String) objId;
     boolean OK = false;
     // With a null holder nothing is loaded, and existence is judged only by whether a first
     // result row exists.
     if (value != null && value.value == null) {
        value.value =
            new RecordSet[] {new TransientRecordSet(), new TransientRecordSet()};
      }
      RecordSet recordSetM = value != null
                             ? ( (RecordSet[]) value.value)[0] : null;
      RecordSet recordSetD = value != null
                             ? ( (RecordSet[]) value.value)[1] : null;

      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      stmt.prepare(masterSql.concat(" WHERE VER_NUM = :VER_NUM"));
      stmt.setString("VER_NUM", VER_NUM);
      ResultSet rsM = stmt.executeQuery();
      if (recordSetM !=null){
        RecordSetHelper.loadFromResultSet(rsM, recordSetM);
        OK = (recordSetM.recordCount()>0);
      }
      else{
        OK = rsM.next() ;
      }
      // Detail
      if (OK && recordSetD !=null)
      {
        // Detail rows are read only once the master row was found, so an unknown key leaves the
        // detail set untouched.
        stmt.prepare(detailSql.concat(" WHERE VER_NUM = :VER_NUM"));
        stmt.setString("VER_NUM", VER_NUM);
        ResultSet rsD = stmt.executeQuery();
        RecordSetHelper.loadFromResultSet(rsD, recordSetD);
       }
      stmt.close();
      // An unknown key yields false and a localized not-found message built from the table caption
      // and the key; exceptions surface as RemoteException instead of a false return.
      if (!OK) {
        message.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_VERSION"),
            VER_NUM);
      }
      return OK;
    }
    catch (Exception ex) {
      throw new RemoteException(ExceptionFormat.format(ex));
    }
  }

  /**
   * value.value must already hold a RecordSet; composeSql adds the filter built from selectionKey
   * on VER_NUM to the master query.
   */
  public boolean list(Object selectionKey, VariantHolder<Object> value, VariantHolder<String> message) {
    try {
      RecordSet recordSet = (RecordSet) value.value;
      NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
      ProvideHelper.composeSql(stmt,
                         masterSql,
                         "", "", "",
                         "VER_NUM",
                         selectionKey,
                         null);
      ResultSet rs = stmt.executeQuery();
      RecordSetHelper.loadFromResultSet(rs, recordSet);
      stmt.close();
      return true;
      }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      return false;
    }
  }

  /**
   * objId becomes the result key; data must be a two-element DeltaRecordSet array with the master
   * first.
   */
  public boolean add(Object objId,
                     Object data,
                     VariantHolder<Object> rsltId,
                     VariantHolder<Object> dataRslt,
                     VariantHolder<String> message)
  {
    try {
      // Validate add
      SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
          if (!sysUserPaHome.validate(null, "SYS_VERSION_ADD",
                    Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
     rsltId.value = objId;

      ResolveHelper helper  = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_VERSION";
      helper.childTables = new String[] {"SYS_VERSION_DTL"};
      helper.option=1;
      DeltaRecordSet DSM = ( (DeltaRecordSet[]) data)[0];
      DeltaRecordSet DSD = ( (DeltaRecordSet[]) data)[1];
      // The key map gives every saved row VER_NUM equal to the new key, which ties the detail rows
      // to their master.
      HashMap OM =  new HashMap();
      OM.put("VER_NUM", rsltId.value);
      helper.foreignKeyValues = OM;
      // One helper is reused: after the master save it is retargeted to the detail table and its
      // child list is cleared, so the master row is written before its details.
      helper.save(DSM);
      helper.table = "SYS_VERSION_DTL";
      helper.childTables = null;
      helper.save(DSD);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      // Marks the transaction for rollback, so a master save already made is undone if the detail
      // save fails.
      TxUnit.setRollback();
      return false;
    }
  }
  public boolean modify(Object objId,
                        Object data,
                        VariantHolder<Object> rsltId,
                        VariantHolder<Object> dataRslt,
                        VariantHolder<String> message)
  {
    // Without an explicit new key, the key stays objId; a different rsltId renames the record.
    if (rsltId.value == null)
            rsltId.value = objId;

    try {
        // Validate modify
        SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
        if (!sysUserPaHome.validate(null, "SYS_VERSION_MODIFY",
                                    Global.UNKNOWN_ID, message)) {
          throw new Exception(message.value);
        }
      ResolveHelper helper  = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_VERSION";
      helper.childTables = new String[] {"SYS_VERSION_DTL"};
      helper.option=1;
      // The key change runs before the deltas are saved, so saved rows already use the new key.
      // For example, objId "1.0" with rsltId "1.1" renames the record and then saves under "1.1".
      if (!objId.equals(rsltId.value))
              helper.changeKey(objId, rsltId.value);
      DeltaRecordSet DSM = ( (DeltaRecordSet[]) data)[0];
      DeltaRecordSet DSD = ( (DeltaRecordSet[]) data)[1];
      HashMap OM =  new HashMap();
      OM.put("VER_NUM", rsltId.value);
      helper.foreignKeyValues = OM;
      helper.save(DSM);
      helper.table = "SYS_VERSION_DTL";
      helper.childTables = null;
      helper.save(DSD);
      return true;
    }
    catch (Exception ex) {
      ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
      return false;
    }
  }
  /**
   * Deletes the version and its detail rows by key once the delete right is granted, then records
   * the deletion in the audit log.
   */
  public boolean remove(Object objId,
                        VariantHolder<String> message)
  {
    try {
      // Validate delete
     SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
          if (!sysUserPaHome.validate(null, "SYS_VERSION_DELETE",
                    Global.UNKNOWN_ID, message)) {
            throw new Exception(message.value);
          }
          ResolveHelper helper = new ResolveHelper();
         helper.db = TxUnit.getConnection();
         helper.table = "SYS_VERSION";
         helper.childTables = new String[] { "SYS_VERSION_DTL" };
         helper.removeByKey(objId);

      //更新审计列表
      Object[] acclist = new Object[] {objId};
      // The audit runs only after removeByKey returned; any exception skips it and triggers the
      // rollback instead.
      SysAuditHome global_sysaudithome =    (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
     global_sysaudithome.audit(null, "SYS_VERSION_DELETE", acclist);

 return true;
    }
    catch (Exception ex) {
     ExceptionFormat.format(ex, message);
      TxUnit.setRollback();
     return false;
    }
    }

/**
 * Compares a current version c_VER_NUM with a target ID over the range above c_VER_NUM up to and
 * including ID. It returns a map in rsltId and, when dataRslt is given, the files to fetch.
 */
public boolean checkVersion(String c_VER_NUM, String ID, VariantHolder<Object> rsltId, VariantHolder<Object> dataRslt, VariantHolder<String> message) throws RemoteException{
  try {
    HashMap ret = new HashMap();
    boolean upgradeRequired = false;
    SysParameterHome sp=(SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
    NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
    // Any version in the range flagged UPG_REQD = 'T' makes the upgrade required. For example, a
    // range above 1.0 up to 1.2 holding 1.1 with T and 1.2 with F gives CNT 1, so the result is
    // true.
    String sqlTXT ="SELECT COUNT(*) AS CNT FROM SYS_VERSION WHERE VER_NUM > :VER_NUM_1 AND VER_NUM <= :VER_NUM_2 AND UPG_REQD = :UPG_REQD";
    stmt.prepare(sqlTXT);
    stmt.setString("VER_NUM_1", c_VER_NUM);
    stmt.setString("VER_NUM_2", ID);
    stmt.setString("UPG_REQD","T");
    ResultSet rss = stmt.executeQuery();
    if (rss.next()) {
        java.math.BigDecimal CNT = rss.getBigDecimal("CNT");
        upgradeRequired = (CNT.intValue() > 0 );
      }
      rss.close();
      // Builds an HTML fragment of each version's remarks in ascending version order, one version
      // per <br>-separated line, each led by the version number and the model's prompt symbol.
      StringBuffer Remarks1 = new StringBuffer ("<html>");
     sqlTXT = "SELECT VER_NUM, REMARKS FROM SYS_VERSION WHERE VER_NUM > :VER_NUM_1 AND VER_NUM <= :VER_NUM_2 ORDER BY VER_NUM";
      stmt.prepare(sqlTXT);
      stmt.setString("VER_NUM_1", c_VER_NUM);
      stmt.setString("VER_NUM_2", ID);
      rss = stmt.executeQuery();
      boolean firstTime = true;
      while(rss.next()){
        if (! firstTime )
          Remarks1.append("<br>");
        firstTime = false;
        Remarks1.append(rss.getString("VER_NUM") +DataModel.getDefault().promptSymbol);
        String s_Tmp = rss.getString("REMARKS");

  // The two-character sequence \n\r is replaced first so it becomes a single <br>; the later
  // single-character passes turn any remaining line break into its own <br>. Null or empty remarks
  // add only the version label.
  if (s_Tmp != null && s_Tmp.length() >0)
Remarks1.append(s_Tmp.replaceAll("\n\r", "<br>").replaceAll("\n", "<br>").replaceAll("\r", "<br>"));
      }
      Remarks1.append("</html>");
      rss.close();
         // Upgrade-server connection settings come from system parameters, and the stored password
         // goes through Encrypter.decrypt before it is put in the map.
         String Server = sp.getValue("PRODUCT_UPGRADE_SERVER");
         String User = sp.getValue("PRODUCT_UPGRADE_USER_ID");
         String Password = Encrypter.decrypt(sp.getValue("PRODUCT_UPGRADE_USER_PASSWORD"));
         String Path = sp.getValue("PRODUCT_UPGRADE_PATH");
 ret.put("server", Server);
 ret.put("user", User);
 ret.put("password",Password);
 ret.put("path", Path);
 ret.put("upgradeRequired", Boolean.valueOf(upgradeRequired));
 ret.put("remarks", Remarks1.toString());
 rsltId.value = ret;
      if (dataRslt !=null){

    // Grouping by software directory, file name and server directory lists each file once, tagged
    // with the highest version in range that contains it. For example, a file present in 1.1 and
    // 1.2 appears once, as 1.2.
    sqlTXT ="SELECT SOFT_DIR, FILE_NAME, SVR_DIR, VER_NUM_X AS VER_NUM FROM ( "
          +  "SELECT SOFT_DIR, FILE_NAME, SVR_DIR, MAX(VER_NUM) AS VER_NUM_X FROM SYS_VERSION_DTL WHERE VER_NUM > :VER_NUM_1 AND VER_NUM <= :VER_NUM_2"
          +  " GROUP BY SOFT_DIR, FILE_NAME, SVR_DIR"
          +  " ) A";
        stmt.prepare(sqlTXT);
        stmt.setString("VER_NUM_1", c_VER_NUM);
        stmt.setString("VER_NUM_2", ID);
        dataRslt.value = new TransientRecordSet();
        RecordSetHelper.loadFromResultSet(stmt.executeQuery(), (RecordSet)dataRslt.value);
     }
      stmt.close();
      return true;

     }
     catch (Exception ex) {
        // Errors are reported in message with a false return rather than thrown, although the
        // method declares RemoteException.
        ExceptionFormat.format(ex, message);
       return false;
     }
  }
}
