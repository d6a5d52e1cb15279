/*
 * Maintains code tables: SYS_CODE holds code types, SYS_CODE_DTL their detail codes and
 * SYS_CODE_DTL_L per-language descriptions of those details. Read methods fill RecordSets built
 * from the shared query constants. Write methods check a SYS_CODE_* privilege through
 * SysUserPaHome, save through ResolveHelper on the TxUnit connection and mark the transaction for
 * rollback on failure. After every successful write they register a SYS_CODE entry with
 * SysDownloadControlHome, and deletions are recorded through SysAuditHome. The localized readers
 * take the language from ThreadLocale via LanguageCode and fall back to the default description
 * when no translation row exists.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.ThreadLocale;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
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
import com.jalratro.workbench.config.homeintf.SysCodeHome;
import com.jalratro.workbench.config.types.LanguageCode;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysCodeWaiter implements SysCodeHome {
    /**
     * Carries no WHERE clause so that getStructure, get and list can each append their own
     * condition or filter.
     */
    private final static String CODE_TYPE_QUERY =
            "SELECT CODE_TYPE, DESCRIPTION, IS_DOMAIN, UNIT_IDP, CODE_LEN " +
            "FROM SYS_CODE";
    private final static String CODE_DETAIL_QUERY =
            "SELECT CODE, DESCRIPTION, SEQ_NUM FROM SYS_CODE_DTL";

    public SysCodeWaiter() {
    }

    /**
     * Returns empty record sets that still carry the column layout: "WHERE 1 = 2" matches no row
     * but the result set still describes the columns. When result.value is null a pair of
     * TransientRecordSets is created; a caller-supplied array may hold null in either slot to skip
     * that query.
     */
    public boolean getStructure(VariantHolder<Object> result,
                                VariantHolder<String> error) {
        try {
            if (result.value == null) {
                result.value = new RecordSet[]{new TransientRecordSet(),
                             new TransientRecordSet()};
            }
            RecordSet rs = ((RecordSet[]) result.value)[0];
            RecordSet rs1 = ((RecordSet[]) result.value)[1];
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            if (rs != null) {
                st.prepare(CODE_TYPE_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
            }
            if (rs1 != null) {
                st.prepare(CODE_DETAIL_QUERY + " WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rs1);
            }
            st.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    /**
     * Unlike the other methods, a database failure is thrown as RemoteException instead of being
     * written to error. Passing a null result turns the call into an existence check only.
     */
    public boolean get(Object codeType, VariantHolder<Object> result,
                       VariantHolder<String> error) throws RemoteException {
        try {
            String ct = (String) codeType;
            if (result != null) {
                if (result.value == null) {
                    result.value = new RecordSet[]{new TransientRecordSet(),
                                 new TransientRecordSet()};
                }
            }
            boolean statue = false;
            // With a null result both slots stay null, so the existence test below falls back to
            // reading the raw result set.
            RecordSet rs = result != null? ((RecordSet[]) result.value)[0] : null;
            RecordSet rs1 = result != null? ((RecordSet[]) result.value)[1] : null;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare(CODE_TYPE_QUERY + " WHERE CODE_TYPE = :CODE_TYPE");
            st.setString("CODE_TYPE", ct);
            ResultSet tmpRs = st.executeQuery();
            if (rs != null) {
                RecordSetHelper.loadFromResultSet(tmpRs, rs);
                statue = rs.recordCount() > 0;
            }
            else {
                // The result set is not handed to a loader on this branch, so it is closed here.
                statue = tmpRs.next();
                tmpRs.close();
            }
            // Detail codes are fetched only for an existing type, ordered by SEQ_NUM with CODE
            // breaking ties.
            if (statue) {
                if (rs1 != null) {
                    st.prepare(CODE_DETAIL_QUERY +
                               " WHERE CODE_TYPE = :CODE_TYPE ORDER BY SEQ_NUM, CODE");
                    st.setString("CODE_TYPE", ct);
                    RecordSetHelper.loadFromResultSet(st.executeQuery(), rs1);
                }
            }
            else {
                // A missing type is reported through error with the localized unknown-object
                // message naming the SYS_CODE caption and the requested type, and the method
                // returns false without throwing.
                error.value = MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_UNKNOWN_OBJECT"),
                        DataModel.getDefault().getCaption("SYS_CODE"), ct);
            }
            st.close();
            return statue;
        } catch (Exception ex) {
            throw new RemoteException(ExceptionFormat.format(ex));
        }
    }

    /**
     * result.value must already be a RecordSet. ProvideHelper.composeSql builds the final
     * statement from CODE_TYPE_QUERY, the filter and "CODE_TYPE".
     */
    public boolean list(Object filter, VariantHolder<Object> result,
                        VariantHolder<String> error) {
        try {
            RecordSet rs = (RecordSet) result.value;
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            ProvideHelper.composeSql(st, CODE_TYPE_QUERY, "", "", "",
                                     "CODE_TYPE", filter, null);
            RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
            st.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    public boolean flush(Object changes, VariantHolder<Object> result,
                         VariantHolder<String> error) {
        try {
            DeltaRecordSet drs = (DeltaRecordSet) changes;
            boolean addPrivilege = false;
            boolean modifyPrivilege = false;
            boolean removePrivilege = false;
            SysUserPaHome userPa = (SysUserPaHome) WaiterFactory.getWaiter(
                    SysUserPaHome.class);
            // Each privilege is validated at most once, whatever the number of rows in that state.
            // For example, rows in states 1, 1, 3 trigger one SYS_CODE_ADD and one SYS_CODE_DELETE
            // check and no modify check. The loop stops early once all three privileges are
            // granted, and rows in any other state need none.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 1) {
                    if (!addPrivilege) {
                        if (!userPa.validate(null, "SYS_CODE_ADD",
                                             Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        addPrivilege = true;
                    }
                }
                else if (drs.getState(i) == 2) {
                    if (!modifyPrivilege) {
                        if (!userPa.validate(null, "SYS_CODE_MODIFY",
                                             Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        modifyPrivilege = true;
                    }
                }
                else if (drs.getState(i) == 3) {
                    if (!removePrivilege) {
                        if (!userPa.validate(null, "SYS_CODE_DELETE",
                                             Global.UNKNOWN_ID, error)) {
                            throw new Exception(error.value);
                        }
                        removePrivilege = true;
                    }
                }
                if (addPrivilege && modifyPrivilege && removePrivilege) {
                    break;
                }
            }
            // Saves the code types with SYS_CODE_DTL named as their child table.
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CODE";
            rh.childTables = new String[]{
                             "SYS_CODE_DTL"};
            rh.option = 1;
            rh.save((DeltaRecordSet) changes);
            result.value = null;
            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
                    register(null, Global.GLOBAL_ID, "SYS_CODE", "*",
                             "*", "O");
            SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(
                    SysAuditHome.class);
            // Auditing runs only after the save has succeeded, with one SYS_CODE_DELETE entry per
            // row in state 3, keyed by its CODE_TYPE.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 3) {
                    Record rec = drs.getNewRecord(i);
                    audit.audit(null, "SYS_CODE_DELETE", new Object[]{rec.getField("CODE_TYPE").getString()});
                }
            }
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            // Marks the shared TxUnit transaction for rollback, so writes already made in this
            // call are not kept when a later step fails.
            TxUnit.setRollback();
            return false;
        }

    }

    /**
     * changes must be an array of two DeltaRecordSets: element 0 holds the code type rows and
     * element 1 the detail rows. keyChanged is set to codeKey, and that value is used as CODE_TYPE
     * for both saves. The header is saved before the details.
     */
    public boolean add(Object codeKey, Object changes, VariantHolder<Object> keyChanged,
                     VariantHolder<Object> result, VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CODE_ADD",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            keyChanged.value = codeKey;
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CODE";
            rh.childTables = new String[]{"SYS_CODE_DTL"};
            rh.option = 1;
            DeltaRecordSet code = ((DeltaRecordSet[]) changes)[0];
            DeltaRecordSet codeDetail = ((DeltaRecordSet[]) changes)[1];
            HashMap fmap = new HashMap();
            fmap.put("CODE_TYPE", keyChanged.value);
            rh.foreignKeyValues = fmap;
            rh.save(code);
            // The same helper and foreignKeyValues are reused for the details; clearing
            // childTables keeps the detail save from treating SYS_CODE_DTL as having children.
            rh.table = "SYS_CODE_DTL";
            rh.childTables = null;
            rh.save(codeDetail);
            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
                    register(null, Global.GLOBAL_ID, "SYS_CODE", "*",
                             "*", "O");
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean modify(Object codeKey, Object changes, VariantHolder<Object> keyChanged,
                        VariantHolder<Object> result, VariantHolder<String> error) {
        // A null keyChanged means the key is not being renamed. This defaulting happens before the
        // try block.
        if (keyChanged.value == null) {
            keyChanged.value = codeKey;
        }
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CODE_MODIFY",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CODE";
            rh.childTables = new String[]{"SYS_CODE_DTL"};
            rh.option = 1;
            // A renamed key is applied before the saves so both sets are written under the new
            // key. For example, codeKey "A" with keyChanged "B" calls changeKey("A", "B"), and
            // then both saves carry CODE_TYPE "B".
            if (!codeKey.equals(keyChanged.value)) {
                rh.changeKey(codeKey, keyChanged.value);
            }
            DeltaRecordSet code = ((DeltaRecordSet[]) changes)[0];
            DeltaRecordSet codeDetail = ((DeltaRecordSet[]) changes)[1];
            HashMap fmap = new HashMap();
            fmap.put("CODE_TYPE", keyChanged.value);
            rh.foreignKeyValues = fmap;
            rh.save(code);
            rh.table = "SYS_CODE_DTL";
            rh.childTables = null;
            rh.save(codeDetail);
            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
                    register(null, Global.GLOBAL_ID, "SYS_CODE", "*",
                             "*", "O");
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    public boolean remove(Object codeType, VariantHolder<String> error) {
        try {
            if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
                validate(null, "SYS_CODE_DELETE",
                         Global.UNKNOWN_ID, error)) {
                throw new Exception(error.value);
            }
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CODE";
            rh.childTables = new String[]{"SYS_CODE_DTL"};
            // childTables is set so that removeByKey covers SYS_CODE_DTL as well as the SYS_CODE
            // row.
            rh.removeByKey(codeType);
            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
                    register(null, Global.GLOBAL_ID, "SYS_CODE", "*",
                             "*", "O");
            SysAuditHome audit = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);
            audit.audit(null, "SYS_CODE_DELETE", new Object[]{codeType});
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns every detail code of the type with its default text as DFLT_DESCRIPTION and the
     * translation for langCode as DESCRIPTION. The left outer join keeps codes that have no
     * translation, with DESCRIPTION left null for them. result.value is replaced by a new
     * TransientRecordSet.
     */
    public boolean listLanguageDetail(String type, String langCode,
                              VariantHolder<Object> result,
                              VariantHolder<String> error) throws RemoteException {
        try {
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT A.CODE, A.DESCRIPTION AS DFLT_DESCRIPTION, B.DESCRIPTION AS " +
                       "DESCRIPTION, A.SEQ_NUM FROM SYS_CODE_DTL A " +
                       "LEFT OUTER JOIN SYS_CODE_DTL_L B  ON (A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE " +
                       "AND B.LANG_CODE = :LANG_CODE) WHERE A.CODE_TYPE = :CODE_TYPE ORDER BY A.SEQ_NUM");
            st.setString("LANG_CODE", langCode);
            st.setString("CODE_TYPE", type);
            TransientRecordSet rt = new TransientRecordSet();
            result.value = rt;

            RecordSetHelper.loadFromResultSet(st.executeQuery(), rt);
            st.close();
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            return false;
        }
    }

    public boolean flushLanguageDetail(String type, String langCode,
            Object changes,
            VariantHolder<Object> result,
            VariantHolder<String> error) throws RemoteException {
        try {
            DeltaRecordSet drs = (DeltaRecordSet) changes;
            HashMap fmap = new HashMap();

            // Client inserts and deletes are discarded (state 0), and a modified row's state is
            // rewritten from whether a translation existed before and after. Old "" to new "Hola"
            // becomes state 1, old "Hola" to new "" becomes state 3, empty to empty becomes state
            // 0, and non-empty to non-empty stays state 2.
            for (int i = 0; i < drs.recordCount(); i++) {
                if (drs.getState(i) == 1 ||drs.getState(i) == 3) {
                    drs.setState(i, 0);
                }
                else if (drs.getState(i) == 2) {
                    String n = drs.getNewRecord(i).getField("DESCRIPTION").getString();
                    String o = drs.getOldRecord(i).getField("DESCRIPTION").getString();

                    if ((o == null || o.length() == 0) &&
                        (n != null && n.length() != 0)) {
                        drs.setState(i, 1);
                    }
                    else if ((o != null && o.length() != 0) &&
                               (n == null || n.length() == 0)) {
                        drs.setState(i, 3);
                    }
                    else if ((o == null || o.length() == 0) &&
                               (n == null || n.length() == 0)) {
                        drs.setState(i, 0);
                    }
                }
            }
            ResolveHelper rh = new ResolveHelper();
            rh.db = TxUnit.getConnection();
            rh.table = "SYS_CODE_DTL_L";

            // The code type and language come from the arguments, not from the rows, and are
            // passed to ResolveHelper as foreignKeyValues for every saved translation row.
            HashMap keyMap = new HashMap();
            keyMap.put("CODE_TYPE", type);
            keyMap.put("LANG_CODE", langCode);
            rh.foreignKeyValues = keyMap;
            // fmap is always empty here.
            rh.map = fmap;
            rh.option = 2;
            rh.save((DeltaRecordSet) changes);
            result.value = null;
            ((SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class)).
                    register(null, Global.GLOBAL_ID, "SYS_CODE", "*",
                             "*", "O");
            return true;
        } catch (Exception ex) {
            ExceptionFormat.format(ex, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns the translation for the thread's language or, when none exists, the default
     * description. The result is "" when no detail row matches or when any exception occurs.
     */
    public String getCodeDescription(String codeType, String codeValue) {
        try {
            String langCode = LanguageCode.getCode(ThreadLocale.get().toString());
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT $IIF$(B.DESCRIPTION IS NULL, A.DESCRIPTION, B.DESCRIPTION) " +
                       "AS DESCRIPTION FROM SYS_CODE_DTL A " +
                       "LEFT OUTER JOIN SYS_CODE_DTL_L B ON (A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE " +
                       "AND B.LANG_CODE = :LANG_CODE) " +
                       "WHERE A.CODE_TYPE = :CODE_TYPE AND A.CODE = :CODE");
            st.setString("CODE_TYPE", codeType);
            st.setString("CODE", codeValue);
            st.setString("LANG_CODE", langCode);
            String s = "";
            ResultSet rs = st.executeQuery();
            if(rs.next()){
               s = rs.getString("DESCRIPTION");
            }
            st.close();
            return s;
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Prepares one statement and rebinds only CODE_TYPE for each requested type, so result[i]
     * holds the codes of type[i]. For example, {"X", "Y"} yields the X codes at index 0 and the Y
     * codes at index 1. On failure the method returns false and leaves error unset.
     */
    public boolean getDetailSets(String[] type,
            VariantHolder<Object[]> result,
            VariantHolder<String> error) {
        try {
            result.value = new RecordSet[type.length];
            String langCode = LanguageCode.getCode(ThreadLocale.get().toString());
            NamedStatement st = new NamedStatement(TxUnit.getConnection());
            st.prepare("SELECT A.CODE, $IIF$(B.DESCRIPTION IS NULL, A.DESCRIPTION, B.DESCRIPTION) " +
                       "AS DESCRIPTION, A.SEQ_NUM FROM SYS_CODE_DTL A " +
                       "LEFT OUTER JOIN SYS_CODE_DTL_L B  ON (A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE " +
                       "AND B.LANG_CODE = :LANG_CODE) WHERE A.CODE_TYPE = :CODE_TYPE ORDER BY A.SEQ_NUM");
            st.setString("LANG_CODE", langCode);
            for (int i = 0; i < type.length; i++) {
                st.setString("CODE_TYPE", type[i]);
                TransientRecordSet rs = new TransientRecordSet();
                ((RecordSet[]) result.value)[i] = rs;
                RecordSetHelper.loadFromResultSet(st.executeQuery(), rs);
            }
            st.close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * result.value must already be a RecordSet. All detail codes of every type are loaded at once
     * with localized descriptions, grouped by CODE_TYPE and then ordered by SEQ_NUM and CODE.
     */
    public boolean listAllDetail(VariantHolder<Object> result,
            VariantHolder<String> error) {
        try {
           RecordSet r = (RecordSet)result.value;
           String langCode = LanguageCode.getCode(ThreadLocale.get().toString());
           NamedStatement st = new NamedStatement(TxUnit.getConnection());
           st.prepare("SELECT A.CODE_TYPE, A.CODE, $IIF$(B.DESCRIPTION IS NULL, A.DESCRIPTION, B.DESCRIPTION) " +
                       "AS DESCRIPTION, A.SEQ_NUM FROM SYS_CODE_DTL A " +
                       "LEFT OUTER JOIN SYS_CODE_DTL_L B  ON (A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE " +
                       "AND B.LANG_CODE = :LANG_CODE) ORDER BY A.CODE_TYPE, A.SEQ_NUM, A.CODE");
           st.setString("LANG_CODE", langCode);
           RecordSetHelper.loadFromResultSet(st.executeQuery(), r);
           st.close();
           return true;
        }
        catch (Exception ex) {
           ExceptionFormat.format(ex, error);
           return false;
        }
    }
}
