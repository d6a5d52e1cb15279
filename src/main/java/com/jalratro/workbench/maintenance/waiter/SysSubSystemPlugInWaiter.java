/*
 * Supplies offline-subsystem data for a subsystem plug-in: each list method runs one query on
 * TxUnit's connection, loads every row into a new TransientRecordSet and stores it in the caller's
 * holder. Most queries start from the SYS_OFFLINE_UNIT rows whose SUBSYS_ID matches and join them
 * to domains, personnel owners or unit hierarchies. getUnitList and getPersonnelList return the
 * same data as getDomainList and getUserList, and getMachineList ignores the subsystem.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.maintenance.homeintf.SysSubSystemPlugInHome;

public class SysSubSystemPlugInWaiter
    implements SysSubSystemPlugInHome {
  public void generate(String subsysId, Object options) throws Exception {
  }

  public void getDomainList(String subsysId, VariantHolder<Object> domainList) throws
      Exception {
    // The inner join with SYS_DOMAIN keeps only offline units that are also domains, returning
    // their UNIT_ID and UNIT_CODE.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());

    st.
        prepare(
            "SELECT A.UNIT_ID, C.UNIT_CODE FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "INNER JOIN SYS_UNIT C ON (A.UNIT_ID = C.UNIT_ID) WHERE A.SUBSYS_ID = :SUBSYS_ID");
    st.setString("SUBSYS_ID", subsysId);

    TransientRecordSet domainSet = new TransientRecordSet();
    // The statement is closed only after loading, because loading reads from its still-open result
    // set.
    RecordSetHelper.loadFromResultSet(st.executeQuery(), domainSet);
    st.close();
    domainList.value = domainSet;
  }

  public void getUserList(String subsysId, VariantHolder<Object> userList) throws
      Exception {
    // Lists users owned by the subsystem's domains; SYS_USER is matched on both owner and user id,
    // so a personnel row counts only when a user exists for that exact owner.
    NamedStatement st = new NamedStatement(TxUnit.getConnection());

    st.
        prepare(
            "SELECT C.OWNER_ID, C.PRSNL_NUM, E.PRSNL_CODE FROM (((SYS_OFFLINE_UNIT A INNER JOIN SYS_DOMAIN B ON (A.UNIT_ID = B.UNIT_ID)) "
            +
            "INNER JOIN SYS_PRSNL_OWNER C ON (B.UNIT_ID = C.OWNER_ID)) INNER JOIN SYS_USER D ON (C.OWNER_ID = D.OWNER_ID AND C.PRSNL_ID = D.USER_ID)) "
            +
            "INNER JOIN SYS_PRSNL E ON (D.USER_ID = E.PRSNL_ID) WHERE A.SUBSYS_ID = :SUBSYS_ID");
    st.setString("SUBSYS_ID", subsysId);

    TransientRecordSet userSet = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(st.executeQuery(), userSet);
    st.close();
    userList.value = userSet;
  }

  public void getUnitList(String subsysId, VariantHolder<Object> unitList) throws
      Exception {
    // Units here are exactly the domain rows, with the same columns.
    getDomainList(subsysId, unitList);
  }

  public void getPersonnelList(String subsysId, VariantHolder<Object> personnelList) throws
      Exception {
    getUserList(subsysId, personnelList);
  }

  public void getMachineList(String subsysId, VariantHolder<Object> machineList) throws
      Exception {
    NamedStatement st = new NamedStatement(TxUnit.getConnection());

    // Returns every machine; subsysId is not used in this query.
    st.prepare("SELECT MACH_ID FROM SYS_MACHINE");

    TransientRecordSet machineSet = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(st.executeQuery(), machineSet);
    st.close();
    machineList.value = machineSet;
  }

  public void getUnitHierarchyList(String subsysId,
                                   VariantHolder<Object> unitHierarchyList) throws
      Exception {
    NamedStatement st = new NamedStatement(TxUnit.getConnection());

    // DISTINCT lists a hierarchy once even when several offline units of the subsystem belong to
    // it.
    st.
        prepare(
            "SELECT DISTINCT B.UNIT_HIER_ID FROM (SYS_OFFLINE_UNIT A INNER JOIN SYS_UNIT_HIER_DTL B ON (A.UNIT_ID = B.UNIT_ID)) " +
            "WHERE A.SUBSYS_ID = :SUBSYS_ID");
    st.setString("SUBSYS_ID", subsysId);

    TransientRecordSet unitHierarchySet = new TransientRecordSet();
    RecordSetHelper.loadFromResultSet(st.executeQuery(), unitHierarchySet);
    st.close();
    unitHierarchyList.value = unitHierarchySet;
  }
}
