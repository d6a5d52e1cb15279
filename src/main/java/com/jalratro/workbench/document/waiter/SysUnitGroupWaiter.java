/*
 * Serves unit groups, a SYS_UG header row plus its SYS_UG_DTL member rows, through the
 * SysUnitGroupHome contract. Reads use named-parameter SQL and writes go through ResolveHelper,
 * both on the current transaction's connection. Every read and write is scoped to the session's
 * OWNER_ID topic, and list, add, modify and remove first check a permission through SysUserPaHome.
 * Writes save the header before the members, then may reject a member shared with a similar group,
 * then register the change with download control; remove also writes an audit entry. Write
 * failures mark the transaction for rollback and return false with the message in the info holder,
 * while get throws RemoteException instead.
 */
package com.jalratro.workbench.document.waiter;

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
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.document.homeintf.SysUnitGroupHome;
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
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Record sets always travel as a two-element array, with the header set at index 0 and the member
 * set at index 1.
 */
public class SysUnitGroupWaiter
          implements com.jalratro.workbench.document.homeintf.SysUnitGroupHome {
  /**
   * Loaded once per class from the Res bundle in this package; it supplies the duplicate-member
   * message used by add and modify.
   */
  private static ResourceBundle bundle =
        ResourceBundle.getBundle(SysUnitGroupWaiter.class.getPackage().getName() + ".Res");
  /**
   * Has no WHERE clause, so callers append their own. Both joins are outer, so a group whose
   * OPR_ID matches no personnel row still comes back, with OPR_NUM and OPR_NAME null.
   */
  private final static String unitGroupSelectSql =
        "SELECT A.UG_ID, A.UG_NAME, A.OWNER_ID, A.UG_NUM, A.UG_TYPE, A.UNIT_TYPE,"
        + "A.OPR_ID, B.PRSNL_NUM AS OPR_NUM, C.FULL_NAME AS OPR_NAME,"
        + "A.UPD_TIME FROM ((SYS_UG A LEFT OUTER JOIN SYS_PRSNL_OWNER B ON"
        + " (A.OWNER_ID = B.OWNER_ID AND A.OPR_ID = B.PRSNL_ID))"
        + " LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)) ";
  /**
   * Callers append a clause beginning with WHERE. The outer join keeps member rows whose MBR_ID
   * has no SYS_UNIT row, with null code and name.
   */
  private final static String unitGroupMemberSelectSql =
        "SELECT A.MBR_ID, B.UNIT_CODE AS MBR_CODE, B.UNIT_NAME AS MBR_NAME "
        + "FROM SYS_UG_DTL A LEFT OUTER JOIN SYS_UNIT B ON A.MBR_ID = B.UNIT_ID ";

  @Override
  public boolean getStructure(VariantHolder<Object> holder, VariantHolder<String> errorHolder) {
    try {
      // A caller may pass its own pair of sets; otherwise a fresh transient pair is created and
      // handed back through the holder.
      if (holder.value == null) {
        holder.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
      }

      RecordSet rs = ((RecordSet[]) holder.value)[0];
      RecordSet rsMember = ((RecordSet[]) holder.value)[1];
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      // UG_ID <> UG_ID is never true, so no rows come back and only the column layout is loaded
      // into the set.
      ns.prepare(unitGroupSelectSql + "WHERE UG_ID <> UG_ID");

      ResultSet rsBuffer = ns.executeQuery();

      // Either slot may be null to skip loading that set's structure.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsBuffer, rs);
      }

      if (rsMember != null) {
        ns.prepare(unitGroupMemberSelectSql + "WHERE UG_ID <> UG_ID");

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsMember);
      }

      ns.close();

      return true;
    } catch (Exception e) {
      // Errors go back through errorHolder rather than being thrown.
      ExceptionFormat.format(e, errorHolder);
    }

    return false;
  }

  @Override
  public boolean get(Object key, VariantHolder<Object> recordSets, VariantHolder<String> errorHolder)
        throws RemoteException {
    try {
      String sql = unitGroupSelectSql;

      // An Object[] key is read as {OWNER_ID BigDecimal, UG_NUM String}, in that order; for
      // example {7, "G01"} finds group number G01 of owner 7. A BigDecimal key is read as the
      // UG_ID itself.
      if (key.getClass().isArray()) {
        sql += " WHERE UG_NUM = :UG_NUM AND A.OWNER_ID = :OWNER_ID ";
      } else if (key instanceof BigDecimal) {
        sql += " WHERE UG_ID = :UG_ID ";
      }

      // A null recordSets only tests whether the group exists; nothing is loaded.
      if (recordSets != null) {
        if (recordSets.value == null) {
          recordSets.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
        }
      }


      RecordSet rs = (recordSets != null)
                     ? ((RecordSet[]) recordSets.value)[0] : null;
      RecordSet rsMember = (recordSets != null)
                           ? ((RecordSet[]) recordSets.value)[1] : null;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());

      ns.prepare(sql);

      if (key.getClass().isArray()) {
        ns.setBigDecimal("OWNER_ID", (BigDecimal) ((Object[]) key)[0]);
        ns.setString("UG_NUM", (String) ((Object[]) key)[1]);
      } else if (key instanceof BigDecimal) {
        ns.setBigDecimal("UG_ID", (BigDecimal) key);
      }

      ResultSet rsBuffer = ns.executeQuery();
      boolean found = false;

      BigDecimal id = null;

      // With a header set, found means at least one row was loaded, and the id comes from the
      // first row; without one, the cursor is read directly.
      if (rs != null) {
        RecordSetHelper.loadFromResultSet(rsBuffer, rs);
        found = (rs.recordCount() > 0);
        id = found ? rs.getRecord(0).getField("UG_ID").getNumber() : null;
      } else {
        found = rsBuffer.next();
        id = found ? rsBuffer.getBigDecimal("UG_ID") : null;
      }

      // Members are fetched by the id found above, ordered by unit code. A member whose unit id
      // equals the session's OWNER_ID topic is left out, and so is one with no SYS_UNIT row, since
      // comparing a null UNIT_ID is never true.
      if (rsMember != null) {
        ns.prepare(unitGroupMemberSelectSql + "WHERE UG_ID = :UG_ID "
                   + "AND UNIT_ID <> :UNIT_ID ORDER BY B.UNIT_CODE");
        ns.setBigDecimal("UG_ID", id);
        ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rsMember);
      }

      // A miss returns false with a message naming the SYS_UG caption and the key, rather than
      // throwing.
      if (!found) {
        errorHolder.value =
              MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
                                   DataModel.getDefault().getCaption("SYS_UG"), key);
      }

      ns.close();

      return found;
    } catch (Exception e) {
      // Unlike the other methods, get reports failure by throwing.
      throw new RemoteException(ExceptionFormat.format(e));
    }
  }

  @Override
  public boolean list(Object params, VariantHolder<Object> rs, VariantHolder<String> info) {
    try {
      // If the permission is refused, the message validate left in info becomes the exception
      // text, which the catch formats back into info.
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
                  "SYS_UNIT_GROUP_VIEW", Global.UNKNOWN_ID, info)) {
        throw new Exception(info.value);
      }

      RecordSet recordSet = (RecordSet) rs.value;
      NamedStatement ns = new NamedStatement(TxUnit.getConnection());
      // Maps each result column to its aliased expression in the joined select, so the conditions
      // built by ProvideHelper.composeSql can refer to columns by name.
      HashMap transMap = new HashMap();

      transMap.put("UG_ID", "A.UG_ID");
      transMap.put("UG_NAME", "A.UG_NAME");
      transMap.put("OWNER_ID", "A.OWNER_ID");
      transMap.put("UG_NUM", "A.UG_NUM");
      transMap.put("UG_TYPE", "A.UG_TYPE");
      transMap.put("UNIT_TYPE", "A.UNIT_TYPE");
      transMap.put("OPR_ID", "A.OPR_ID");
      transMap.put("OPR_NUM", "B.PRSNL_NUM");
      transMap.put("OPR_NAME", "C.FULL_NAME");
      transMap.put("UPD_TIME", "A.UPD_TIME");

      // The list is always limited to the session owner, whatever params contain. The value is
      // bound after composeSql has been given the statement.
      String where = "A.OWNER_ID = :OWNER_ID";

      ProvideHelper.composeSql(ns, unitGroupSelectSql, where, "", "",
                               "UG_NUM", params, transMap);

      ns.setBigDecimal("OWNER_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));

      RecordSetHelper.loadFromResultSet(ns.executeQuery(), recordSet);
      ns.close();

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, info);

      return false;
    }
  }

  @Override
  public boolean add(Object params, Object recordSets, VariantHolder<Object> holder,
               VariantHolder<Object> rsInfo, VariantHolder<String> info) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
                  "SYS_UNIT_GROUP_ADD", Global.UNKNOWN_ID, info)) {
        throw new Exception(info.value);
      }

      // Record 0 of the header set's new records is the group being added.
      DeltaRecordSet rs = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet rsMember = ((DeltaRecordSet[]) recordSets)[1];

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "SYS_UG";
      rh.childTables = new String[]{"SYS_UG_DTL"};
      rh.option = 1;

      SysRefNumberHome rnh = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);

      // The new UG_ID is taken before anything is saved. It is returned to the caller through
      // holder and written into the header.
      holder.value =
            (BigDecimal) rnh.fetch("UG_ID", Global.GLOBAL_ID, 1);

      SysInformationHome sihm =
            (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
      Date date = sihm.now();
      BigDecimal ownerID =
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // Taken from the caller's record; it is later the key registered with download control.
      String unitNum = rs.getNewRecord(0).getField("UG_NUM").getString();

      // Id, owner, operator and time are set on the server, replacing whatever the caller sent.
      rs.getNewRecord(0).getField("UG_ID").setNumber((BigDecimal) holder.value);
      rs.getNewRecord(0).getField("OWNER_ID").setNumber(ownerID);
      rs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      rs.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      rs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      rs.getNewRecord(0).getField("UPD_TIME").setTimestamp(date);

      HashMap map = new HashMap();

      map.put("UG_ID", holder.value);
      // The map is set once and still applies after the table switches to SYS_UG_DTL, with no
      // child tables, for the member save.
      rh.foreignKeyValues = map;
      rh.save(rs);
      rh.table = "SYS_UG_DTL";
      rh.childTables = null;
      rh.save(rsMember);

      DeltaRecordSet[] rsb =
            new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};

      // The caller gets copies of both saved sets through rsInfo.
      RecordSetHelper.saveToDeltaRecordSet(rs, rsb[0]);
      RecordSetHelper.saveToDeltaRecordSet(rsMember, rsb[1]);
      rsInfo.value = rsb;

      SysParameterHome sph =
            (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      // The duplicate-member check runs only when this system parameter reads as true.
      boolean distinct = BoolStr.getBoolean(sph.getValue("UNIT_GROUP_MEMBER_DISTINCT_BY_GROUP_TYPE"));

      if (distinct) {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

        // Finds members of this group that also sit in another group with the same owner, UG_TYPE
        // and UNIT_TYPE; two null unit types count as equal. It runs after the saves so it sees
        // the new member rows. Example: groups G01 and G02 of owner 7, both of type X, each
        // holding unit U5, give one row with U5's code. Throwing here reaches the catch, which
        // marks the rollback and undoes the saves.
        ns.prepare(
              "SELECT B.MBR_ID, C.UNIT_CODE AS MBR_CODE "
              + "FROM (SYS_UG A INNER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT C ON (B.MBR_ID = C.UNIT_ID) "
              + "WHERE A.UG_ID = :UG_ID AND EXISTS ("
              + "SELECT 1 FROM SYS_UG D INNER JOIN SYS_UG_DTL E ON (D.UG_ID = E.UG_ID)"
              + " WHERE A.OWNER_ID = D.OWNER_ID AND A.UG_TYPE = D.UG_TYPE AND"
              + " (A.UNIT_TYPE = D.UNIT_TYPE OR (A.UNIT_TYPE IS NULL AND D.UNIT_TYPE IS NULL))"
              + " AND A.UG_ID <> D.UG_ID AND B.MBR_ID = E.MBR_ID) ORDER BY C.UNIT_CODE");

        ns.setBigDecimal("UG_ID", (BigDecimal) holder.value);

        ResultSet rsUG = ns.executeQuery();

        // Only the first duplicate in unit-code order is reported.
        if (rsUG.next()) {
          throw new Exception(MessageFormat.format(bundle.
                getString("MSG_UNIT_GROUP_MEMBER_DUPLICATED"),
                rsUG.getString("MBR_CODE")));
        }

        rsUG.close();
        ns.close();
      }

      // Handle DownloadControl.
      SysDataExchangePlugInHome sdeph = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      SysDownloadControlHome sdcth = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);

      // Add and modify register with "O"; remove uses "D".
      sdcth.register(sdeph.getDomainMap(ownerID), ownerID, "SYS_UNIT_GROUP", unitNum, unitNum,
                     "O");

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, info);
      // Any failure, including one after the saves, marks the whole transaction for rollback.
      TxUnit.setRollback();
    }

    return false;
  }

  @Override
  public boolean modify(Object key, Object recordSets, VariantHolder<Object> holder,
                  VariantHolder<Object> rsInfo, VariantHolder<String> info) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
                  "SYS_UNIT_GROUP_MODIFY", Global.UNKNOWN_ID, info)) {
        throw new Exception(info.value);
      }

      DeltaRecordSet rs = ((DeltaRecordSet[]) recordSets)[0];
      DeltaRecordSet rsMember = ((DeltaRecordSet[]) recordSets)[1];

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "SYS_UG";
      rh.childTables = new String[]{"SYS_UG_DTL"};
      rh.option = 1;
      // The key must be a BigDecimal UG_ID; it is echoed back through holder.
      holder.value = key;

      BigDecimal ownerID =
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      BigDecimal selectedID =
            (BigDecimal) key;
      String unitNum = rs.getNewRecord(0).getField("UG_NUM").getString();

      // The OWNER_ID in the incoming record must equal the session owner. A null value raises an
      // exception here, and the catch below turns it into a false result.
      if (rs.getNewRecord(0).getField("OWNER_ID").getNumber().compareTo(ownerID) !=
          0) {
        throw new IllegalArgumentException();
      }

      VariantHolder<Object> stored = new VariantHolder<Object>();

      // The null member slot makes get skip its member query, so only the stored header is read.
      stored.value = new RecordSet[]{new TransientRecordSet(), null};

      if (!get(selectedID, stored, info)) {
        throw new Exception(info.value);
      }

      // The stored group's owner must also match the session owner, so both the sent and the
      // stored owner are checked.
      BigDecimal storedOwnerID =
            ((RecordSet[]) stored.value)[0].getRecord(0).getField("OWNER_ID").getNumber();

      if (storedOwnerID == null || storedOwnerID.compareTo(ownerID) != 0) {
        throw new IllegalArgumentException();
      }

      SysInformationHome sihm =
            (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
      Date date = sihm.now();

      // Unlike add, id and owner are kept as sent (the owner was checked above); only operator and
      // time are replaced.
      rs.getNewRecord(0).getField("OPR_ID").setNumber((BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID"));
      rs.getNewRecord(0).getField("OPR_NUM").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NUMBER"));
      rs.getNewRecord(0).getField("OPR_NAME").setString((String) WaiterFactory.getSession().getContext().getTopic("USER_NAME"));
      rs.getNewRecord(0).getField("UPD_TIME").setTimestamp(date);

      HashMap map = new HashMap();

      map.put("UG_ID", holder.value);
      rh.foreignKeyValues = map;
      rh.save(rs);
      rh.table = "SYS_UG_DTL";
      rh.childTables = null;
      rh.save(rsMember);

      DeltaRecordSet[] rsb =
            new DeltaRecordSet[]{new DeltaRecordSet(), new DeltaRecordSet()};

      RecordSetHelper.saveToDeltaRecordSet(rs, rsb[0]);
      RecordSetHelper.saveToDeltaRecordSet(rsMember, rsb[1]);
      rsInfo.value = rsb;

      SysParameterHome sph =
            (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
      boolean distinct = BoolStr.getBoolean(sph.getValue("UNIT_GROUP_MEMBER_DISTINCT_BY_GROUP_TYPE"));

      if (distinct) {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

        ns.prepare(
              "SELECT B.MBR_ID, C.UNIT_CODE AS MBR_CODE "
              + "FROM (SYS_UG A INNER JOIN SYS_UG_DTL B ON (A.UG_ID = B.UG_ID)) "
              + "LEFT OUTER JOIN SYS_UNIT C ON (B.MBR_ID = C.UNIT_ID) "
              + "WHERE A.UG_ID = :UG_ID AND EXISTS ("
              + "SELECT 1 FROM SYS_UG D INNER JOIN SYS_UG_DTL E ON (D.UG_ID = E.UG_ID)"
              + " WHERE A.OWNER_ID = D.OWNER_ID AND A.UG_TYPE = D.UG_TYPE AND"
              + " (A.UNIT_TYPE = D.UNIT_TYPE OR (A.UNIT_TYPE IS NULL AND D.UNIT_TYPE IS NULL))"
              + " AND A.UG_ID <> D.UG_ID AND B.MBR_ID = E.MBR_ID) ORDER BY C.UNIT_CODE");

        // The same duplicate check as in add, run against the group being modified and after its
        // saves.
        ns.setBigDecimal("UG_ID", selectedID);

        ResultSet rsUG = ns.executeQuery();

        if (rsUG.next()) {
          throw new Exception(MessageFormat.format(bundle.
                getString("MSG_UNIT_GROUP_MEMBER_DUPLICATED"),
                rsUG.getString("MBR_CODE")));
        }

        rsUG.close();
        ns.close();
      }

      // Handle DownloadControl.
      SysDataExchangePlugInHome sdeph = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      SysDownloadControlHome sdcth = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);

      sdcth.register(sdeph.getDomainMap(ownerID), ownerID, "SYS_UNIT_GROUP", unitNum, unitNum,
                     "O");

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, info);
      TxUnit.setRollback();
    }

    return false;
  }

  @Override
  public boolean remove(Object params, VariantHolder<String> info) {
    try {
      if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(null,
                  "SYS_UNIT_GROUP_DELETE", Global.UNKNOWN_ID, info)) {
        throw new Exception(info.value);
      }

      BigDecimal ownerID =
            (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
      // The lookup goes through the waiter factory rather than this instance, and params accepts
      // the same key forms as get.
      SysUnitGroupHome suhm =
            (SysUnitGroupHome) WaiterFactory.getWaiter(SysUnitGroupHome.class);
      VariantHolder recordSets = new VariantHolder();

      recordSets.value = new RecordSet[]{new TransientRecordSet(), new TransientRecordSet()};

      if (!suhm.get(params, recordSets, info)) {
        throw new Exception(info.value);
      }

      String unitNum =
            ((RecordSet[]) recordSets.value)[0].getRecord(0).getField("UG_NUM").
            getString();
      BigDecimal groupOwnerID =
            ((RecordSet[]) recordSets.value)[0].getRecord(0).getField("OWNER_ID").
            getNumber();

      // The stored owner and the session owner must both be non-null and equal.
      if (groupOwnerID == null || ownerID == null || groupOwnerID.compareTo(ownerID) != 0) {
        throw new IllegalArgumentException();
      }

      ResolveHelper rh = new ResolveHelper();

      rh.db = TxUnit.getConnection();
      rh.table = "SYS_UG";
      rh.childTables = new String[]{"SYS_UG_DTL"};
      // SYS_UG_DTL is listed as the child table of the header, and removal uses the same params
      // that get accepted.
      rh.removeByKey(params);

      // Handle DownloadControl.
      SysDataExchangePlugInHome sdeph = (SysDataExchangePlugInHome) WaiterFactory.getWaiter(SysDataExchangePlugInHome.class);

      SysDownloadControlHome sdcth = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);

      // unitNum was read through get before the rows were removed, so it is still available here.
      sdcth.register(sdeph.getDomainMap(ownerID), ownerID, "SYS_UNIT_GROUP", unitNum, unitNum,
                     "D");

      // Audit Log
      Object[] args = new Object[]{WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"), unitNum};
      SysAuditHome sah = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

      // The audit arguments are the session's OWNER_CODE and the removed group's number.
      sah.audit(null, "SYS_UNIT_GROUP_DELETE", args);

      return true;
    } catch (Exception e) {
      ExceptionFormat.format(e, info);
      TxUnit.setRollback();
    }

    return false;
  }
}
