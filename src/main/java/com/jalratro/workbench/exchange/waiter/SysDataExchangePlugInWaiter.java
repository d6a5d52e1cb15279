/*
 * Supplies data exchange plug-in behaviour in which the start, complete, download, upload, remove
 * and clean hooks do nothing, getCleanList yields an empty list, and the map methods list the
 * subsystem IDs tied to a domain, unit, user, personnel record, machine or unit hierarchy. Each
 * map method that runs a query prepares it on the TxUnit connection, loads every row into a
 * TransientRecordSet and copies each row's SUBSYS_ID, in result order, into a String array sized
 * to the row count, so no rows gives an empty array. getUnitMap reuses getDomainMap, and
 * getMachineMap returns every subsystem in SYS_SUBSYS.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public class SysDataExchangePlugInWaiter implements SysDataExchangePlugInHome {
    public SysDataExchangePlugInWaiter() {
    }

    /**
     * Left empty, so the environment holder comes back as the caller passed it; the other
     * lifecycle and transfer hooks below are empty in the same way.
     */
    public void prepareStartEnvironment(VariantHolder<HashMap<String, Object>> environment) throws
            Exception {

    }

    public void start(String dataExchangeType, HashMap<String, Object> environment) throws
            Exception {

    }

    public void prepareCompleteEnvironment(VariantHolder<HashMap<String, Object>> environment) throws
            Exception {

    }

    public void complete(String dataExchangeType, HashMap<String, Object> environment) throws
            Exception {

    }

    public void download(String dataExchangeType, String objType, Object keyList,
                         VariantHolder<Object> recordSet, VariantHolder<String> xref,
                         VariantHolder<Object> dataExchangeSession) throws Exception {

    }

    public void downloadComplete(String dataExchangeType, String objType, Object recordSet,
                                 String dataExchangeSession) throws Exception {

    }

    public void upload(String dataExchangeType, String objType, Object keyList, Object xref,
                       String dataExchangeSession) throws Exception {

    }

    public void remove(String dataExchangeType, String objType, Object keyList) throws Exception {

    }

    /**
     * A new empty ArrayList is assigned rather than null, so callers can iterate the result and
     * simply find nothing to clean.
     */
    public void getCleanList(String dataExchangeType, VariantHolder<Object> keyList) throws Exception {
        keyList.value = new ArrayList();
    }

    public void clean(String dataExchangeType, String objType, Object keyList) throws Exception {

    }

    /**
     * The inner join means a unit with no SYS_OFFLINE_UNIT rows yields an empty array.
     */
    public String[] getDomainMap(BigDecimal domainId) throws Exception {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

// domainId is compared with SYS_DOMAIN.UNIT_ID, so the value passed is a unit ID.
ns.prepare("SELECT B.SUBSYS_ID FROM (SYS_DOMAIN A INNER JOIN SYS_OFFLINE_UNIT B ON"
+ " (A.UNIT_ID = B.UNIT_ID)) WHERE A.UNIT_ID = :UNIT_ID");
        ns.setBigDecimal("UNIT_ID", domainId);
        RecordSet rs = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
        // The array length equals the row count, so each loaded row fills exactly one slot.
        String[] as = new String[rs.recordCount()];

        for (int i=0;i<rs.recordCount();i++) {
            as[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
        }

        ns.close();

        return as;
    }

    public String[] getUserMap(BigDecimal contextDomainId, BigDecimal userId) throws Exception {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

// DISTINCT collapses repeats that occur when several matching SYS_USER rows lead to the same
// offline unit.
ns.prepare("SELECT DISTINCT B.SUBSYS_ID FROM (SYS_USER A INNER JOIN SYS_OFFLINE_UNIT B O"
+ "N (A.OWNER_ID = B.UNIT_ID)) WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID");
        ns.setBigDecimal("USER_ID", contextDomainId);
        ns.setBigDecimal("OWNER_ID", userId);
        RecordSet rs = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
        String[] as = new String[rs.recordCount()];

        for (int i=0;i<rs.recordCount();i++) {
            as[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
        }

        ns.close();

        return as;
    }

    /**
     * A unit resolves through the same SYS_DOMAIN and SYS_OFFLINE_UNIT join as a domain.
     */
    public String[] getUnitMap(BigDecimal unitId) throws Exception {
        return getDomainMap(unitId);
    }

    public String[] getPersonnelMap(BigDecimal personnelId) throws Exception {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

// Only the user ID is filtered, so subsystems of every owner that user has rows under are
// returned, each once.
ns.prepare("SELECT DISTINCT B.SUBSYS_ID FROM (SYS_USER A INNER JOIN SYS_OFFLINE_UNIT B O"
+ "N (A.OWNER_ID = B.UNIT_ID)) WHERE A.USER_ID = :PRSNL_ID");
        ns.setBigDecimal("PRSNL_ID", personnelId);
        RecordSet rs = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
        String[] as = new String[rs.recordCount()];

        for (int i=0;i<rs.recordCount();i++) {
            as[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
        }

        ns.close();

        return as;
    }

    public String[] getMachineMap(String machineId) throws Exception {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

        // No parameter is bound; the result is every subsystem ID in the table.
        ns.prepare("SELECT SUBSYS_ID FROM SYS_SUBSYS");

        RecordSet rs = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
        String[] as = new String[rs.recordCount()];

        for (int i=0;i<rs.recordCount();i++) {
            as[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
        }

        ns.close();

        return as;
    }

    public String[] getUnitHierarchyMap(String unitHierarchyId) throws Exception {
        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

// Every detail row of the hierarchy is joined to its offline unit, so the result is the distinct
// subsystems of all units in that hierarchy.
ns.prepare("SELECT DISTINCT B.SUBSYS_ID FROM (SYS_UNIT_HIER_DTL A INNER JOIN SYS_OFFL"
+ "INE_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) WHERE A.UNIT_HIER_ID = :UNIT_HIER_ID");
        ns.setString("UNIT_HIER_ID", unitHierarchyId);

        RecordSet rs = new TransientRecordSet();

        RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);
        String[] as = new String[rs.recordCount()];

        for (int i=0;i<rs.recordCount();i++) {
            as[i] = rs.getRecord(i).getField("SUBSYS_ID").getString();
        }

        ns.close();

        return as;
    }
}
