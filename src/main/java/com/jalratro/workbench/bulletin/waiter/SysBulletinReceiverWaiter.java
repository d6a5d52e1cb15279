package com.jalratro.workbench.bulletin.waiter;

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
import com.jalratro.workbench.bulletin.homeintf.SysBulletinReceiverHome;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

/**
 * Every query and update here filters SYS_BLTN_RCVR by RCV_UNIT_ID from the session topic
 * OWNER_ID, so a unit only reads or changes its own receiver rows.
 */
public class SysBulletinReceiverWaiter
  implements SysBulletinReceiverHome
{
  /**
   * LEFT OUTER joins keep a bulletin whose publisher or operator has no personnel row; those name
   * and number columns then come back null.
   */
  private static final String BULLETIN_RECEIVER_QUERY = "SELECT B.UNIT_ID, B.BLTN_ID, B.READ_MARK, A.PBLR_ID, D.PRSNL_CODE AS PBLR_CODE, D.FULL_NAME AS PBLR_NAME, A.PUBL_TIME, A.TITLE, A.CONTENT, A.DETAIL, A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT, B.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, B.OP_TIME FROM ((((SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.PBLR_ID = D.PRSNL_ID))  LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (B.UNIT_ID = I.OWNER_ID AND B.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))";
  private static final String ATTACHMENT_QUERY = "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID)";
  private static final String ATTACHMENT_INFO_QUERY = "SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID)";
  
  /**
   * Returns true when a published, not deleted receiver row exists. data.value, if given, is
   * RecordSet[]: slot 0 gets the bulletin row, slot 1 the attachment rows.
   */
  public boolean get(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException
  {
    try
    {
      BigDecimal unitId = (BigDecimal)((Object[])criteria)[0];
      BigDecimal bltnId = (BigDecimal)((Object[])criteria)[1];
      // A null data only checks existence; a null data.value gets two fresh record sets.
      if ((data != null) && (data.value == null)) {
        data.value = new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() };
      }
      RecordSet rs = data != null ? ((RecordSet[])data.value)[0] : null;
      // A one-element array skips attachment loading entirely.
      RecordSet rs1 = (data != null) && (((RecordSet[])data.value).length > 1) ? ((RecordSet[])data.value)[1] : null;
      
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      
      ns.prepare("SELECT B.UNIT_ID, B.BLTN_ID, B.READ_MARK, A.PBLR_ID, D.PRSNL_CODE AS PBLR_CODE, D.FULL_NAME AS PBLR_NAME, A.PUBL_TIME, A.TITLE, A.CONTENT, A.DETAIL, A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT, B.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, B.OP_TIME FROM ((((SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.PBLR_ID = D.PRSNL_ID))  LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (B.UNIT_ID = I.OWNER_ID AND B.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID)) WHERE A.PUBLISHED = :PUBLISHED AND B.RCV_UNIT_ID = :RCV_UNIT_ID AND B.DELETED = :DELETED AND A.UNIT_ID = :UNIT_ID AND A.BLTN_ID = :BLTN_ID");
      
      ns.setBigDecimal("RCV_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      ns.setString("DELETED", "F");
      ns.setString("PUBLISHED", "T");
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.setBigDecimal("BLTN_ID", bltnId);
      
      ResultSet resultSet = ns.executeQuery();
      
      boolean found = false;
      if (rs != null)
      {
        RecordSetHelper.loadFromResultSet(resultSet, rs);
        found = rs.recordCount() > 0;
      }
      else
      {
        found = resultSet.next();
      }
      // Attachments are loaded only for a found bulletin, since the queries below do not re-check
      // PUBLISHED or DELETED.
      if ((found) && (rs1 != null))
      {
        SysParameterHome parameter = (SysParameterHome)WaiterFactory.getWaiter(SysParameterHome.class);
        String blobSavingMode = parameter.getValue("BLOB_SAVING_MODE");
        String blobFilePath = parameter.getValue("BLOB_FILE_PATH");
        
        // WHERE 1=2 returns no rows and only gives rs1 its ATHM_TYPE, ATHM_FILE_NAME and
        // ATTACHMENT columns before the appends.
        ns.prepare("SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID) WHERE 1=2");
        
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs1);
        // With BLOB_SAVING_MODE FL or DF a null ATTACHMENT column is filled from a file under
        // BLOB_FILE_PATH; any other or missing mode uses the column as stored.
        if ((blobSavingMode != null) && ((blobSavingMode.equals("FL")) || (blobSavingMode.equals("DF"))))
        {
          // Non-FILE attachments are appended first, so rs1 holds them before the FILE rows added
          // at the end.
          ns.prepare("SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.BLTN_ID = :BLTN_ID AND A.ATHM_TYPE <> :ATHM_TYPE");
          
          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setBigDecimal("BLTN_ID", bltnId);
          ns.setString("ATHM_TYPE", "FILE");
          
          RecordSetHelper.appendFromResultSet(ns.executeQuery(), rs1);
          if (rs1.recordCount() > 0)
          {
            // Only record 0 is filled from disk, and only when its column is null.
            if (rs1.getRecord(0).getField("ATTACHMENT").isNull())
            {
              // Unit 1, bulletin 25 gives "SYS_BLTN.ATTACHMENT.1.25.file".
              String fileName = "SYS_BLTN.ATTACHMENT." + unitId.toString() + "." + bltnId.toString() + "." + "file";
              // "/data/blob" becomes "/data/blob/" on Unix; an empty path is left as is, so the
              // file name is taken relative to the working directory.
              if ((blobFilePath != null) && (blobFilePath.length() > 0) && (blobFilePath.charAt(blobFilePath.length() - 1) != File.separatorChar)) {
                blobFilePath = blobFilePath + File.separator;
              }
              InputStream in = null;
              ByteArrayOutputStream out = null;
              File blobFile = new File(blobFilePath + fileName);
              // A missing file leaves ATTACHMENT null without an error.
              if ((blobFile != null) && (blobFile.exists()))
              {
                in = new FileInputStream(blobFile);out = new ByteArrayOutputStream(1024);
                byte[] buf = new byte[1024];int i = 0;
                while ((i = in.read(buf)) != -1) {
                  out.write(buf, 0, i);
                }
                rs1.getRecord(0).getField("ATTACHMENT").setBinary(out.toByteArray());
                in.close();
                out.close();
              }
            }
          }
        }
        else
        {
          ns.prepare("SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.BLTN_ID = :BLTN_ID AND A.ATHM_TYPE <> :ATHM_TYPE");
          
          ns.setBigDecimal("UNIT_ID", unitId);
          ns.setBigDecimal("BLTN_ID", bltnId);
          ns.setString("ATHM_TYPE", "FILE");
          
          RecordSetHelper.appendFromResultSet(ns.executeQuery(), rs1);
        }
        // FILE-type rows select no ATTACHMENT, so they carry only type and file name.
        ns.prepare("SELECT A.ATHM_TYPE, A.ATHM_FILE_NAME FROM SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID) WHERE A.UNIT_ID = :UNIT_ID AND A.BLTN_ID = :BLTN_ID AND A.ATHM_TYPE = :ATHM_TYPE");
        
        ns.setBigDecimal("UNIT_ID", unitId);
        ns.setBigDecimal("BLTN_ID", bltnId);
        ns.setString("ATHM_TYPE", "FILE");
        
        RecordSetHelper.appendFromResultSet(ns.executeQuery(), rs1);
      }
      ns.close();
      return found;
    }
    catch (Exception e)
    {
      // Unlike the other methods, get reports failure by throwing rather than returning false with
      // message set.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }
  
  /**
   * data.value must be a single RecordSet here, not the array get uses.
   */
  public boolean list(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException
  {
    try
    {
      SysUserPaHome userpa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
      // Thrown so the shared catch returns false with message set.
      if (!userpa.validate(null, "SYS_BULLETIN_RECEIVER_VIEW", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      // The expiry test is strict, so a bulletin whose EXPD_DATE equals this date is already
      // hidden.
      Date date = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).date();
      
      RecordSet rs = (RecordSet)data.value;
      
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      
      // Translates the field names usable in criteria into qualified columns of the joined query.
      HashMap dataMap = new HashMap();
      dataMap.put("UNIT_ID", "B.UNIT_ID");
      dataMap.put("BLTN_ID", "B.BLTN_ID");
      dataMap.put("READ_MARK", "B.READ_MARK");
      dataMap.put("PBLR_ID", "A.PBLR_ID");
      dataMap.put("PBLR_CODE", "D.PRSNL_CODE");
      dataMap.put("PBLR_NAME", "D.FULL_NAME");
      dataMap.put("PUBL_TIME", "A.PUBL_TIME");
      dataMap.put("EXPD_DATE", "A.EXPD_DATE");
      dataMap.put("TITLE", "A.TITLE");
      dataMap.put("CONTENT", "A.CONTENT");
      dataMap.put("DETAIL", "A.DETAIL");
      dataMap.put("OPR_ID", "B.OPR_ID");
      dataMap.put("OPR_NUM", "I.PRSNL_NUM");
      dataMap.put("OPR_NAME", "J.FULL_NAME");
      dataMap.put("OP_TIME", "B.OP_TIME");
      
      ProvideHelper.composeSql(ns, "SELECT B.UNIT_ID, B.BLTN_ID, B.READ_MARK, A.PBLR_ID, D.PRSNL_CODE AS PBLR_CODE, D.FULL_NAME AS PBLR_NAME, A.PUBL_TIME, A.TITLE, A.CONTENT, A.DETAIL, A.ATHM_TYPE, A.ATHM_FILE_NAME, A.ATTACHMENT, B.OPR_ID, I.PRSNL_NUM AS OPR_NUM, J.FULL_NAME AS OPR_NAME, B.OP_TIME FROM ((((SYS_BLTN A INNER JOIN SYS_BLTN_RCVR B ON (A.UNIT_ID = B.UNIT_ID AND A.BLTN_ID = B.BLTN_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.PBLR_ID = D.PRSNL_ID))  LEFT OUTER JOIN SYS_PRSNL_OWNER I ON (B.UNIT_ID = I.OWNER_ID AND B.OPR_ID = I.PRSNL_ID)) LEFT OUTER JOIN SYS_PRSNL J ON (B.OPR_ID = J.PRSNL_ID))", "A.PUBLISHED = :PUBLISHED AND (A.EXPD_DATE IS NULL OR A.EXPD_DATE > :EXPD_DATE) AND B.RCV_UNIT_ID = :RCV_UNIT_ID AND B.DELETED = :DELETED ", "", "", "A.PUBL_TIME", criteria, dataMap);
      
      ns.setString("PUBLISHED", "T");
      ns.setDate("EXPD_DATE", new java.sql.Date(date.getTime()));
      ns.setBigDecimal("RCV_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      ns.setString("DELETED", "F");
      RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
      ns.close();
      
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, message);
    }
    return false;
  }
  
  /**
   * Marks this unit's receiver row read, stamps the session USER_ID and time, then returns the
   * refreshed row from get.
   */
  public boolean read(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException
  {
    try
    {
      SysUserPaHome userpa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!userpa.validate(null, "SYS_BULLETIN_RECEIVER_MARK", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      Date currentDate = ((SysInformationHome)WaiterFactory.getWaiter(SysInformationHome.class)).now();
      
      // This UPDATE does not test PUBLISHED or DELETED; the result comes from get, which does.
      ns.prepare("UPDATE SYS_BLTN_RCVR SET READ_MARK = :READ_MARK, OPR_ID = :OPR_ID, OP_TIME = :OP_TIME WHERE UNIT_ID = :UNIT_ID AND BLTN_ID = :BLTN_ID AND RCV_UNIT_ID = :RCV_UNIT_ID ");
      
      ns.setBigDecimal("UNIT_ID", (BigDecimal)((Object[])criteria)[0]);
      ns.setBigDecimal("BLTN_ID", (BigDecimal)((Object[])criteria)[1]);
      ns.setBigDecimal("RCV_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      ns.setString("READ_MARK", "T");
      ns.setBigDecimal("OPR_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      ns.setDate("OP_TIME", new java.sql.Date(currentDate.getTime()));
      
      ns.executeUpdate();
      ns.close();
      
      // get throws on failure; the catch below turns that into false and rolls back the mark as
      // well.
      SysBulletinReceiverHome bulletinReceiver = (SysBulletinReceiverHome)WaiterFactory.getWaiter(SysBulletinReceiverHome.class);
      return bulletinReceiver.get(criteria, data, message);
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, message);
      // Rolling back undoes the UPDATE whenever the method returns false.
      TxUnit.setRollback();
    }
    return false;
  }
  
  /**
   * Reverses read: READ_MARK becomes F and operator and time are cleared to null.
   */
  public boolean unread(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException
  {
    try
    {
      SysUserPaHome userpa = (SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
      if (!userpa.validate(null, "SYS_BULLETIN_RECEIVER_UNMARK", Global.UNKNOWN_ID, message)) {
        throw new Exception(message.value);
      }
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      ns.prepare("UPDATE SYS_BLTN_RCVR SET READ_MARK =:READ_MARK, OPR_ID = NULL, OP_TIME = NULL WHERE UNIT_ID =:UNIT_ID AND BLTN_ID =:BLTN_ID AND RCV_UNIT_ID =:RCV_UNIT_ID");
      ns.setBigDecimal("UNIT_ID", (BigDecimal)((Object[])criteria)[0]);
      ns.setBigDecimal("BLTN_ID", (BigDecimal)((Object[])criteria)[1]);
      ns.setBigDecimal("RCV_UNIT_ID", (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
      ns.setString("READ_MARK", "F");
      
      ns.executeUpdate();
      ns.close();
      
      SysBulletinReceiverHome bulletinReceiver = (SysBulletinReceiverHome)WaiterFactory.getWaiter(SysBulletinReceiverHome.class);
      return bulletinReceiver.get(criteria, data, message);
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
    }
    return false;
  }
  
  /**
   * Keys are unit id, bulletin id and receiving unit, the same three columns the UPDATEs filter
   * on.
   */
  public boolean remove(Object criteria, VariantHolder<String> message)
    throws RemoteException
  {
    try
    {
      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_BLTN_RCVR";
      
      BigDecimal unitId = (BigDecimal)((Object[])criteria)[0];
      BigDecimal bltnId = (BigDecimal)((Object[])criteria)[1];
      BigDecimal rcvUnitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      

      Object[] keys = { unitId, bltnId, rcvUnitId };
      HashMap deletedMap = new HashMap();
      // get and list only show rows with DELETED = F, so a row marked T drops out of this unit's
      // view.
      deletedMap.put("DELETED", "T");
      helper.deletedMarks = deletedMap;
      
      helper.removeByKey(keys);
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, message);
      TxUnit.setRollback();
    }
    return false;
  }
}
