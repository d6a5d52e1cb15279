/*
 * Reads and writes organisational units in the SYS_UNIT table for server-side callers, passing
 * record sets and messages back through VariantHolder arguments. Every query runs on the
 * connection from TxUnit, and the row-returning reads all extend the shared baseSelectSql join
 * with their own WHERE text. The add, modify and remove operations first check a permission
 * through SysUserPaHome, then save through ResolveHelper and register the changed unit with
 * SysDownloadControlHome. When these fail, they format the error into the message holder and mark
 * the transaction for rollback. The only state shared between calls is the static
 * shieldInactiveUnit flag, which get fills on first use.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DataException;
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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitHome;
import com.jalratro.workbench.document.homeintf.SysUnitOwnerHome;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysUnitWaiter implements SysUnitHome
{
  /**
   * Unit-specific message texts such as MSG_UNKNOWN_UNIT, loaded from a bundle named after this
   * package plus ".Res".
   */
  private static final ResourceBundle messages = ResourceBundle.getBundle(
      SysUnitWaiter.class.getPackage().getName() + ".Res");
  /**
   * Left outer joins keep units whose LM_ID, CTRL_UNIT_ID or OPR_ID is null; the joined code and
   * name columns are then null. B and D are both SYS_PRSNL, for the unit's LM_ID and operator; C
   * is SYS_UNIT again, for the controlling unit. Callers append " WHERE ..." or pass this to
   * composeSql, so it must end without a WHERE clause.
   */
  private static final String baseSelectSql =
      "SELECT A.UNIT_ID, A.UNIT_CODE, A.UNIT_NAME, A.INPUT_CODE, A.LIC_TYPE, " +
      "A.LIC_NUM, A.TEL_NUM, A.FAX_NUM, A.EMAIL_ADDR, A.POSTCODE, A.PROVINCE, " +
      "A.CITY, A.DISTRICT, A.ADDRESS, A.WEBSITE, A.LM_ID, " +
      "B.PRSNL_CODE AS LM_CODE, B.FULL_NAME AS LM_NAME, A.SHARED, " +
      "A.CTRL_UNIT_ID, C.UNIT_CODE AS CTRL_UNIT_CODE, " +
      "C.UNIT_NAME AS CTRL_UNIT_NAME, A.RECRUITABLE, A.SEQ_NUM, A.UNIT_STATUS, " +
      "A.OPR_ID,  D.PRSNL_CODE AS OPR_CODE, D.FULL_NAME AS OPR_NAME, " +
      "A.UPD_TIME, A.REMARKS " +
      "FROM (((SYS_UNIT A LEFT OUTER JOIN SYS_PRSNL B ON " +
      "(A.LM_ID = B.PRSNL_ID)) LEFT OUTER JOIN SYS_UNIT C ON " +
        "(A.CTRL_UNIT_ID = C.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL D " +
        "ON (A.OPR_ID = D.PRSNL_ID))";
  /**
   * Null until get first reads the SHIELD_INACTIVE_UNIT parameter for a code lookup; after that
   * the cached value is reused by every instance and never read again.
   */
  private static Boolean shieldInactiveUnit = null;

  public boolean getStructure(VariantHolder<Object> dataHolder,
                              VariantHolder<String> messageHolder)
  {
    try
    {
      if (dataHolder.value == null)
        dataHolder.value = new TransientRecordSet();

      RecordSet result = (RecordSet) dataHolder.value;
      if (result == null)
        result = new TransientRecordSet();

      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      // The condition UNIT_ID <> UNIT_ID matches no row, so only the column layout of
      // baseSelectSql reaches result, giving callers an empty record set with the full structure.
      stat.prepare(baseSelectSql + " WHERE A.UNIT_ID <> A.UNIT_ID");
      RecordSetHelper.loadFromResultSet(stat.executeQuery(), result);
      stat.close();

      return true;
    }
    catch (Exception e)
    {
      // Failures are reported through messageHolder with a false result; unlike get, this method
      // does not throw.
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  public boolean get(Object key, VariantHolder<Object> dataHolder,
                     VariantHolder<String> messageHolder) throws RemoteException
  {
    try
    {
      if ((dataHolder != null) && (dataHolder.value == null))
        dataHolder.value = new TransientRecordSet();

      RecordSet result =
          (dataHolder != null) ? (RecordSet) dataHolder.value : null;

      // A BigDecimal key is a UNIT_ID lookup and starts unshielded; any other key is treated as a
      // UNIT_CODE and the cached parameter decides.
      boolean shield = !(key instanceof BigDecimal);

      if (shield)
      {
        // Read on the first code lookup and kept for the rest of the class's life.
        if (shieldInactiveUnit == null)
          shieldInactiveUnit = BoolStr.getBoolean(((SysParameterHome)
              WaiterFactory.getWaiter(SysParameterHome.class)).
              getValue("SHIELD_INACTIVE_UNIT"));

        shield = shieldInactiveUnit.booleanValue();
      }

      String selectSql = baseSelectSql + " WHERE ";
      // Code lookups are limited to units marked SHARED = 'T' or controlled by the session's
      // OWNER_ID, so the same code under another owner is not found.
      if (key instanceof BigDecimal)
        selectSql = selectSql + "A.UNIT_ID = :UNIT_ID";
      else
        selectSql = selectSql +
            "A.UNIT_CODE = :UNIT_CODE AND "+
            "(A.SHARED = :SHARED OR A.CTRL_UNIT_ID = :CTRL_UNIT_ID)";
      // This text and the value bound for UNIT_STATUS must agree. Shielded gives "= 'A'", so only
      // active units match; unshielded gives "<> 'D'", so every status except deleted matches. For
      // example, key "U01" with the parameter true yields A.UNIT_STATUS = 'A'.
      selectSql = selectSql + (shield ?
          " AND A.UNIT_STATUS = :UNIT_STATUS" :
          " AND A.UNIT_STATUS <> :UNIT_STATUS");

      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      stat.prepare(selectSql);
      if (key instanceof BigDecimal)
        stat.setBigDecimal("UNIT_ID", (BigDecimal) key);
      else
      {
        stat.setString("UNIT_CODE", (String) key);
        stat.setString("SHARED", "T");
        stat.setBigDecimal("CTRL_UNIT_ID",
            (BigDecimal) WaiterFactory.getSession().getContext().
            getTopic("OWNER_ID"));
      }
      stat.setString("UNIT_STATUS", shield ? "A" : "D");
      ResultSet rs = stat.executeQuery();
      boolean existence;

      // A null dataHolder means the caller only wants to know whether the unit exists. The first
      // row is tested and the result set is closed here, because loadFromResultSet is not called
      // in this branch.
      if (result != null)
      {
        RecordSetHelper.loadFromResultSet(rs, result);
        existence = (result.recordCount() > 0);
      }
      else
      {
        existence = rs.next();
        rs.close();
      }

      stat.close();

      // A missing unit returns false with a message rather than throwing, so messageHolder must be
      // non-null here.
      if (!existence)
        messageHolder.value = MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
            DataModel.getDefault().getCaption("SYS_UNIT"), key);

      return existence;
    }
    catch (Exception e)
    {
      // Unlike the other operations, errors here are rethrown as RemoteException.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  public boolean list(Object criteria, VariantHolder<Object> dataHolder,
                      VariantHolder<String> messageHolder)
  {
    try
    {
      // A failed permission check leaves its reason in messageHolder. That reason is rethrown so
      // the catch block reports it.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_UNIT_VIEW", Global.UNKNOWN_ID, messageHolder))
        throw new Exception(messageHolder.value);

      RecordSet result = (RecordSet) dataHolder.value;
      HashMap fieldMap = new HashMap();
      // OWNER_ID is not a SYS_UNIT column; it maps to a SOME subquery over the SYS_UNIT_OWNER rows
      // of the same unit.
      fieldMap.put("OWNER_ID", "SOME (SELECT OWNER_ID FROM SYS_UNIT_OWNER Z " +
                   "WHERE A.UNIT_ID = Z.UNIT_ID)");
      fieldMap.put("UNIT_ID", "A.UNIT_ID");
      fieldMap.put("UNIT_CODE", "A.UNIT_CODE");
      fieldMap.put("UNIT_NAME", "A.UNIT_NAME");
      fieldMap.put("INPUT_CODE", "A.INPUT_CODE");
      fieldMap.put("LIC_TYPE", "A.LIC_TYPE");
      fieldMap.put("LIC_NUM", "A.LIC_NUM");
      fieldMap.put("TEL_NUM", "A.TEL_NUM");
      fieldMap.put("FAX_NUM", "A.FAX_NUM");
      fieldMap.put("EMAIL_ADDR", "A.EMAIL_ADDR");
      fieldMap.put("POSTCODE", "A.POSTCODE");
      fieldMap.put("PROVINCE", "A.PROVINCE");
      fieldMap.put("CITY", "A.CITY");
      fieldMap.put("DISTRICT", "A.DISTRICT");
      fieldMap.put("ADDRESS", "A.ADDRESS");
      fieldMap.put("WEBSITE", "A.WEBSITE");
      fieldMap.put("LM_ID", "A.LM_ID");
      fieldMap.put("LM_CODE", "B.PRSNL_CODE");
      fieldMap.put("LM_NAME", "B.FULL_NAME");
      fieldMap.put("SHARED", "A.SHARED");
      fieldMap.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
      fieldMap.put("CTRL_UNIT_CODE", "C.UNIT_CODE");
      fieldMap.put("CTRL_UNIT_NAME", "C.UNIT_NAME");
      fieldMap.put("RECRUITABLE", "A.RECRUITABLE");
      fieldMap.put("SEQ_NUM", "A.SEQ_NUM");
      fieldMap.put("UNIT_STATUS", "A.UNIT_STATUS");
      fieldMap.put("OPR_ID", "A.OPR_ID");
      fieldMap.put("OPR_CODE", "D.PRSNL_CODE");
      fieldMap.put("OPR_NAME", "D.FULL_NAME");
      fieldMap.put("UPD_TIME", "A.UPD_TIME");
      fieldMap.put("REMARKS", "A.REMARKS");

      NamedStatement stat = new NamedStatement(TxUnit.getConnection());
      // The fixed condition always limits rows to shared or owner-controlled units that are not
      // marked 'D'. Any criteria are combined with it through fieldMap.
      ProvideHelper.composeSql(stat,
                               baseSelectSql,
                               "(A.SHARED = :SHARED OR A.CTRL_UNIT_ID = " +
                               ":CTRL_UNIT_ID) AND A.UNIT_STATUS <> " +
                               ":UNIT_STATUS", "", "", "A.UNIT_CODE",
                               criteria, fieldMap);

      // The named parameters in the fixed condition exist only once composeSql has written the
      // statement text, so they are bound afterwards.
      stat.setString("SHARED", "T");
      stat.setBigDecimal("CTRL_UNIT_ID",
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("OWNER_ID"));
      stat.setString("UNIT_STATUS", "D");
      RecordSetHelper.loadFromResultSet(stat.executeQuery(), result);
      stat.close();

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, messageHolder);
      return false;
    }
  }

  public boolean add(Object type, Object obj, VariantHolder<Object> keyHolder,
                     VariantHolder<Object> dataHolder,
                     VariantHolder<String> messageHolder)
  {
    try
    {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_UNIT_ADD", Global.UNKNOWN_ID,
                   messageHolder))
        throw new Exception(messageHolder.value);

      DeltaRecordSet deltas = (DeltaRecordSet) obj;

      // Exactly one record in the inserted state (1) is accepted; anything else fails before an id
      // is consumed.
      if (deltas.recordCount() != 1 ||
          deltas.getState(0) != 1)
        throw new IllegalArgumentException();

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_UNIT";
      helper.option = 1;

      SysRefNumberHome refNumberHome = (SysRefNumberHome) WaiterFactory.
          getWaiter(SysRefNumberHome.class);
      SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);

      // Fetches one new number from the "UNIT_ID" reference sequence. The key is set before the
      // save so that foreignKeyValues and the caller see it even though the save may fail later.
      BigDecimal newId = (BigDecimal) refNumberHome.fetch("UNIT_ID",
          Global.GLOBAL_ID, 1);
      keyHolder.value = newId;

      deltas.getNewRecord(0).getField("UNIT_ID").setNumber(newId);
      String unitCode = deltas.getNewRecord(0).getField("UNIT_CODE").
          getString();
      // An empty code is replaced by '@' plus the new id, e.g. id 105 gives "@105". The local
      // unitCode takes the same value.
      if (unitCode.length() == 0)
      {
        unitCode = '@' + deltas.getNewRecord(0).getField("UNIT_ID").toString();
        deltas.getNewRecord(0).getField("UNIT_CODE").setString(unitCode);
      }
      // A unit without a controlling unit is assigned to the session owner. The code and name are
      // filled in too, so the returned deltas display correctly without a reload.
      if (deltas.getNewRecord(0).getField("CTRL_UNIT_ID").isNull())
      {
        deltas.getNewRecord(0).getField("CTRL_UNIT_ID").setNumber(
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic(
                "OWNER_ID"));
        deltas.getNewRecord(0).getField("CTRL_UNIT_CODE").setString(
            (String) WaiterFactory.getSession().getContext().getTopic(
                "OWNER_CODE"));
        deltas.getNewRecord(0).getField("CTRL_UNIT_NAME").setString(
            (String) WaiterFactory.getSession().getContext().getTopic(
                "OWNER_NAME"));
      }
      // Operator and update time always come from the session and server, overwriting whatever the
      // client sent.
      deltas.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID"));
      deltas.getNewRecord(0).getField("OPR_CODE").setString(
          (String) WaiterFactory.getSession().getContext().
          getTopic("USER_CODE"));
      deltas.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().
          getTopic("USER_NAME"));
      deltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(
          sysInformationHome.now());

      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", keyHolder.value);
      helper.foreignKeyValues = foreignKeyValues;
      HashMap deletedFields = new HashMap();
      // deletedMarks tells ResolveHelper that a UNIT_STATUS of 'D' marks a row as deleted.
      deletedFields.put("UNIT_STATUS", "D");
      helper.deletedMarks = deletedFields;

      helper.save(deltas);

      // The saved deltas are copied into a fresh DeltaRecordSet, which becomes the result handed
      // back to the caller.
      DeltaRecordSet newDeltas = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltas, newDeltas);
      dataHolder.value = newDeltas;

      // Registers the unit's code under the units given by getUnitMap so the change is queued for
      // download; the closing code "O" is passed unchanged.
      SysDataExchangePlugInHome sdepluginWaiter = (SysDataExchangePlugInHome)
          WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      ((SysDownloadControlHome) WaiterFactory.
       getWaiter(SysDownloadControlHome.class)).register(sdepluginWaiter.
          getUnitMap(newId), Global.GLOBAL_ID, "SYS_UNIT", unitCode,
          unitCode, "O");

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, messageHolder);
      // Rolls back the whole transaction, including a reference number already fetched and any
      // rows already saved.
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean modify(Object type, Object obj, VariantHolder<Object> keyHolder,
                        VariantHolder<Object> dataHolder,
                        VariantHolder<String> messageHolder)
  {
    try
    {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_UNIT_MODIFY", Global.UNKNOWN_ID,
                   messageHolder))
        throw new Exception(messageHolder.value);

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();

      DeltaRecordSet deltas = (DeltaRecordSet) obj;
      // Here type carries the unit id; it is echoed to keyHolder and cast to BigDecimal below, so
      // it must be a BigDecimal.
      keyHolder.value = type;

      // Only a single record in the modified state (2) is accepted.
      if (deltas.recordCount() != 1 ||
          deltas.getState(0) != 2)
        throw new IllegalArgumentException();
      BigDecimal unitId = (BigDecimal) type;
      // Taken from the new record for the download registration; renaming a code with duplicate
      // handling goes through setCode instead.
      String unitCode = deltas.getNewRecord(0).getField("UNIT_CODE").getString();
      SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);
      deltas.getNewRecord(0).getField("OPR_ID").setNumber(
          (BigDecimal) WaiterFactory.getSession().getContext().
          getTopic("USER_ID"));
      deltas.getNewRecord(0).getField("OPR_CODE").setString(
          (String) WaiterFactory.getSession().getContext().
          getTopic("USER_CODE"));
      deltas.getNewRecord(0).getField("OPR_NAME").setString(
          (String) WaiterFactory.getSession().getContext().
          getTopic("USER_NAME"));
      deltas.getNewRecord(0).getField("UPD_TIME").setTimestamp(
          sysInformationHome.now());

      helper.table = "SYS_UNIT";
      helper.option = 1;
      HashMap foreignKeyValues = new HashMap();
      foreignKeyValues.put("UNIT_ID", keyHolder.value);
      helper.foreignKeyValues = foreignKeyValues;
      helper.save(deltas);

      DeltaRecordSet newDeltas = new DeltaRecordSet();
      RecordSetHelper.saveToDeltaRecordSet(deltas, newDeltas);
      dataHolder.value = newDeltas;

      SysDataExchangePlugInHome sdepluginWaiter = (SysDataExchangePlugInHome)
          WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory.
       getWaiter(SysDownloadControlHome.class)).register(sdepluginWaiter.
          getUnitMap(unitId), Global.GLOBAL_ID, "SYS_UNIT", unitCode,
          unitCode, "O");

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  public boolean remove(Object key, VariantHolder<String> messageHolder)
  {
    try
    {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
          validate(null, "SYS_UNIT_DELETE", Global.UNKNOWN_ID,
                   messageHolder))
        throw new Exception(messageHolder.value);

      BigDecimal unitId = (BigDecimal) key;
      // Obtained through WaiterFactory instead of calling this instance directly.
      SysUnitHome unitWaiter = (SysUnitHome) WaiterFactory.getWaiter(
          SysUnitHome.class);
      SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.
          getWaiter(SysInformationHome.class);
      SysUnitOwnerHome suoWaiter = (SysUnitOwnerHome) WaiterFactory.getWaiter(
          SysUnitOwnerHome.class);

      VariantHolder determinancyHolder = new VariantHolder();
      // Preset to an empty RecordSet because the SysUnitOwnerHome list loads rows into
      // dataHolder.value.
      determinancyHolder.value = new RecordSet();
      if (!suoWaiter.list(unitId, determinancyHolder, messageHolder))
        throw new Exception(messageHolder.value);

      RecordSet unitsOwners = (RecordSet) determinancyHolder.value;
      // A unit still listed in SYS_UNIT_OWNER cannot be removed. The error names the owner of the
      // first such row, looked up with getCode.
      if (unitsOwners.recordCount() > 0)
        throw new Exception(MessageFormat.format(messages.getString(
            "MSG_UNIT_CAN_NOT_BE_DELETED_WHEN_OCCUPIED"),
                                                 unitWaiter.getCode(
            unitsOwners.getRecord(0).getField("OWNER_ID").getNumber())));

      ResolveHelper helper = new ResolveHelper();
      helper.db = TxUnit.getConnection();
      helper.table = "SYS_UNIT";
      HashMap deletedFields = new HashMap();
      // Removal marks UNIT_STATUS 'D' and stamps UPD_TIME through deletedMarks.
      deletedFields.put("UNIT_STATUS", "D");
      deletedFields.put("UPD_TIME", sysInformationHome.now());
      helper.deletedMarks = deletedFields;

      helper.removeByKey(key);

      // getCode filters on UNIT_ID only, not on status, and throws if no row is found.
      String unitCode = unitWaiter.getCode(unitId);
      SysDataExchangePlugInHome sdepluginWaiter = (SysDataExchangePlugInHome)
          WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);
      ((SysDownloadControlHome) WaiterFactory.
       getWaiter(SysDownloadControlHome.class)).register(sdepluginWaiter.
          getUnitMap(unitId), Global.GLOBAL_ID, "SYS_UNIT", unitCode,
          unitCode, "O");

      ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
          null, "SYS_UNIT_DELETE",
          new Object[]
          {unitCode});

      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, messageHolder);
      TxUnit.setRollback();
      return false;
    }
  }

  /**
   * Reads the code of a unit with any status and throws MSG_UNKNOWN_UNIT when no row exists or its
   * code is null.
   */
  public String getCode(BigDecimal unitId) throws Exception
  {
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    String unitCode = null;

    ns.prepare(
        "SELECT UNIT_CODE FROM SYS_UNIT WHERE UNIT_ID = :UNIT_ID");
    ns.setBigDecimal("UNIT_ID", unitId);
    ResultSet rs = ns.executeQuery();

    if (rs.next())
      unitCode = rs.getString("UNIT_CODE");

    rs.close();
    ns.close();

    if (unitCode == null)
      throw new Exception(MessageFormat.format(messages.getString(
          "MSG_UNKNOWN_UNIT"), unitId));

    return unitCode;
  }

  /**
   * The reverse lookup ignores status. If several rows share the code, the first row returned is
   * used.
   */
  public BigDecimal getId(String unitCode) throws Exception
  {
    NamedStatement ns = new NamedStatement(TxUnit.getConnection());
    BigDecimal unitId = null;

    ns.prepare(
        "SELECT UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE = :UNIT_CODE");
    ns.setString("UNIT_CODE", unitCode);
    ResultSet rs = ns.executeQuery();

    if (rs.next())
      unitId = rs.getBigDecimal("UNIT_ID");

    rs.close();
    ns.close();

    if (unitId == null)
      throw new Exception(MessageFormat.format(messages.getString(
          "MSG_UNKNOWN_UNIT"), unitCode));

    return unitId;
  }

  /**
   * Renames a unit while keeping codes unique. A conflicting code held by a deleted unit is freed
   * by renaming that unit to '#' plus its id, so deleted unit 42 holding "U01" becomes "#42". A
   * conflict with a unit that is not deleted fails with MSG_OBJECT_HAS_EXISTED.
   */
  public boolean setCode(BigDecimal unitId, String unitCode,
                         VariantHolder<String> messageHolder) throws
      RemoteException
  {
    try
    {
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare("SELECT UNIT_ID, UNIT_STATUS FROM SYS_UNIT " +
                 "WHERE UNIT_CODE = :UNIT_CODE AND UNIT_ID <> :UNIT_ID");
      ns.setString("UNIT_CODE", unitCode);
      ns.setBigDecimal("UNIT_ID", unitId);

      ResultSet rs = ns.executeQuery();

      // Only the first conflicting row is inspected.
      boolean duplicate = rs.next();

      if (duplicate)
      {
        BigDecimal duplicatedUnitId = rs.getBigDecimal("UNIT_ID");
        boolean deletedDuplication =
            rs.getString("UNIT_STATUS").equals("D");
        // Closed before ns is prepared again, since the same statement object is reused for the
        // updates.
        rs.close();

        if (deletedDuplication)
        {
          ns.prepare("UPDATE SYS_UNIT SET UNIT_CODE = :UNIT_CODE " +
                     "WHERE UNIT_ID = :UNIT_ID");
          ns.setBigDecimal("UNIT_ID", duplicatedUnitId);
          ns.setString("UNIT_CODE", '#' + duplicatedUnitId.toString());
          ns.executeUpdate();
          duplicate = false;
        }
      }
      else
        rs.close();

      ns.close();

      // Still true only when the first conflicting unit was not deleted.
      if (duplicate)
        throw new DataException(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_OBJECT_HAS_EXISTED"),
                                                     DataModel.getDefault().
                                                     getCaption(
            "SYS_UNIT.UNIT_CODE"), unitCode));

      ns.prepare(
          "UPDATE SYS_UNIT SET UNIT_CODE " +
          "= :UNIT_CODE  WHERE UNIT_ID = :UNIT_ID");
      ns.setString("UNIT_CODE", unitCode);
      ns.setBigDecimal("UNIT_ID", unitId);
      ns.executeUpdate();

      ns.close();
      return true;
    }
    catch (Exception e)
    {
      ExceptionFormat.format(e, messageHolder);
      // Failures are reported through messageHolder; this method does not mark the transaction for
      // rollback.
      return false;
    }
  }
}
