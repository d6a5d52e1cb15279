/*
 * Manages reference-number definitions and hands out numbers from them. Each SYS_REF_NUM row gives
 * a range (FROM_NUM to TO_NUM), a step and formatting rules. SYS_REF_NUM_DTL keeps a LAST_NUM
 * counter per unit, or a single one under Global.GLOBAL_ID when the scope is "G". getStructure,
 * get, list, add, modify and remove load and save a definition with its counter rows through
 * record sets, and the three writes check the caller's permission first. hold, release, jump and
 * inquire read or move a counter on the connection TxUnit supplies, and fetch and lock are built
 * on them.
 */
package com.jalratro.workbench.config.waiter;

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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * Holds no state besides the two query constants; every method opens its own NamedStatement on
 * TxUnit.getConnection().
 */
public class SysRefNumberWaiter implements SysRefNumberHome {
    /**
     * Base query for definitions, ending in a space so each caller can append its own WHERE
     * clause.
     */
    private static final String refNumQuery = "SELECT REF_NUM_ID, DESCRIPTION, FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, NUM_LEN, PLACEHOLDER, REF_NUM_SCP FROM SYS_REF_NUM ";
    
    /**
     * Base query for counter rows; the left outer join keeps a counter whose UNIT_ID has no
     * SYS_UNIT row, with null UNIT_CODE and UNIT_NAME.
     */
    private static final String refNumDtlQuery = "SELECT A.REF_NUM_ID, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.PREFIX, A.LAST_NUM FROM SYS_REF_NUM_DTL A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) ";

    /**
     * Fills the two record sets with column layout only: WHERE 1 = 2 matches no row, so
     * loadFromResultSet receives each query's columns but no data. A null holder value is replaced
     * by two new TransientRecordSets, and a null element is skipped, so a caller can ask for one
     * layout. Failures are written into errorMessage and reported as false rather than thrown.
     */
    public boolean getStructure(VariantHolder<Object> recordSets,
            VariantHolder<String> errorMessage) {
        try {
            if (recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            RecordSet refNumberRecordSet = ((RecordSet[]) recordSets.value)[0];
            RecordSet refNumberDetailRecordSet = ((RecordSet[]) recordSets.value)[1];

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());

            // Slot 0 takes the definition columns and slot 1 the counter columns, the same order
            // get fills them in.
            if (refNumberRecordSet != null) { // RecordSet[0].
                statement.prepare(refNumQuery + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        refNumberRecordSet);
            }
            if (refNumberDetailRecordSet != null) { // RecordSet[1].
                statement.prepare(refNumDtlQuery + "WHERE 1 = 2");
                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        refNumberDetailRecordSet);
            }

            statement.close();
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessage);
            return false;
        }
    }

    /**
     * Loads one definition by its string key into slot 0 and its counter rows into slot 1, and
     * returns whether the definition exists. A null recordSets asks only for the existence check,
     * so the header query runs and is tested with next(). Unlike the other record-set methods,
     * errors are thrown as RemoteException instead of being returned as false.
     */
    public boolean get(Object key, VariantHolder<Object> recordSets,
            VariantHolder<String> errorMessage) throws RemoteException {
        try {
            //有数据返回到客户端，否则返回空的记录集
            String refNumberId = (String) key;

            // Missing arrays are created here so the caller gets both slots back filled.
            if (recordSets != null && recordSets.value == null) {
                recordSets.value = new RecordSet[] {
                        new TransientRecordSet(),
                        new TransientRecordSet() };
            }

            boolean found;
            RecordSet refNumberRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[0]
                    : null;
            RecordSet refNumberDetailRecordSet = recordSets != null ? ((RecordSet[]) recordSets.value)[1]
                    : null;

            NamedStatement statement = new NamedStatement(TxUnit
                    .getConnection());

            statement
                    .prepare(refNumQuery + "WHERE REF_NUM_ID = :REF_NUM_ID");

            statement.setString("REF_NUM_ID", refNumberId);

            ResultSet resultSet = statement.executeQuery();

            // With a record set, existence is judged by how many rows it received; without one, by
            // whether the cursor has a first row.
            if (refNumberRecordSet != null) { // Return RecordSet[0] if
                                                // required.
                RecordSetHelper.loadFromResultSet(resultSet,
                        refNumberRecordSet);

                found = refNumberRecordSet.recordCount() > 0;
            } else {
                found = resultSet.next();

                resultSet.close();
            }

            // Counter rows are loaded in unit-code order whether or not the header was found.
            if (refNumberDetailRecordSet != null) { // Return RecordSet[1] if
                                                    // required.
                statement
                        .prepare(refNumDtlQuery
                                + "WHERE A.REF_NUM_ID = :REF_NUM_ID ORDER BY B.UNIT_CODE");

                statement.setString("REF_NUM_ID", refNumberId);

                RecordSetHelper.loadFromResultSet(statement.executeQuery(),
                        refNumberDetailRecordSet);
            }

            // A missing key is not an exception: the message is built from the MSG_UNKNOWN_OBJECT
            // sentence, the SYS_REF_NUM caption and the key, and false is returned.
            if (!found) { // Set the error message to return if not found.
                errorMessage.value = MessageFormat.format(DataModel
                        .getDefault().getSentence("MSG_UNKNOWN_OBJECT"), DataModel
                        .getDefault().getCaption("SYS_REF_NUM"), refNumberId);
            }

            statement.close();

            return found;
        } catch (Exception e) {
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Loads the definitions matching criteria into a single RecordSet held directly in the holder,
     * not in an array as get and getStructure use. composeSql builds the statement from the base
     * query, the criteria and the REF_NUM_ID column; errors go to errorMessageHolder and give
     * false.
     */
    public boolean list(Object criteria, VariantHolder<Object> recordSetsHolder,
            VariantHolder<String> errorMessageHolder) {
        try {
            RecordSet refNumberRecordSet = (RecordSet) recordSetsHolder.value;

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            ProvideHelper.composeSql(statement, 
                    refNumQuery, "", "", "", "REF_NUM_ID", criteria, null);

            RecordSetHelper.loadFromResultSet(statement.executeQuery(), refNumberRecordSet);

            statement.close();
            
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessageHolder);

            return false;
        }
    }

    /**
     * Saves a new definition and its counter rows, reporting the passed key back unchanged in
     * resultKeyHolder. dataSets must be a DeltaRecordSet array with the definition changes in slot
     * 0 and the counter changes in slot 1. Any failure, including a denied permission, sets the
     * error message, marks the current TxUnit for rollback and returns false.
     */
    public boolean add(Object key, Object dataSets,
            VariantHolder<Object> resultKeyHolder, VariantHolder<Object> resultDataSetsHolder,
            VariantHolder<String> errorMessageHolder) {
        try {
            resultKeyHolder.value = key;

            // The check under SYS_REF_NUMBER_ADD fills errorMessageHolder when it fails; throwing
            // that text sends it through the same catch path as a database error.
            if (!((SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class)).validate(null,
                    "SYS_REF_NUMBER_ADD", Global.UNKNOWN_ID, errorMessageHolder)) {
                throw new Exception(errorMessageHolder.value);
            }

            // The helper first writes SYS_REF_NUM with SYS_REF_NUM_DTL named as its child table,
            // then is pointed at SYS_REF_NUM_DTL alone, so the header is written before the
            // counter rows.
            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "SYS_REF_NUM";
            helper.childTables = new String[] { "SYS_REF_NUM_DTL" };
            helper.option = 1;

            DeltaRecordSet refNumberRds = ((DeltaRecordSet[]) dataSets)[0];
            DeltaRecordSet refNumberDtlRds = ((DeltaRecordSet[]) dataSets)[1];

            // The map stays on the helper across both save calls below.
            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("REF_NUM_ID", resultKeyHolder.value);

            helper.foreignKeyValues = foreignKeyValues;
            helper.save(refNumberRds);

            // childTables is cleared for the second save, which works on the counter table alone.
            helper.table = "SYS_REF_NUM_DTL";
            helper.childTables = null;
            helper.save(refNumberDtlRds);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Saves changes to an existing definition and its counter rows. resultKeyHolder carries the
     * new key: left null, the key stays the same; when it differs from key, changeKey renames it
     * before the saves. The default is set before the try block, so a null resultKeyHolder raises
     * an exception to the caller instead of returning false. Other errors follow the same
     * rollback-and-false path as add.
     */
    public boolean modify(Object key, Object dataSets,
            VariantHolder<Object> resultKeyHolder, VariantHolder<Object> resultDataSetsHolder,
            VariantHolder<String> errorMessageHolder) {
        if (resultKeyHolder.value == null) {
            resultKeyHolder.value = key;
        }

        try {
            if (!((SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class)).validate(null,
                    "SYS_REF_NUMBER_MODIFY", Global.UNKNOWN_ID,
                    errorMessageHolder)) {
                throw new Exception(errorMessageHolder.value);
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "SYS_REF_NUM";
            helper.childTables = new String[] { "SYS_REF_NUM_DTL" };
            helper.option = 1;

            // The key change runs first, and the saves below are then given the new key in
            // foreignKeyValues; key "INV" with result "INV2" renames before either save.
            if (!key.equals(resultKeyHolder.value)) {
                helper.changeKey(key, resultKeyHolder.value);
            }

            DeltaRecordSet refNumberRds = ((DeltaRecordSet[]) dataSets)[0];
            DeltaRecordSet refNumberDtlRds = ((DeltaRecordSet[]) dataSets)[1];

            HashMap foreignKeyValues = new HashMap();

            foreignKeyValues.put("REF_NUM_ID", resultKeyHolder.value);

            helper.foreignKeyValues = foreignKeyValues;
            helper.save(refNumberRds);

            helper.table = "SYS_REF_NUM_DTL";
            helper.childTables = null;
            helper.save(refNumberDtlRds);

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Deletes a definition by key after a SYS_REF_NUMBER_DELETE permission check, with
     * SYS_REF_NUM_DTL named as the child table for removeByKey.
     */
    public boolean remove(Object key, VariantHolder<String> errorMessageHolder) {
        try {
            if (!((SysUserPaHome) WaiterFactory
                    .getWaiter(SysUserPaHome.class)).validate(null,
                    "SYS_REF_NUMBER_DELETE", Global.UNKNOWN_ID,
                    errorMessageHolder)) {
                throw new Exception(errorMessageHolder.value);
            }

            ResolveHelper helper = new ResolveHelper();

            helper.db = TxUnit.getConnection();
            helper.table = "SYS_REF_NUM";
            helper.childTables = new String[] { "SYS_REF_NUM_DTL" };
            helper.option = 1;

            // The audit entry is written only after removeByKey returns; if removal throws, no
            // audit call is made and the transaction is marked for rollback.
            helper.removeByKey(key);

            ((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class))
                    .audit(null, "SYS_REF_NUMBER_DELETE", new Object[] { key });

            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, errorMessageHolder);

            TxUnit.setRollback();

            return false;
        }
    }

    /**
     * Reserves count consecutive numbers for one definition and unit, returning one value when
     * count is 1 and an array otherwise. A null or empty id, or count below 1, returns null
     * without touching the database. Results are BigDecimal unless IS_STR is "T", in which case
     * each is a padded string with the system and unit prefixes. When the batch reaches TO_NUM an
     * exhausted message is thrown after the counter update has already run.
     */
    public Object hold(String refNumberId, BigDecimal unitId, int count)
            throws Exception {
        if (refNumberId == null || refNumberId.length() == 0 || count < 1) {
            return null;
        }

        Connection db = TxUnit.getConnection();
        NamedStatement statement = new NamedStatement(db);

        statement
                .prepare("SELECT FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, NUM_LEN, PLACEHOLDER, REF_NUM_SCP FROM SYS_REF_NUM "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID");

        statement.setString("REF_NUM_ID", refNumberId);

        ResultSet refNumberRs = statement.executeQuery();

        if (!refNumberRs.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SYS_REF_NUM"), refNumberId));
        }

        // All range values are handled as long from here on.
        long fromNumber = refNumberRs.getBigDecimal("FROM_NUM").longValue();
        long toNumber = refNumberRs.getBigDecimal("TO_NUM").longValue();
        long stepSize = refNumberRs.getBigDecimal("STEP_SIZE").longValue();
        boolean isString = refNumberRs.getString("IS_STR").equals("T");
        BigDecimal numLen = refNumberRs.getBigDecimal("NUM_LEN");
        // A missing NUM_LEN becomes 0, which turns off padding because the filler loop below then
        // never runs.
        long numberLength = numLen != null ? numLen.longValue() : 0;
        String seedPlaceHolder = refNumberRs.getString("PLACEHOLDER");
        String defaultPlaceHolder = "0";
		// A null or empty PLACEHOLDER falls back to "0"; only its first character is used as the
		// pad.
		String placeHolder = seedPlaceHolder != null && !seedPlaceHolder
                .equalsIgnoreCase("") ? seedPlaceHolder : defaultPlaceHolder;
        String scope = refNumberRs.getString("REF_NUM_SCP");
        String prefix = "";

        refNumberRs.close();

        if (scope.equals("G")) { // Sets unitId to global id if related ref. number is global scope.
        	unitId = Global.GLOBAL_ID;
        }

        // The counter is advanced inside the UPDATE itself, so the sum is computed by the database
        // rather than read and written back here; STEP_SIZE 5 with count 3 adds 15.
        statement
                .prepare("UPDATE SYS_REF_NUM_DTL SET LAST_NUM = LAST_NUM + :STEP_SIZE "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

        statement.setBigDecimal("STEP_SIZE", new BigDecimal(stepSize * count));
        statement.setString("REF_NUM_ID", refNumberId);
        statement.setBigDecimal("UNIT_ID", unitId);

        if (statement.executeUpdate() == 0) { // There is no record yet.
            statement
            .prepare("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (:REF_NUM_ID, :UNIT_ID, :LAST_NUM)");

            statement.setString("REF_NUM_ID", refNumberId);
            statement.setBigDecimal("UNIT_ID", unitId);
            // The new row starts at the last reserved number, not at FROM_NUM: FROM_NUM 1,
            // STEP_SIZE 1 and count 3 insert LAST_NUM 3, so 1, 2 and 3 are handed out.
            statement.setBigDecimal("LAST_NUM", new BigDecimal(fromNumber + stepSize *
            (count - 1)));

            statement.executeUpdate();
        }

        // Reading the counter back lets the update path and the insert path share one result;
        // LAST_NUM now holds the last number of this batch.
        statement
                .prepare("SELECT PREFIX, LAST_NUM FROM SYS_REF_NUM_DTL "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

        statement.setString("REF_NUM_ID", refNumberId);
        statement.setBigDecimal("UNIT_ID", unitId);

        ResultSet refNumberDtlRs = statement.executeQuery();

        // A row exists here because one was just updated or inserted, so next() is not tested.
        refNumberDtlRs.next();

        String prefixTemp = refNumberDtlRs.getString("PREFIX");
        prefix = prefixTemp != null ? prefixTemp : "";

        long lastNumber = refNumberDtlRs.getBigDecimal("LAST_NUM").longValue();

        refNumberDtlRs.close();

        // Only a LAST_NUM below TO_NUM is accepted: with TO_NUM 100, a batch ending at 100 throws.
        if (lastNumber < toNumber) {
            // Steps back over the batch: LAST_NUM 5, STEP_SIZE 1 and count 2 give firstNumber 4,
            // so the results are 4 and 5.
            long firstNumber = lastNumber - stepSize * (count - 1); // Include the first number.
            Object[] resultArray = isString ? (Object[]) new String[count]
                    : (Object[]) new BigDecimal[count];

            // The system prefix comes from the subsystem named by the SYSTEM_ID parameter and is
            // put in front of the unit's PREFIX, so "S" and "INV" make "SINV"; with no such
            // parameter the unit prefix stands alone.
            if (isString) {
                statement
                        .prepare("SELECT B.NUM_PREFIX FROM SYS_PARAMETER A "
                                + "INNER JOIN SYS_SUBSYS B ON (A.PARM_VAL = B.SUBSYS_ID) "
                                + "WHERE A.PARM_ID = :PARM_ID");

				statement.setString("PARM_ID", "SYSTEM_ID");

                ResultSet sysPrefixRS = statement.executeQuery();

                if (sysPrefixRS.next()) {
					String temp = sysPrefixRS.getString("NUM_PREFIX");

					if (temp != null) {
						prefix = temp + prefix;
					}
                }

                sysPrefixRS.close();
            }

            for (int i = 0; i < count; ++i) {
                long number = firstNumber + stepSize * i;

                if (isString) {
                    String numberPart = String.valueOf(number);
                    String filler = "";

                    // The pad count is NUM_LEN minus the prefix and digit lengths: NUM_LEN 10,
                    // prefix "AB" and number 42 give 6, so "AB00000042" with the default
                    // placeholder. A prefix and number already longer than NUM_LEN get no pad and
                    // are not cut.
                    for (int j = 0; j < numberLength - prefix.length() - numberPart.length(); ++j) {
                    	filler += placeHolder.charAt(0);
                    }

                    ((String[]) resultArray)[i] = prefix + filler + numberPart;
                } else {
                    ((BigDecimal[]) resultArray)[i] = new BigDecimal(number);
                }
            }

            statement.close();

            // A single number is returned unwrapped, so callers must check the type when count may
            // be 1.
            return count == 1 ? resultArray[0] : resultArray;
        } else {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_OBJECT_HAS_BEEN_EXHAUSTED"), DataModel
                    .getDefault().getCaption("SYS_REF_NUM"), refNumberId));
        }
    }

    /**
     * Gives back the last count numbers by lowering LAST_NUM by stepSize times count, the amount
     * hold added, so the next hold hands them out again. An empty id or count below 1 is ignored,
     * an unknown id throws the MSG_UNKNOWN_OBJECT message, and scope "G" maps the unit to
     * Global.GLOBAL_ID as in hold.
     */
    public void release(String refNumberId, BigDecimal unitId, int count)
            throws Exception {
        if (refNumberId == null || refNumberId.length() == 0 || count < 1) {
            return;
        }

        Connection db = TxUnit.getConnection();
        NamedStatement statement = new NamedStatement(db);

        statement
                .prepare("SELECT FROM_NUM, STEP_SIZE, REF_NUM_SCP FROM SYS_REF_NUM "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID");

        statement.setString("REF_NUM_ID", refNumberId);

        ResultSet refNumberRs = statement.executeQuery();

        if (!refNumberRs.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SYS_REF_NUM"), refNumberId));
        }

        long fromNumber = refNumberRs.getBigDecimal("FROM_NUM").longValue();
        long stepSize = refNumberRs.getBigDecimal("STEP_SIZE").longValue();
        String scope = refNumberRs.getString("REF_NUM_SCP");

        refNumberRs.close();

        if (scope.equals("G")) { // Sets unitId to global id if related ref. number is global scope.
        	unitId = Global.GLOBAL_ID;
        }

        statement
                .prepare("UPDATE SYS_REF_NUM_DTL SET LAST_NUM = LAST_NUM - :STEP_SIZE "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

        // Example: STEP_SIZE 1 and count 1 on a counter at FROM_NUM 1 bring LAST_NUM to 0, which
        // is below 1, so the row is then deleted.
        statement.setBigDecimal("STEP_SIZE", new BigDecimal(stepSize * count));
        statement.setString("REF_NUM_ID", refNumberId);
        statement.setBigDecimal("UNIT_ID", unitId);

        // Removal follows only when exactly one counter row was lowered. Once LAST_NUM is below
        // FROM_NUM the row is deleted, so the next hold inserts it again starting at
        // FROM_NUM.
        if (statement.executeUpdate() == 1) { // There is only one SYS_REF_NUM_DTL record.
            statement
                    .prepare("DELETE FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID "
                            + "AND UNIT_ID = :UNIT_ID "
                            + "AND LAST_NUM < :FROM_NUM");

            statement.setString("REF_NUM_ID", refNumberId);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setBigDecimal("FROM_NUM", new BigDecimal(fromNumber));
            statement.executeUpdate();
        }

        statement.close();
    }

    /**
     * Sets a counter to a given last number, creating the row when the unit has none. Scope "G"
     * maps the unit to the global counter, and an unknown id throws the MSG_UNKNOWN_OBJECT
     * message.
     */
    public void jump(String refNumberId, BigDecimal unitId, BigDecimal lastNumber)
            throws Exception {
        if (refNumberId == null || refNumberId.length() == 0) {
            return;
        }

        Connection db = TxUnit.getConnection();
        NamedStatement statement = new NamedStatement(db);

        statement
                .prepare("SELECT FROM_NUM, TO_NUM, REF_NUM_SCP FROM SYS_REF_NUM "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID");

        statement.setString("REF_NUM_ID", refNumberId);

        ResultSet refNumberRs = statement.executeQuery();

        if (!refNumberRs.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SYS_REF_NUM"), refNumberId));
        }

        long fromNumber = refNumberRs.getBigDecimal("FROM_NUM").longValue();
        long toNumber = refNumberRs.getBigDecimal("TO_NUM").longValue();
        String scope = refNumberRs.getString("REF_NUM_SCP");

        refNumberRs.close();

        if (scope.equals("G")) { // Sets unitId to global id if related ref. number is global scope.
        	unitId = Global.GLOBAL_ID;
        }

        // lastNumber is compared by its int value and must lie between FROM_NUM minus 1 and TO_NUM
        // minus 1; for FROM_NUM 1 and TO_NUM 100 that is 0 to 99, where 0 makes the next hold
        // start at 1. Anything outside throws the exhausted message and writes nothing.
        if (lastNumber.intValue() >= fromNumber - 1 && lastNumber.intValue() <= toNumber - 1) {
            statement
                    .prepare("UPDATE SYS_REF_NUM_DTL SET LAST_NUM = :LAST_NUM WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

            statement.setBigDecimal("LAST_NUM", lastNumber);
            statement.setString("REF_NUM_ID", refNumberId);
            statement.setBigDecimal("UNIT_ID", unitId);

            // As in hold, the update is tried first and a row is inserted only when none matched.
            if (statement.executeUpdate() == 0) { // There is no record yet.
                statement
                .prepare("INSERT INTO SYS_REF_NUM_DTL (REF_NUM_ID, UNIT_ID, LAST_NUM) VALUES (:REF_NUM_ID, :UNIT_ID, :LAST_NUM)");

                statement.setString("REF_NUM_ID", refNumberId);
                statement.setBigDecimal("UNIT_ID", unitId);
                statement.setBigDecimal("LAST_NUM", lastNumber);

                statement.executeUpdate();
            }
        } else {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_OBJECT_HAS_BEEN_EXHAUSTED"), DataModel
                    .getDefault().getCaption("SYS_REF_NUM"), refNumberId));
        }

        statement.close();
    }

    /**
     * Reserves numbers through the waiter WaiterFactory returns for SysRefNumberHome rather than
     * calling hold on this instance, so the call goes through whatever the factory supplies.
     */
    public Object fetch(String refNumberId, BigDecimal unitId, int count)
            throws Exception {
        return ((SysRefNumberHome) WaiterFactory
                .getWaiter(SysRefNumberHome.class)).hold(refNumberId, unitId, count);
    }

    /**
     * Reports the current last number of a counter without changing it, formatted the way hold
     * formats a reserved number.
     */
    public Object inquire(String refNumberId, BigDecimal unitId) throws Exception {
        if (refNumberId == null || refNumberId.length() == 0) {
            return null;
        }

        Connection db = TxUnit.getConnection();
        NamedStatement statement = new NamedStatement(db);

        statement
                .prepare("SELECT FROM_NUM, IS_STR, NUM_LEN, PLACEHOLDER, REF_NUM_SCP FROM SYS_REF_NUM "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID");

        statement.setString("REF_NUM_ID", refNumberId);

        ResultSet refNumberRs = statement.executeQuery();

        if (!refNumberRs.next()) {
            throw new Exception(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_UNKNOWN_OBJECT"), DataModel.getDefault()
                    .getCaption("SYS_REF_NUM"), refNumberId));
        }

        boolean isString = refNumberRs.getString("IS_STR").equals("T");
        long fromNumber = refNumberRs.getBigDecimal("FROM_NUM").longValue();
        BigDecimal numLen = refNumberRs.getBigDecimal("NUM_LEN");
        long numberLength = numLen != null ? numLen.longValue() : 0;
        String seedPlaceHolder = refNumberRs.getString("PLACEHOLDER");
        String defaultPlaceHolder = "0";
		String placeHolder = seedPlaceHolder != null && !seedPlaceHolder
                .equalsIgnoreCase("") ? seedPlaceHolder : defaultPlaceHolder;
        String scope = refNumberRs.getString("REF_NUM_SCP");
        String prefix = "";

        // Scope "G" maps the unit to the global counter so inquire reads the same row hold writes.
        if (scope.equals("G")) {
        	unitId = Global.GLOBAL_ID;
        }

        refNumberRs.close();

        statement
                .prepare("SELECT PREFIX, LAST_NUM FROM SYS_REF_NUM_DTL "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

        statement.setString("REF_NUM_ID", refNumberId);
        statement.setBigDecimal("UNIT_ID", unitId);

        ResultSet refNumberDtlRs = statement.executeQuery();
        long lastNumber;

        if (refNumberDtlRs.next()) {
            String temp = refNumberDtlRs.getString("PREFIX");

            prefix = temp != null ? temp : "";
            lastNumber = refNumberDtlRs.getBigDecimal("LAST_NUM").longValue();
        } else {
            // With no counter row the value is the number before the first one hold would give:
            // FROM_NUM 1 reports 0.
            lastNumber = fromNumber - 1;
        }

        refNumberDtlRs.close();

        Object result;

        if (isString) {
            statement
                    .prepare("SELECT B.NUM_PREFIX FROM SYS_PARAMETER A "
                            + "INNER JOIN SYS_SUBSYS B ON (A.PARM_VAL = B.SUBSYS_ID) "
                            + "WHERE A.PARM_ID = :PARM_ID");

			statement.setString("PARM_ID", "SYSTEM_ID");

            ResultSet sysPrefixRS = statement.executeQuery();

            if (sysPrefixRS.next()) {
				String temp = sysPrefixRS.getString("NUM_PREFIX");

				if (temp != null) {
					prefix = temp + prefix;
				}
            }

            sysPrefixRS.close();

            // A negative last number is shown as "#"; FROM_NUM 0 with no row gives -1 and so "#",
            // which is still padded like any other number part.
            String numberPart = lastNumber >= 0 ? String.valueOf(lastNumber)
                    : "#";
            String filler = "";

            for (int j = 0; j < numberLength - prefix.length() - numberPart.length(); ++j) {
            	filler += placeHolder.charAt(0);
            }

            result = prefix + filler + numberPart;
        } else {
            // In number form a negative value is returned as it is.
            result = new BigDecimal(lastNumber);
        }

        statement.close();

        return result;
    }

    /**
     * Touches the counter row with an UPDATE that leaves LAST_NUM unchanged; in databases that
     * lock updated rows until commit, this holds the row for the rest of the transaction. The
     * value returned comes from inquire. Unlike hold, release and inquire, the id is not checked
     * for emptiness first.
     */
    public Object lock(String refNumberId, BigDecimal unitId) throws Exception {
        // The waiter comes from WaiterFactory, as in fetch, and serves the hold, release and
        // inquire calls below.
        SysRefNumberHome waiter = (SysRefNumberHome) WaiterFactory
                .getWaiter(SysRefNumberHome.class);
        Connection db = TxUnit.getConnection();
        NamedStatement statement = new NamedStatement(db);

        statement
                .prepare("UPDATE SYS_REF_NUM_DTL SET LAST_NUM = LAST_NUM "
                        + "WHERE REF_NUM_ID = :REF_NUM_ID AND UNIT_ID = :UNIT_ID");

        statement.setString("REF_NUM_ID", refNumberId);
        statement.setBigDecimal("UNIT_ID", unitId);

        // With no row, one hold and one release run hold's insert and then release's rewind:
        // FROM_NUM 1 and STEP_SIZE 1 insert LAST_NUM 1, lower it to 0, and release's delete
        // removes it as below FROM_NUM.
        if (statement.executeUpdate() == 0) { // There is no record yet.
            waiter.hold(refNumberId, unitId, 1);
            waiter.release(refNumberId, unitId, 1);
        }

        statement.close();

        // With no row left, inquire reports FROM_NUM minus 1.
        return waiter.inquire(refNumberId, unitId);
    }

}
