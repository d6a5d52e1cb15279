/*
 * Maintains the SYS_DCT download control table, whose rows name a subsystem, a unit, an object
 * type, a from and to key, an update type and a generation time. list returns a view of these rows
 * joined to unit and subsystem names, after checking the view right. flush checks the add, modify
 * and delete rights for the kinds of change present in a delta record set, stamps GEN_TIME, saves
 * through ResolveHelper, returns a copy of the delta and audits deletions, and it requests a
 * TxUnit rollback on any failure. register replaces the entry for one key range, either for the
 * given subsystems or for every subsystem in SYS_SUBSYS. Rights and auditing go through
 * SysUserPaHome and SysAuditHome, and the current time comes from SysInformationHome.
 */
package com.jalratro.workbench.exchange.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SysDownloadControlWaiter implements SysDownloadControlHome {
    /**
     * The LEFT OUTER JOINs keep entries whose unit or subsystem row is absent, with those name
     * columns null.
     */
    private static final String DOWNLOAD_CONTROL_SELECT_SQL =
        "SELECT A.SUBSYS_ID, C.SUBSYS_NAME, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.OBJ_TYPE, A.FROM_KEY, A.TO_KEY, A.UPD_TYPE "
      + ", A.GEN_TIME FROM ((SYS_DCT A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
      + "LEFT OUTER JOIN SYS_SUBSYS C ON (A.SUBSYS_ID = C.SUBSYS_ID))";

    public SysDownloadControlWaiter() {
    }

    /**
     * Returns false with errorWord filled on any failure, including a refused
     * SYS_DOWNLOAD_CONTROL_VIEW right; result.value must already hold the RecordSet to load.
     */
    public boolean list(Object contextKey,
                        VariantHolder<Object> result,
                        VariantHolder<String> errorWord) {
        try {
          SysUserPaHome __PA_HOME = (SysUserPaHome)WaiterFactory.getWaiter(
            SysUserPaHome.class);

          if (!__PA_HOME.validate(null, "SYS_DOWNLOAD_CONTROL_VIEW",
                                 Global.UNKNOWN_ID, errorWord)) {
            throw new Exception(errorWord.value);
          }

          // The values use the A, B and C aliases of DOWNLOAD_CONTROL_SELECT_SQL, so renaming an
          // alias there means changing it here too.
          HashMap __SEARCH_EXPRS = new HashMap();
          __SEARCH_EXPRS.put("SUBSYS_ID", "A.SUBSYS_ID");
          __SEARCH_EXPRS.put("SUBSYS_NAME", "C.SUBSYS_NAME");
          __SEARCH_EXPRS.put("UNIT_ID", "A.UNIT_ID");
          __SEARCH_EXPRS.put("UNIT_CODE", "B.UNIT_CODE");
          __SEARCH_EXPRS.put("UNIT_NAME", "B.UNIT_NAME");
          __SEARCH_EXPRS.put("OBJ_TYPE", "A.OBJ_TYPE");
          __SEARCH_EXPRS.put("FROM_KEY", "A.FROM_KEY");
          __SEARCH_EXPRS.put("TO_KEY", "A.TO_KEY");
          __SEARCH_EXPRS.put("UPD_TYPE", "A.UPD_TYPE");
          __SEARCH_EXPRS.put("GEN_TIME", "A.GEN_TIME");

          RecordSet __RESULT_SET = (RecordSet)result.value;
          NamedStatement ns = new NamedStatement(TxUnit.getConnection());
          // composeSql gets the base query, A.SUBSYS_ID, contextKey and the search map and leaves
          // ns prepared to run.
          ProvideHelper.composeSql(ns, DOWNLOAD_CONTROL_SELECT_SQL, "", "", "",
                                   "A.SUBSYS_ID", contextKey, __SEARCH_EXPRS);
          RecordSetHelper.loadFromResultSet(ns.executeQuery(), __RESULT_SET);

          ns.close();

          return true;
        } catch (Exception ex) {
          ExceptionFormat.format(ex, errorWord);

          return false;
        }

    }

    /**
     * Returns true after saving, or false with errorWord filled; nothing is written if a right is
     * refused, because every check runs before the save.
     */
    public boolean flush(Object deltaRecordSet, VariantHolder<Object> resultRecordSet,
                         VariantHolder<String> errorWord) {
        try {
            DeltaRecordSet __DELTA_RECORD_SET = (DeltaRecordSet) deltaRecordSet;

            SysUserPaHome __PA_HOME = (SysUserPaHome)WaiterFactory.getWaiter(
            SysUserPaHome.class);
            boolean b_add = false;
            boolean b_modify = false;
            boolean b_delete = false;

            // Record states: 1 = added, 2 = modified, 3 = deleted
            for (int i = 0; i < __DELTA_RECORD_SET.recordCount(); i++) {
                // Each right is checked at most once, on the first record in that state. For
                // example, a delta of two added rows and one deleted row validates only ADD and
                // DELETE.
                if (__DELTA_RECORD_SET.getState(i) == 1) {

                    if (!b_add) {
                        b_add = true;
                        if (!__PA_HOME.validate(null, "SYS_DOWNLOAD_CONTROL_ADD",
                                               Global.UNKNOWN_ID, errorWord)) {
                            throw new Exception(errorWord.value);
                        }
                    }
                } else if (__DELTA_RECORD_SET.getState(i) == 2) {

                    if (!b_modify) {
                        b_modify = true;
                        if (!__PA_HOME.validate(null, "SYS_DOWNLOAD_CONTROL_MODIFY",
                                               Global.UNKNOWN_ID, errorWord)) {
                            throw new Exception(errorWord.value);
                        }
                    }
                } else if (__DELTA_RECORD_SET.getState(i) == 3) {

                    if (!b_delete) {
                        b_delete = true;
                        if (!__PA_HOME.validate(null, "SYS_DOWNLOAD_CONTROL_DELETE",
                                               Global.UNKNOWN_ID, errorWord)) {
                            throw new Exception(errorWord.value);
                        }
                    }
                }

                // Once all three rights have been checked, later records cannot trigger another
                // check, so the scan stops.
                if (b_add && b_modify && b_delete) {
                    break;
                }
            }

            SysInformationHome siHome = (SysInformationHome)WaiterFactory.
                getWaiter(SysInformationHome.class);
            // One time value is used for the whole batch, so every added and modified row gets the
            // same GEN_TIME; deleted rows are skipped.
            Date now = siHome.now();
            for (int i = 0; i < __DELTA_RECORD_SET.recordCount(); i++) {

                if (__DELTA_RECORD_SET.getState(i) != 3) {
                    __DELTA_RECORD_SET.getNewRecord(i).getField("GEN_TIME").setTimestamp(now);
                }
            }

            // The delta is written to SYS_DCT on the transaction's connection, with no child
            // tables.
            ResolveHelper __RESOLVE_HELPER = new ResolveHelper();

            __RESOLVE_HELPER.db = TxUnit.getConnection();
            __RESOLVE_HELPER.table = "SYS_DCT";
            __RESOLVE_HELPER.childTables = null;
            __RESOLVE_HELPER.option = 1;
            __RESOLVE_HELPER.save((DeltaRecordSet) deltaRecordSet);

            DeltaRecordSet __SAR_RS = new DeltaRecordSet();

            // The copy is made after stamping and saving, so the rows returned to the caller carry
            // the new GEN_TIME.
            RecordSetHelper.saveToDeltaRecordSet(__DELTA_RECORD_SET, __SAR_RS);
            resultRecordSet.value = __SAR_RS;

            /* Audit operation */
            SysAuditHome __AUDIT_HOME = (SysAuditHome)WaiterFactory.getWaiter(
            SysAuditHome.class);
            // Only deletions are audited, once per deleted row, with SUBSYS_ID, UNIT_CODE,
            // OBJ_TYPE, FROM_KEY and TO_KEY taken from the old record.
            for (int i = 0; i < __DELTA_RECORD_SET.recordCount(); i++) {
                if (__DELTA_RECORD_SET.getState(i) == 3) {
                    __AUDIT_HOME.audit(
                    null, "SYS_DOWNLOAD_CONTROL_DELETE", new Object[] { __DELTA_RECORD_SET.
                    getOldRecord(i).getField("SUBSYS_ID").
                    getString(), __DELTA_RECORD_SET.getOldRecord(i).getField(
                    "UNIT_CODE").getString(),
                    __DELTA_RECORD_SET.getOldRecord(i).getField("OBJ_TYPE").
                    getString(), __DELTA_RECORD_SET.getOldRecord(i).getField(
                    "FROM_KEY").getString(), __DELTA_RECORD_SET.getOldRecord(i).
                    getField("TO_KEY").getString() });
                }
            }

            return true;
        } catch (Exception ex) {
          ExceptionFormat.format(ex, errorWord);
          // Requests rollback of the TxUnit transaction before reporting false, whichever step
          // failed.
          TxUnit.setRollback();

          return false;
        }

    }

    /**
     * For each target subsystem, deletes the existing entry for the same unit, object type and key
     * range, then inserts one with updType and the current time. With subsysIds null, every
     * subsystem in SYS_SUBSYS is targeted; an empty array writes nothing. Exceptions reach the
     * caller.
     */
    public void register(String[] subsysIds, BigDecimal unitId, String objType,
                         String fromKey, String toKey, String updType) throws
            Exception {
        SysInformationHome siHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.
                class);
        Date now = siHome.now();

        // Fourteen digits, from the year down to the seconds, used only in the SQL text of the
        // all-subsystems insert.
        String date_time = new SimpleDateFormat("yyyyMMddHHmmss").format(now);

        NamedStatement ns = new NamedStatement(TxUnit.getConnection());

        if (subsysIds != null) {
            for (int i=0;i<subsysIds.length;i++) {
// ns alternates between the DELETE and the INSERT, so each is prepared again on every pass.
// Deleting first means that after the pair runs, exactly one row matches that subsystem, unit,
// object type and key range.
ns.prepare("DELETE FROM SYS_DCT WHERE SUBSYS_ID = :SUBSYS_ID AND UNIT_ID = "
+ ":UNIT_ID AND OBJ_TYPE = :OBJ_TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY");
                ns.setString("SUBSYS_ID", subsysIds[i]);
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("OBJ_TYPE", objType);
                ns.setString("FROM_KEY", fromKey);
                ns.setString("TO_KEY", toKey);
                ns.executeUpdate();

ns.prepare("INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY,"
+ " UPD_TYPE, GEN_TIME) VALUES (:SUBSYS_ID, :UNIT_ID, :OBJ_TYPE, :FROM_KEY, :TO_K"
+ "EY, :UPD_TYPE, :GEN_TIME)");
                ns.setString("SUBSYS_ID", subsysIds[i]);
                ns.setBigDecimal("UNIT_ID", unitId);
                ns.setString("OBJ_TYPE", objType);
                ns.setString("FROM_KEY", fromKey);
                ns.setString("TO_KEY", toKey);
                ns.setString("UPD_TYPE", updType);
                // The same instant is bound for every subsystem in this call.
                ns.setTimestamp("GEN_TIME", new Timestamp(now.getTime()));
                ns.executeUpdate();
            }
        } else {
// Without a subsystem list, one delete drops the matching entry for every subsystem at once.
ns.prepare("DELETE FROM SYS_DCT WHERE UNIT_ID = :UNIT_ID AND OBJ_TYPE = :OBJ_"
+ "TYPE AND FROM_KEY = :FROM_KEY AND TO_KEY = :TO_KEY");
            ns.setBigDecimal("UNIT_ID", unitId);
            ns.setString("OBJ_TYPE", objType);
            ns.setString("FROM_KEY", fromKey);
            ns.setString("TO_KEY", toKey);
            ns.executeUpdate();

// INSERT ... SELECT writes one row per SYS_SUBSYS row with its values built into the SQL text:
// strings go through escapeLiteral, the unit goes through toPlainString so no exponent form
// appears, and date_time goes to $STRTODATETIME$.
ns.prepare("INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_K"
+ "EY, UPD_TYPE, GEN_TIME) SELECT SUBSYS_ID, " + unitId.toPlainString()
+ ", '" + escapeLiteral(objType) + "', '" + escapeLiteral(fromKey) + "', '" + escapeLiteral(toKey)
+ "', '" + escapeLiteral(updType)
+ "', $STRTODATETIME$('" + date_time + "') FROM SYS_SUBSYS");
            ns.executeUpdate();
        }

        ns.close();
    }

    /* Doubles single quotes so the value can be embedded in a SQL string literal */
    private static String escapeLiteral(String value) {
        // For example, AB'C becomes AB''C; a null value is returned unchanged as null.
        return value == null ? null : value.replace("'", "''");
    }
}
