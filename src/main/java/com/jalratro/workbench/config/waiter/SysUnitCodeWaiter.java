/*
 * Reads and saves per-unit code lists held in SYS_UNIT_CODE_DTL, and their per-language
 * descriptions held in SYS_UNIT_CODE_DTL_L, using the connection TxUnit supplies. The list methods
 * bind named parameters and fill a record set from the query. On failure they write the formatted
 * exception into the error holder and return false. The flush methods pass a DeltaRecordSet to
 * ResolveHelper, with the unit and code type as foreign key values, and then register a download
 * with SysDownloadControlHome. An exception anywhere on that path also marks the transaction for
 * rollback. listByLanguage exposes a translation as DESCRIPTION, and flushByLanguage interprets
 * edits to that same field.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.ThreadLocale;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysUnitCodeHome;
import com.jalratro.workbench.config.types.LanguageCode;
import com.jalratro.workbench.exchange.homeintf.SysDataExchangePlugInHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.HashMap;

public class SysUnitCodeWaiter implements SysUnitCodeHome {
    /**
     * Fills the record set the caller has already placed in records.value, so that value must be a
     * RecordSet. Codes come back ordered by SEQ_NUM, with CODE breaking ties.
     */
    public boolean list (
        BigDecimal unitId, String codeType,
        VariantHolder<Object> records, VariantHolder<String> error
    ) {
        try {
            RecordSet recs = (RecordSet)records.value;
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT CODE, DESCRIPTION, SEQ_NUM FROM "
                + "SYS_UNIT_CODE_DTL WHERE UNIT_ID = :UNIT_ID AND "
                + "CODE_TYPE = :CODE_TYE ORDER BY SEQ_NUM, CODE");
            stmt.setBigDecimal("UNIT_ID", unitId);
            stmt.setString("CODE_TYE", codeType);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);

            stmt.close();
            return true;
        } catch (Exception e) {
            // Errors are reported through the holder instead of being thrown. No rollback is
            // requested because this method only reads.
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Saves the caller's edited code rows for one unit and code type, then registers a download
     * for that unit. res.value is cleared rather than filled.
     */
    public boolean flush (
        BigDecimal unitId, String codeType, Object records,
        VariantHolder<Object> res, VariantHolder<String> error
    ) {
        try {
            DeltaRecordSet dRecs = (DeltaRecordSet)records;
            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table = "SYS_UNIT_CODE_DTL";

            HashMap<String,Object> foreignKeyValues = new
                HashMap<String,Object>();

            // The unit and code type that scope the rows are handed to ResolveHelper as foreign
            // key values rather than read from the delta records.
            foreignKeyValues.put("UNIT_ID", unitId);
            foreignKeyValues.put("CODE_TYPE", codeType);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.option = 1;
            resolveHelper.save(dRecs);
            res.value = null;

            // Registration follows the save inside the same try block. If it throws, the catch
            // marks the transaction for rollback even though the save has already run.
            SysDataExchangePlugInHome dataExchangePlugInHome =
                (SysDataExchangePlugInHome)WaiterFactory.getWaiter(
                SysDataExchangePlugInHome.class);

            SysDownloadControlHome downloadControlHome =
                (SysDownloadControlHome)WaiterFactory.getWaiter(
                SysDownloadControlHome.class);
            downloadControlHome.register(
                dataExchangePlugInHome.getUnitMap(unitId), unitId,
                "SYS_UNIT_CODE", "*", "*",
                "O");

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Unlike list, this method builds a fresh TransientRecordSet. The left join keeps every code
     * of the type: DESCRIPTION holds the translation for langCode, or null where no translation
     * row exists, while DFLT_DESCRIPTION keeps the base text.
     */
    public boolean listByLanguage (
        BigDecimal unitId, String codeType, String langCode,
        VariantHolder<Object> records, VariantHolder<String> error
    ) throws RemoteException {
        try {
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            stmt.prepare("SELECT A.CODE, A.DESCRIPTION AS DFLT_DESCRIPTION, "
                + "B.DESCRIPTION AS DESCRIPTION, A.SEQ_NUM FROM "
                + "SYS_UNIT_CODE_DTL A LEFT OUTER JOIN SYS_UNIT_CODE_DTL_L B "
                + " ON (A.CODE_TYPE = B.CODE_TYPE AND A.UNIT_ID = B.UNIT_ID AND "
                + "A.CODE = B.CODE AND B.LANG_CODE = :LANG_CODE) WHERE "
                + "A.CODE_TYPE = :CODE_TYPE AND A.UNIT_ID = :UNIT_ID ORDER BY "
                + "A.SEQ_NUM");
            stmt.setString("LANG_CODE", langCode);
            stmt.setString("CODE_TYPE", codeType);
            stmt.setBigDecimal("UNIT_ID", unitId);

            TransientRecordSet recs = new TransientRecordSet();
            // The holder is set before loading, so after a failed load the caller holds the new
            // set rather than its previous value.
            records.value = recs;
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);
            stmt.close();

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }

    /**
     * Expects records with a DESCRIPTION field like the output of listByLanguage, where an empty
     * DESCRIPTION means no translation. Each updated record is reclassified by comparing its old
     * and new DESCRIPTION before the delta reaches ResolveHelper. The save targets
     * SYS_UNIT_CODE_DTL_L, scoped by code type, unit and language.
     */
    public boolean flushByLanguage (
        BigDecimal unitId, String codeType, String langCode,
        Object records, VariantHolder<Object> res, VariantHolder<String> error
    ) throws RemoteException {
        try {
            DeltaRecordSet dRecs = (DeltaRecordSet)records;

            HashMap map = new HashMap();

            // Turn description changes into inserts or deletes of the
            // translation row; inserted and deleted records are ignored.
            for (int i = 0; i < dRecs.recordCount(); ++i) {
                if (dRecs.getState(i) == 1
                    || dRecs.getState(i) == 3) {
                    dRecs.setState(i, 0);
                    continue;
                }
                if (dRecs.getState(i) == 2) {
                    String new_DESCRIPTION
                        = dRecs.getNewRecord(i).
                        getField("DESCRIPTION").getString();
                    String old_DESCRIPTION
                        = dRecs.getOldRecord(i).
                        getField("DESCRIPTION").getString();

                    // Old value empty and new value set: for example, old "" and new "Blue"
                    // becomes state 1, so a translation row is added.
                    if ( ( (old_DESCRIPTION == null)
                          || (old_DESCRIPTION.length() == 0))
                        && ( (new_DESCRIPTION != null)
                            && (new_DESCRIPTION.length() != 0))) {
                        dRecs.setState(i, 1);
                    } else {
                        // Old value set and new value empty: for example, old "Blue" and new null
                        // becomes state 3, so the translation row is removed.
                        if ( (old_DESCRIPTION != null)
                             && (old_DESCRIPTION.length() != 0)
                             && ( (new_DESCRIPTION == null)
                                 || (new_DESCRIPTION.length() == 0))) {
                            dRecs.setState(i, 3);
                        } else {
                            // Both values empty, where null and "" count alike, becomes state 0
                            // because there is nothing to store. A record with both values
                            // non-empty, such as "Blue" changed to "Navy", stays in state 2.
                            if ( ( (old_DESCRIPTION == null)
                                  || (old_DESCRIPTION.length() == 0))
                                && ( (new_DESCRIPTION == null)
                                    || (new_DESCRIPTION.length() == 0))) {
                                dRecs.setState(i, 0);
                            }
                        }
                    }
                }
            }

            ResolveHelper resolveHelper = new ResolveHelper();

            resolveHelper.db = TxUnit.getConnection();
            resolveHelper.table =
                "SYS_UNIT_CODE_DTL_L";

            HashMap<String,Object> foreignKeyValues = new
                HashMap<String,Object>();

            foreignKeyValues.put("CODE_TYPE", codeType);
            foreignKeyValues.put("UNIT_ID", unitId);
            // LANG_CODE joins the unit and code type as foreign key values, tying the saved rows
            // to the requested language.
            foreignKeyValues.put("LANG_CODE", langCode);
            resolveHelper.foreignKeyValues = foreignKeyValues;
            resolveHelper.map = map;
            resolveHelper.option = 2;
            resolveHelper.save(dRecs);
            res.value = null;

            SysDownloadControlHome downloadControlHome =
                (SysDownloadControlHome)WaiterFactory.getWaiter(
                SysDownloadControlHome.class);
            // Registration here uses a null unit map, Global.GLOBAL_ID and the name SYS_CODE,
            // whereas flush registers under the specific unit with SYS_UNIT_CODE.
            downloadControlHome.register(null, Global.GLOBAL_ID, "SYS_CODE",
                                         "*", "*", "O");

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            TxUnit.setRollback();
            return false;
        }
    }

    /**
     * Returns codes with the description in the language of the current thread locale. When no
     * translation row matches, $IIF$ falls back to the base DESCRIPTION.
     */
    public boolean listDetail (
        BigDecimal unitId, String codeType,
        VariantHolder<Object> records, VariantHolder<String> error
    ) {
        try {
            RecordSet recs = (RecordSet)records.value;
            // The language comes from ThreadLocale rather than from a parameter, so the same call
            // can return different text on threads with different locales.
            String langCode =
                LanguageCode.getCode(ThreadLocale.get().toString());
            NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

            // Using compareTo rather than equals means values such as 5 and 5.00 count as equal
            // here. For Global.UNKNOWN_ID the query drops the unit filter, returns codes of every
            // unit with A.UNIT_ID added, and orders by unit first.
            if (unitId.compareTo(Global.UNKNOWN_ID) == 0) {
                stmt.prepare("SELECT A.UNIT_ID, A.CODE, $IIF$(B." + 
                    "DESCRIPTION IS NULL, A." + 
                    "DESCRIPTION, B." + 
                    "DESCRIPTION) AS DESCRIPTION, " +
                    "A.SEQ_NUM FROM SYS_UNIT_CODE_DTL A LEFT OUTER JOIN " +
                    "SYS_UNIT_CODE_DTL_L B ON (A.UNIT_ID = B.UNIT_ID AND " +
                    "A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE AND " +
                    "B.LANG_CODE = :LANG_CODE) " +
                    "WHERE A.CODE_TYPE = " +
                    ":CODE_TYE ORDER BY A.UNIT_ID, " +
                    "A.SEQ_NUM, A.CODE");
            } else {
                stmt.prepare("SELECT A.CODE, $IIF$(B." + 
                    "DESCRIPTION IS NULL, A." + 
                    "DESCRIPTION, B." + 
                    "DESCRIPTION) AS DESCRIPTION, " +
                    "A.SEQ_NUM FROM SYS_UNIT_CODE_DTL A LEFT OUTER JOIN " +
                    "SYS_UNIT_CODE_DTL_L B ON (A.UNIT_ID = B.UNIT_ID AND " +
                    "A.CODE_TYPE = B.CODE_TYPE AND A.CODE = B.CODE AND " +
                    "B.LANG_CODE = :LANG_CODE) " +
                    "WHERE A.UNIT_ID = :UNIT_ID AND A.CODE_TYPE = " +
                    ":CODE_TYE ORDER BY A.SEQ_NUM, A.CODE");
                // UNIT_ID is bound only in this branch, because only this statement contains the
                // :UNIT_ID placeholder.
                stmt.setBigDecimal("UNIT_ID", unitId);
            }
            // CODE_TYE and LANG_CODE appear in both statements, so they are bound after the
            // branch.
            stmt.setString("CODE_TYE", codeType);
            stmt.setString("LANG_CODE", langCode);
            RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recs);

            stmt.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, error);
            return false;
        }
    }
}
