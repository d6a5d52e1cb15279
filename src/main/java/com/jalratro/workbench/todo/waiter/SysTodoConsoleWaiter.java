/*
 * Builds the to-do summary for one subscriber and owner by loading their subscribed to-do types,
 * grouping the rows by TTP_ID, and asking each type's own SysTodoHome waiter for a count and a
 * parameter string. The query is ordered by TTP_ID so that adjacent rows of one type can be merged
 * into a single list of unit ids. The loop handles a group when the id changes, and once more
 * after the loop for the last group. Each surviving group becomes one row in the caller's
 * RecordSet, which is given a fixed layout first. A failing to-do type is skipped, while any other
 * failure returns false with errorMessage filled.
 */
package com.jalratro.workbench.todo.waiter;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.todo.homeintf.SysTodoConsoleHome;
import com.jalratro.workbench.todo.homeintf.SysTodoHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.util.ArrayList;

public class SysTodoConsoleWaiter implements SysTodoConsoleHome {

    /**
     * criteria is either null or an Object[] holding subrId then ownerId; when hasResult is true,
     * types whose count is zero are left out of the result.
     */
    public boolean enquire(Object criteria, String[] keyFields, boolean hasResult,
            VariantHolder<Object> result, VariantHolder<String> errorMessage)
        throws RemoteException {
        try {
            // The caller's RecordSet is reused when present; otherwise a new one is created and
            // stored back into result so the caller receives it.
            RecordSet todoRS = (RecordSet)result.value;

            if (todoRS == null) {
                todoRS = new RecordSet();
                result.value = todoRS;
            }

            BigDecimal subrId;
            BigDecimal ownerId;

            if (criteria != null) {
                subrId = (BigDecimal)((Object[])criteria)[0];
                ownerId = (BigDecimal)((Object[])criteria)[1];
            } else {
                // Without criteria the ids come from the session topics USER_ID and OWNER_ID, and
                // criteria is rebuilt from them so every per-type waiter gets the same pair.
                subrId = (BigDecimal)WaiterFactory.getSession().getContext()
                    .getTopic("USER_ID");
                ownerId = (BigDecimal)WaiterFactory.getSession().getContext()
                    .getTopic("OWNER_ID");
                criteria = new Object[] { subrId, ownerId };
            }

            // Load all subscribes related to the current user
            RecordSet rs = new RecordSet();
            NamedStatement ns = new NamedStatement(TxUnit.getConnection());

            // The first branch takes scope "U" subscriptions for this subscriber and owner; the
            // second takes scope "G" subscriptions for the subscriber under any owner, with
            // DISTINCT. UNION ALL keeps rows found by both branches. ORDER BY TTP_ID is what the
            // grouping loop relies on: if rows of one type were not adjacent, that type would be
            // enquired several times, each time with only part of its units.
            ns
                .prepare("SELECT * FROM (SELECT B.TTP_ID, B.TITLE, B.PRIV_ID, B.ENQUIRY, B.MODULE, B.METHOD, A.LSND_UNIT_ID FROM SYS_TODO_SUBS A INNER JOIN SYS_TTP B ON (A.TTP_ID = B.TTP_ID) WHERE A.SUBR_ID = :SUBR_ID_1 AND A.OWNER_ID = :OWNER_ID_1 AND B.TODO_SCP = :TODO_SCP_1 UNION ALL SELECT DISTINCT B.TTP_ID, B.TITLE, B.PRIV_ID, B.ENQUIRY, B.MODULE, B.METHOD, A.LSND_UNIT_ID FROM SYS_TODO_SUBS A INNER JOIN SYS_TTP B ON (A.TTP_ID = B.TTP_ID) WHERE A.SUBR_ID = :SUBR_ID_2 AND B.TODO_SCP = :TODO_SCP_2 ) A ORDER BY A.TTP_ID");
            ns.setBigDecimal("SUBR_ID_1", subrId);
            ns.setBigDecimal("OWNER_ID_1", ownerId);
            ns.setString("TODO_SCP_1", "U");
            ns.setBigDecimal("SUBR_ID_2", subrId);
            ns.setString("TODO_SCP_2", "G");
            RecordSetHelper.loadFromResultSet(ns.executeQuery(), rs);

            // Output layout: the seven query columns, then QTY (the COL_MDL.INT_QTY format
            // renamed) and PARM_STR, which are filled from each type's waiter.
            RecordFormat rf = new RecordFormat("@");

            rf.appendField(new RecordFieldFormat("SYS_TTP.TTP_ID"));
            rf.appendField(new RecordFieldFormat("SYS_TTP.TITLE"));
            rf.appendField(new RecordFieldFormat("SYS_TTP.PRIV_ID"));
            rf.appendField(new RecordFieldFormat("SYS_TTP.ENQUIRY"));
            rf.appendField(new RecordFieldFormat("SYS_TTP.MODULE"));
            rf.appendField(new RecordFieldFormat("SYS_TTP.METHOD"));
            rf.appendField(new RecordFieldFormat("SYS_TODO_SUBS.LSND_UNIT_ID"));

            RecordFieldFormat rff = new RecordFieldFormat("COL_MDL.INT_QTY");
            rff.setName("QTY");
            rf.appendField(rff);
            rf.appendField(new RecordFieldFormat("PARM_STR", "PARM_STR",
                23, 0, 0));
            todoRS.clear(rf);

            // Both holders are shared by every enquireTodo call and are never reset, so each
            // call's values are read straight after that call.
            VariantHolder countVH = new VariantHolder();
            VariantHolder psVH = new VariantHolder();
            // Grouping state for the current TTP_ID: its enquiry class, its first row, and the
            // units collected so far. isGlobal becomes true once any row of the group carries
            // Global.GLOBAL_ID.
            String lastTTPId = null;
            String lastEnquiry = null;
            Record lastRecord = null;
            ArrayList unitIds = new ArrayList();
            boolean isGlobal = false;

            for (int i = 0; i < rs.recordCount(); i++) {
                Record r = rs.getRecord(i);
                String enquiry = r.getField("ENQUIRY").getString();
                String ttpId = r.getField("TTP_ID").getString();
                BigDecimal lsndUnitId = r.getField("LSND_UNIT_ID").getNumber();

                // Same type as the previous row. A unit is added only while the group is not
                // global. Example: units 5, GLOBAL_ID, 7 leave unitIds as {5} with isGlobal true,
                // so null is passed as uids.
                if (ttpId.equals(lastTTPId)) {
                    if (!isGlobal) {
                        if (lsndUnitId.compareTo(Global.GLOBAL_ID) == 0) {
                            isGlobal = true;
                        } else {
                            unitIds.add(lsndUnitId);
                        }
                    }
                } else {
                    // A new TTP_ID first closes the previous group; on the first row lastTTPId is
                    // null and nothing is closed.
                    if (lastTTPId != null) {
                        BigDecimal[] uids = null;

                        // uids stays null for a global group; otherwise it holds the collected
                        // unit ids.
                        if (!isGlobal) {
                            uids = (BigDecimal[])unitIds.toArray(new BigDecimal[0]);
                        }

                        try {
                            // Invoke the enquireTodo() method of the corresponding
                            // SysTodoHome waiter
                            SysTodoHome todoWaiter = (SysTodoHome)WaiterFactory
                                .getWaiter(Class.forName(lastEnquiry));
                            // lastEnquiry is a class name loaded with Class.forName. A name that
                            // does not load, or a waiter that is not a SysTodoHome, throws and
                            // lands in the inner catch.
                            boolean retval = todoWaiter.enquireTodo(criteria,
                                lastTTPId, uids, countVH, psVH, errorMessage);

                            if (retval) {
                                // A row is kept when the count is positive, or always when
                                // hasResult is false. For example, a count of 0 with hasResult
                                // true adds nothing.
                                if (((Integer)countVH.value).intValue() > 0
                                    || !hasResult) {
                                    Record todoR = todoRS.append();
                                    // Query columns are copied from the group's first row, so
                                    // LSND_UNIT_ID is that row's unit.
                                    todoR.copyFrom(lastRecord, null);
                                    todoR.getField("QTY").setNumber(
                                        new BigDecimal(
                                            ((Integer)countVH.value).intValue()));
                                    todoR.getField("PARM_STR").setString(
                                        (String)psVH.value);
                                    todoR.post();
                                }
                            } else {
                                // A false return becomes an exception so that the inner catch
                                // skips this type; errorMessage may keep that waiter's text even
                                // though enquire still returns true.
                                throw new Exception(errorMessage.value);
                            }
                        } catch (Throwable e) {
                            // A failing todo type is skipped
                        }
                    }
                    // This row starts the next group, and the unit list and isGlobal are set
                    // afresh from it.
                    lastTTPId = ttpId;
                    lastEnquiry = enquiry;
                    lastRecord = r;
                    unitIds.clear();

                    if (lsndUnitId.compareTo(Global.GLOBAL_ID) == 0) {
                        isGlobal = true;
                    } else {
                        isGlobal = false;
                        unitIds.add(lsndUnitId);
                    }
                }
            }

            // The last group never sees an id change, so it is handled here with the same steps as
            // above; a change to one copy must be made in both.
            if (lastTTPId != null) {
                BigDecimal[] uids = null;

                if (!isGlobal) {
                    uids = (BigDecimal[])unitIds.toArray(new BigDecimal[0]);
                }

                try {
                    // Invoke the enquireTodo() method of the corresponding
                    // SysTodoHome waiter
                    SysTodoHome todoWaiter = (SysTodoHome)WaiterFactory
                        .getWaiter(Class.forName(lastEnquiry));
                    boolean retval = todoWaiter.enquireTodo(criteria, lastTTPId,
                        uids, countVH, psVH, errorMessage);

                    if (retval) {
                        if (((Integer)countVH.value).intValue() > 0 || !hasResult) {
                            Record todoR = todoRS.append();
                            todoR.copyFrom(lastRecord, null);
                            todoR.getField("QTY").setNumber(
                                new BigDecimal(
                                    ((Integer)countVH.value).intValue()));
                            todoR.getField("PARM_STR").setString(
                                (String)psVH.value);
                            todoR.post();
                        }
                    } else {
                        throw new Exception(errorMessage.value);
                    }
                } catch (Throwable e) {
                    // A failing todo type is skipped
                }
            }

            // Returns true even when every to-do type was skipped.
            return true;
        } catch (Throwable e) {
            // Failures outside the per-type catch, such as a bad criteria cast or an SQL error,
            // are formatted into errorMessage.
            ExceptionFormat.format(e, errorMessage);

            return false;
        }
    }
}
