/*
 * Serves personnel records stored in SYS_PRSNL to remote callers: reading one record, listing
 * many, adding, modifying, soft-deleting and renaming the code. Reads share one base query that
 * joins the controlling unit and the operator. Writes go through ResolveHelper after the owner
 * unit, operator and update time are filled in from the session context. Add, modify and remove
 * each first check a permission through SysUserPaHome, and after saving register the personnel map
 * with the download control service. All database work uses TxUnit's connection; failed writes
 * call TxUnit.setRollback so the surrounding transaction is undone.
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
import com.jalratro.workbench.document.homeintf.SysPersonnelHome;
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
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Most methods report failure by returning false with a message in the error holder; get is the
 * exception and throws RemoteException.
 */
public class SysPersonnelWaiter implements SysPersonnelHome {
    /**
     * Loaded from a bundle named after this class's package plus ".Res"; in this class it supplies
     * only MSG_UNKNOWN_PERSONNEL for getCode and getId.
     */
    private static final ResourceBundle resources = ResourceBundle
            .getBundle(SysPersonnelWaiter.class.getPackage().getName() + ".Res");

    /**
     * Ends with a space so callers can append "WHERE ..." directly. The left outer joins keep a
     * person who has no controlling unit or operator, with the joined code and name columns
     * returned as null. The aliases here must match the keys of the column map built in list.
     */
    private static final String baseQuery = "SELECT A.PRSNL_ID, A.PRSNL_CODE, A.SURNAME, A.GIVEN_NAME, A.FULL_NAME, A.GENDER, A.ID_TYPE, A.ID_NUM, A.OFFICE_NUM, A.MOBILE_NUM "
            + ",A.HOME_NUM, A.FAX_NUM, A.TLGP_NUM, A.EMAIL_ADDR, A.IM_ID, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, A.SHARED "
            + ",A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE, B.UNIT_NAME AS CTRL_UNIT_NAME, A.SEQ_NUM, A.INPUT_CODE, A.UPD_TIME, A.REMARKS, A.PRSNL_STATUS, A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME FROM "
            + "((SYS_PRSNL A LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID=B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)) ";

    /**
     * Caches the SHIELD_INACTIVE_PERSONNEL parameter for get; null means it has not been read yet.
     * Once set, nothing in this class resets it, so later parameter changes are not seen by this
     * class.
     */
    private static Boolean shieldInactive = null;

    /**
     * Fills data with an empty record set that has the columns of the base query, creating the
     * record set when the caller passes none.
     */
    public boolean getStructure(VariantHolder<Object> data,
            VariantHolder<String> error) {
        try {
            if (data.value == null)
                data.value = new TransientRecordSet();
            RecordSet r = (RecordSet) data.value;
            NamedStatement q = new NamedStatement(TxUnit.getConnection());
            if (r != null) {
                // The condition 1 = 2 matches no row, so only the column layout of the result is
                // loaded.
                q.prepare(baseQuery + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(q.executeQuery(), r);
            }
            q.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Index is either a BigDecimal id or a String code; data may be null, and then the method only
     * tells whether a matching row exists.
     */
    public boolean get(Object index, VariantHolder<Object> data,
            VariantHolder<String> error) throws RemoteException {
        try {
            if (data != null && data.value == null)
                data.value = new TransientRecordSet();
            RecordSet r = null;
            if (data != null)
                r = (RecordSet) data.value;

            // Lookups by code honour the SHIELD_INACTIVE_PERSONNEL parameter; lookups by id only skip deleted rows
            boolean actived = !(index instanceof BigDecimal);
            // Worked cases: an id lookup keeps actived false and so matches PRSNL_STATUS <> 'D'; a
            // code lookup with the parameter true matches only PRSNL_STATUS = 'A', and with it
            // false matches any status except 'D'.
            if (actived) {
                // The parameter is read at most once here, on the first code lookup, and then
                // reused.
                if (shieldInactive == null) {
                    SysParameterHome ph = (SysParameterHome) WaiterFactory
                            .getWaiter(SysParameterHome.class);
                    shieldInactive = BoolStr.getBoolean(ph
                            .getValue("SHIELD_INACTIVE_PERSONNEL"));
                }
                actived = shieldInactive;
            }

            String sql = baseQuery + "WHERE ";
            if (index instanceof BigDecimal)
                sql += "A.PRSNL_ID = :PRSNL_ID";
            else if (index instanceof String)
                sql += "A.PRSNL_CODE = :PRSNL_CODE AND (A.SHARED = :SHARED OR A.CTRL_UNIT_ID = :CTRL_UNIT_ID)";
            sql += actived ? " AND A.PRSNL_STATUS = :PRSNL_STATUS" : " AND A.PRSNL_STATUS <> :PRSNL_STATUS";
            NamedStatement q = new NamedStatement(TxUnit.getConnection());
            q.prepare(sql);
            if (index instanceof BigDecimal)
                q.setBigDecimal("PRSNL_ID", (BigDecimal) index);
            else {
                q.setString("PRSNL_CODE", (String) index);
                q.setString("SHARED", "T");
                q.setBigDecimal(
                        "CTRL_UNIT_ID",
                        (BigDecimal) WaiterFactory.getSession().getContext()
                                .getTopic("OWNER_ID"));
            }
            // The bound value goes with the operator chosen above: "A" with =, and "D" with <>.
            q.setString("PRSNL_STATUS", actived ? "A" : "D");
            ResultSet rs = q.executeQuery();
            boolean hit;
            // With a record set, every matching row is loaded and the count decides the hit;
            // without one, only the first row is probed and the result set is closed here.
            if (r != null) {
                RecordSetHelper.loadFromResultSet(rs, r);
                hit = r.recordCount() > 0;
            } else {
                hit = rs.next();
                rs.close();
            }
            q.close();

            // The error holder must be non-null when no row matches; the message uses the data
            // model's unknown-object sentence with the SYS_PRSNL caption and the index.
            if (!hit)
                error.value = MessageFormat
                        .format(
                                DataModel.getDefault().getSentence(
                                        "MSG_UNKNOWN_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "SYS_PRSNL"), index);
            return hit;
        } catch (Exception e) {
            // Any failure, including SQL errors, is rethrown as RemoteException with the formatted
            // message.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Loads into data the persons matching the filter in index, after checking the
     * SYS_PERSONNEL_VIEW permission; data.value must already hold a record set.
     */
    public boolean list(Object index, VariantHolder<Object> data,
            VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "SYS_PERSONNEL_VIEW", Global.UNKNOWN_ID,
                            error))
                throw new Exception(error.value);
            RecordSet r = (RecordSet) data.value;
            // Maps each field name a filter may use to the SQL expression it stands for in the
            // base query.
            Map<String, String> m = new HashMap<String, String>();
            // A filter on OWNER_ID is compared against SOME over the person's rows in
            // SYS_PRSNL_OWNER, so it matches when any owner row of that person satisfies it.
            m.put("OWNER_ID", "SOME (SELECT OWNER_ID FROM SYS_PRSNL_OWNER Z WHERE A.PRSNL_ID = Z.PRSNL_ID)");
            m.put("PRSNL_ID", "A.PRSNL_ID");
            m.put("PRSNL_CODE", "A.PRSNL_CODE");
            m.put("SURNAME", "A.SURNAME");
            m.put("GIVEN_NAME", "A.GIVEN_NAME");
            m.put("FULL_NAME", "A.FULL_NAME");
            m.put("GENDER", "A.GENDER");
            m.put("ID_TYPE", "A.ID_TYPE");
            m.put("ID_NUM", "A.ID_NUM");
            m.put("OFFICE_NUM", "A.OFFICE_NUM");
            m.put("MOBILE_NUM", "A.MOBILE_NUM");
            m.put("HOME_NUM", "A.HOME_NUM");
            m.put("FAX_NUM", "A.FAX_NUM");
            m.put("TLGP_NUM", "A.TLGP_NUM");
            m.put("EMAIL_ADDR", "A.EMAIL_ADDR");
            m.put("IM_ID", "A.IM_ID");
            m.put("POSTCODE", "A.POSTCODE");
            m.put("PROVINCE", "A.PROVINCE");
            m.put("CITY", "A.CITY");
            m.put("DISTRICT", "A.DISTRICT");
            m.put("ADDRESS", "A.ADDRESS");
            m.put("SHARED", "A.SHARED");
            m.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
            m.put("CTRL_UNIT_CODE", "B.UNIT_CODE");
            m.put("CTRL_UNIT_NAME", "B.UNIT_NAME");
            m.put("SEQ_NUM", "A.SEQ_NUM");
            m.put("INPUT_CODE", "A.INPUT_CODE");
            m.put("UPD_TIME", "A.UPD_TIME");
            m.put("REMARKS", "A.REMARKS");
            m.put("PRSNL_STATUS", "A.PRSNL_STATUS");
            m.put("OPR_ID", "A.OPR_ID");
            m.put("OPR_CODE", "C.PRSNL_CODE");
            m.put("OPR_NAME", "C.FULL_NAME");
            NamedStatement q = new NamedStatement(TxUnit.getConnection());
            // Gives ProvideHelper the base query, a fixed condition, index and the column map. The
            // fixed condition leaves out deleted rows and keeps only shared persons or those
            // controlled by the session owner unit.
            ProvideHelper
                    .composeSql(q, baseQuery, "A.PRSNL_STATUS <> :PRSNL_STATUS AND (A.SHARED = :SHARED OR A.CTRL_UNIT_ID = :CTRL_UNIT_ID)", "", "",
                            "A.PRSNL_CODE", index, m);
            // The three named parameters of the fixed condition are bound after composeSql has
            // built the statement text.
            q.setString("PRSNL_STATUS", "D");
            q.setString("SHARED", "T");
            q.setBigDecimal("CTRL_UNIT_ID", (BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
            RecordSetHelper.loadFromResultSet(q.executeQuery(), r);
            q.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Inserts the first new record of the delta as a new person, after checking the
     * SYS_PERSONNEL_ADD permission, and returns the new id in outIndex.
     */
    public boolean add(Object index, Object data,
            VariantHolder<Object> outIndex, VariantHolder<Object> conflict,
            VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "SYS_PERSONNEL_ADD", Global.UNKNOWN_ID,
                            error))
                throw new Exception(error.value);
            // Data must be a DeltaRecordSet; only its new record 0 is read and stamped.
            DeltaRecordSet r = (DeltaRecordSet) data;
            String sqlText = null;

            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            String code = null;

            SysRefNumberHome rh2 = (SysRefNumberHome) WaiterFactory
                    .getWaiter(SysRefNumberHome.class);
            SysInformationHome ih = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);
            // The id comes from the reference number service for PRSNL_ID in the global scope and
            // is written into the record before saving.
            BigDecimal newId = (BigDecimal) rh2.fetch("PRSNL_ID", Global.GLOBAL_ID, 1);
            outIndex.value = newId;
            r.getNewRecord(0).getField("PRSNL_ID")
                    .setNumber(newId);
            // An empty code is replaced by a generated one
            if (r.getNewRecord(0).getField("PRSNL_CODE")
                    .toString().equals("")) {
                // Example: id 1024 gives code "@1024".
                code = "@" + newId;
                r.getNewRecord(0).getField("PRSNL_CODE")
                        .setString(code);
            } else
                code = r.getNewRecord(0).getField("PRSNL_CODE").getString();
            // A record with no controlling unit is assigned the session owner unit, and its code
            // and name columns are filled to match.
            if (r.getNewRecord(0)
                    .getField("CTRL_UNIT_ID")
                    .isNull()) {
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_ID")
                        .setNumber(
                                (BigDecimal) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_ID"));
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_CODE")
                        .setString(
                                (String) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_CODE"));
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_NAME")
                        .setString(
                                (String) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_NAME"));
            }
            // The operator columns and update time are always overwritten with the current session
            // user and the current time from SysInformationHome.
            r.getNewRecord(0).getField("OPR_ID")
                    .setNumber(
                            (BigDecimal) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_ID"));
            r.getNewRecord(0).getField("OPR_CODE")
                    .setString(
                            (String) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_CODE"));
            r.getNewRecord(0).getField("OPR_NAME")
                    .setString(
                            (String) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_NAME"));
            r.getNewRecord(0).getField("UPD_TIME")
                    .setTimestamp(ih.now());
            // The resolver is given the table, the key value for PRSNL_ID and the deleted mark
            // PRSNL_STATUS = 'D' before save runs.
            rh.table = "SYS_PRSNL";
            rh.option = 1;
            Map<String, Object> fk = new HashMap<String, Object>();
            fk.put("PRSNL_ID", outIndex.value);
            rh.foreignKeyValues = fk;
            Map<String, String> deletedMark = new HashMap<String, String>();
            deletedMark.put("PRSNL_STATUS", "D");
            rh.deletedMarks = deletedMark;
            rh.save(r);
            // When asked, the caller gets a copy of the record set after saving, with the
            // generated id, code and stamped columns.
            if (conflict != null) {
                DeltaRecordSet newz = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(r, newz);
                conflict.value = newz;
            }

            // The saved person's map is registered with the download control service under its
            // code, using the same code for both code arguments.
            SysDataExchangePlugInHome dh = (SysDataExchangePlugInHome) WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome dch = (SysDownloadControlHome) WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);
            dch.register(dh.getPersonnelMap(newId), Global.GLOBAL_ID,
                    "SYS_PERSONNEL", code, code, "O");
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Updates the person whose BigDecimal id is index from the delta's new record 0, after
     * checking the SYS_PERSONNEL_MODIFY permission; outIndex returns the same id.
     */
    public boolean modify(Object index, Object data,
            VariantHolder<Object> outIndex, VariantHolder<Object> conflict,
            VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
                    .validate(null, "SYS_PERSONNEL_MODIFY", Global.UNKNOWN_ID,
                            error))
                throw new Exception(error.value);
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_PRSNL";
            rh.option = 1;
            outIndex.value = index;
            DeltaRecordSet r = (DeltaRecordSet) data;
            String sqlText = null;

            BigDecimal PrsnlId = (BigDecimal) index;
            // The code used for download registration is read from the new record before any
            // defaults are applied.
            String code = r.getNewRecord(0).getField("PRSNL_CODE").getString();

            SysInformationHome ih = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);

            // Same default as in add: a missing controlling unit becomes the session owner unit
            // with its code and name.
            if (r.getNewRecord(0)
                    .getField("CTRL_UNIT_ID")
                    .isNull()) {
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_ID")
                        .setNumber(
                                (BigDecimal) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_ID"));
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_CODE")
                        .setString(
                                (String) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_CODE"));
                r.getNewRecord(0)
                        .getField("CTRL_UNIT_NAME")
                        .setString(
                                (String) WaiterFactory.getSession().getContext()
                                        .getTopic("OWNER_NAME"));
            }
            // Operator and update time are stamped again on every modification.
            r.getNewRecord(0).getField("OPR_ID")
                    .setNumber(
                            (BigDecimal) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_ID"));
            r.getNewRecord(0).getField("OPR_CODE")
                    .setString(
                            (String) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_CODE"));
            r.getNewRecord(0).getField("OPR_NAME")
                    .setString(
                            (String) WaiterFactory.getSession().getContext()
                                    .getTopic("USER_NAME"));
            r.getNewRecord(0).getField("UPD_TIME")
                    .setTimestamp(ih.now());

            Map<String, Object> fk = new HashMap<String, Object>();
            fk.put("PRSNL_ID", outIndex.value);
            rh.foreignKeyValues = fk;
            rh.save(r);
            if (conflict != null) {
                DeltaRecordSet newz = new DeltaRecordSet();

                RecordSetHelper.saveToDeltaRecordSet(r, newz);
                conflict.value = newz;
            }

            SysDataExchangePlugInHome dh = (SysDataExchangePlugInHome) WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome dch = (SysDownloadControlHome) WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);
            // Re-registers the person for download under its code, as add does.
            dch.register(dh.getPersonnelMap(PrsnlId), Global.GLOBAL_ID, "SYS_PERSONNEL", code, code, "O");
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Soft-deletes the person with the BigDecimal id in index, after checking the
     * SYS_PERSONNEL_DELETE permission, then registers the person for download and writes an audit
     * entry.
     */
    public boolean remove(Object index, VariantHolder<String> error) {
        try {
            SysUserPaHome uh = (SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class);
            SysInformationHome ih = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);
            if (!uh.validate(null, "SYS_PERSONNEL_DELETE", Global.UNKNOWN_ID,
                    error))
                throw new Exception(error.value);
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_PRSNL";
            // The deleted mark sets status 'D' and stamps UPD_TIME with the current time.
            Map<String, Object> deletedMark = new HashMap<String, Object>();
            deletedMark.put("PRSNL_STATUS", "D");
            deletedMark.put("UPD_TIME", ih.now());
            rh.deletedMarks = deletedMark;
            rh.removeByKey(index);
            BigDecimal PrsnlId = (BigDecimal) index;
            // Reads the code after removeByKey; getCode throws when no row has this id, which
            // sends control to the catch and rolls back.
            String code = getCode(PrsnlId);
            SysDataExchangePlugInHome dh = (SysDataExchangePlugInHome) WaiterFactory
                    .getWaiter(SysDataExchangePlugInHome.class);
            SysDownloadControlHome dch = (SysDownloadControlHome) WaiterFactory
                    .getWaiter(SysDownloadControlHome.class);
            dch.register(dh.getPersonnelMap(PrsnlId), Global.GLOBAL_ID,
                    "SYS_PERSONNEL", code, code, "O");
            // The audit entry for SYS_PERSONNEL_DELETE carries the person's code as its only
            // argument.
            Object[] args = new Object[] { code };
            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
                    null, "SYS_PERSONNEL_DELETE", args);
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns the code of the first row with this id regardless of status, and throws with
     * MSG_UNKNOWN_PERSONNEL when no row is found or its code is null.
     */
    public String getCode(BigDecimal index) throws Exception {
        NamedStatement q = new NamedStatement(TxUnit.getConnection());
        String code = null;
        q.prepare("SELECT PRSNL_CODE FROM SYS_PRSNL WHERE PRSNL_ID = :PRSNL_ID");
        q.setBigDecimal("PRSNL_ID", index);
        ResultSet rs = q.executeQuery();
        if (rs.next())
            code = rs.getString("PRSNL_CODE");
        rs.close();
        q.close();
        if (code == null)
            throw new Exception(MessageFormat.format(resources
                    .getString("MSG_UNKNOWN_PERSONNEL"), index));
        return code;
    }

    /**
     * Returns the id of the first row returned for this code. It does not filter on status, so a
     * deleted row can match, and it throws with MSG_UNKNOWN_PERSONNEL when nothing is found.
     */
    public BigDecimal getId(String code) throws Exception {
        NamedStatement q = new NamedStatement(TxUnit.getConnection());
        BigDecimal id = null;
        q.prepare("SELECT PRSNL_ID FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE");
        q.setString("PRSNL_CODE", code);
        ResultSet rs = q.executeQuery();
        if (rs.next())
            id = rs.getBigDecimal("PRSNL_ID");
        rs.close();
        q.close();
        if (id == null)
            throw new Exception(MessageFormat.format(resources
                    .getString("MSG_UNKNOWN_PERSONNEL"), code));
        return id;
    }

    /**
     * Gives the person primaryKey a new code and fails with a duplicate message only when another
     * row still holds it and that row is not deleted. Unlike the other writers, it checks no
     * permission.
     */
    public boolean setCode(BigDecimal primaryKey, String code, VariantHolder<String> error) throws RemoteException {
        try {
            String sqlText;
            NamedStatement q = new NamedStatement(TxUnit.getConnection());
            q.prepare("SELECT PRSNL_ID, PRSNL_STATUS FROM SYS_PRSNL WHERE PRSNL_CODE = :PRSNL_CODE AND PRSNL_ID <> :PRSNL_ID");
            q.setString("PRSNL_CODE", code);
            q.setBigDecimal("PRSNL_ID", primaryKey);
            ResultSet rs = q.executeQuery();
            // Only the first other row holding the code is examined.
            boolean err = rs.next();
            if (err) {
                BigDecimal deletedId = rs.getBigDecimal("PRSNL_ID");
                boolean deleted = rs.getString("PRSNL_STATUS").equals("D");
                rs.close();
                // A deleted record holding the code gives it up so the code can be reused
                if (deleted) {
                    sqlText = "UPDATE SYS_PRSNL SET PRSNL_CODE = :PRSNL_CODE WHERE PRSNL_ID = :PRSNL_ID";
                    q.prepare(sqlText);
                    q.setBigDecimal("PRSNL_ID", deletedId);
                    q.setString("PRSNL_CODE", "#" + deletedId);
                    q.executeUpdate();
                    err = false;
                }
            } else
                rs.close();
            q.close();
            // The duplicate message uses the data model's object-exists sentence, the caption of
            // SYS_PRSNL.PRSNL_CODE and the requested code.
            if (err)
                throw new DataException(MessageFormat
                        .format(DataModel.getDefault().getSentence(
                                "MSG_OBJECT_HAS_EXISTED"), DataModel
                                .getDefault().getCaption(
                                        "SYS_PRSNL.PRSNL_CODE"),
                                code));
            // Runs only after any clash has been cleared, so this update always writes the
            // requested code.
            sqlText = "UPDATE SYS_PRSNL SET PRSNL_CODE = :PRSNL_CODE  WHERE PRSNL_ID = :PRSNL_ID";
            q.prepare(sqlText);
            q.setString("PRSNL_CODE", code);
            q.setBigDecimal("PRSNL_ID", primaryKey);
            q.executeUpdate();
            q.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
