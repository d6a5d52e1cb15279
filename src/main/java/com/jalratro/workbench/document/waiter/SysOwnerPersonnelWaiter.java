/*
 * Looks up and lists personnel linked to an owner by joining SYS_PRSNL with the owner link table
 * SYS_PRSNL_OWNER, optionally narrowed to one classification type through SYS_PRSNL_CLSF, and
 * pulls in control-unit and operator names through outer joins. get fetches one person by id or by
 * number and writes a formatted message when nothing matches. list passes the caller's filter to
 * ProvideHelper.composeSql and loads the matching rows into the caller's record set. getNumber and
 * getId convert between id and number within one owner and throw when the pair is absent. Every
 * statement is opened on TxUnit's current connection.
 */
package com.jalratro.workbench.document.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.document.homeintf.SysOwnerPersonnelHome;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysOwnerPersonnelWaiter implements SysOwnerPersonnelHome {

    /**
     * Bundle named "Res" in this package; only getNumber and getId read it, for the
     * MSG_UNKNOWN_PERSONNEL_IN_OWNER text.
     */
    private static final ResourceBundle messageBundle = ResourceBundle.getBundle(
            SysOwnerPersonnelWaiter.class.getPackage().getName() + ".Res");

    /**
     * Null until get first looks up a person by number; from then on it holds the
     * SHIELD_INACTIVE_PERSONNEL parameter for every instance and is never read again.
     */
    private static Boolean shieldInactivePersonnel = null;

    /**
     * Finds one personnel row for the owner, where personnel is a BigDecimal id or a String
     * number, and returns true when at least one row matches. On no match it writes a message into
     * messageHolder without a null check, so callers that can miss must pass a holder. Every
     * exception, including a failed cast, is rethrown as RemoteException.
     */
    public boolean get(BigDecimal ownerId, Object personnel,
            String personnelType, VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            // A holder with no value gets a new TransientRecordSet, so the matched rows come back
            // through it; a null holder means the caller only wants the existence test.
            if (recordHolder != null && recordHolder.value == null)
            	recordHolder.value=new TransientRecordSet();

            RecordSet recordSet = recordHolder != null ? (RecordSet) recordHolder.value : null;

            // Lookups by id are never shielded and match any status other than "D"; only lookups
            // by number consult the parameter.
            boolean shield = !(personnel instanceof BigDecimal);

            if (shield) {
            	if (shieldInactivePersonnel == null) {
	                shieldInactivePersonnel = BoolStr.getBoolean(((SysParameterHome) WaiterFactory
	                        .getWaiter(SysParameterHome.class)).getValue("SHIELD_INACTIVE_PERSONNEL"));
            	}
                // When the parameter is true, lookups by number match only status "A"; when false
                // they behave like lookups by id.
                shield = shieldInactivePersonnel;
            }

            // A null or empty type leaves out both the SYS_PRSNL_CLSF join and its condition.
            boolean checkType = personnelType != null && personnelType.length() > 0;

            // The extra leading "(" added with a type balances the ")" that closes the
            // SYS_PRSNL_CLSF join, giving four opening and four closing parentheses instead of
            // three and three; the key column and the status test are chosen by the same two flags
            // that the binding code below uses.
            String sql = "SELECT A.PRSNL_ID, X.PRSNL_NUM, A.PRSNL_CODE, A.SURNAME, A.GIVEN_NAME, "
                    + "A.FULL_NAME , A.GENDER, A.ID_TYPE, A.ID_NUM, A.OFFICE_NUM, A.MOBILE_NUM ,A.HOME_NUM, "
                    + "A.FAX_NUM, A.EMAIL_ADDR, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, A.SHARED, "
                    + "A.INPUT_CODE, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE, B.UNIT_NAME AS CTRL_UNIT_NAME, "
                    + "A.SEQ_NUM, A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME, A.UPD_TIME, "
                    + "A.REMARKS, A.PRSNL_STATUS FROM "
                    + (checkType ? "(" : "")
                    + "(((SYS_PRSNL A INNER JOIN SYS_PRSNL_OWNER X ON (A.PRSNL_ID = X.PRSNL_ID)) "
                    + (checkType ? "INNER JOIN SYS_PRSNL_CLSF Y ON (X.PRSNL_ID = Y.PRSNL_ID AND X.OWNER_ID = Y.OWNER_ID)) " : "")
                    + "LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)) "
                    + "WHERE "
                    + (personnel instanceof BigDecimal ? "X.PRSNL_ID = :PRSNL_ID"
                            : "X.PRSNL_NUM = :PRSNL_NUM")
                    + " AND "
                    + (shield ? "A.PRSNL_STATUS = :PRSNL_STATUS" : "A.PRSNL_STATUS <> :PRSNL_STATUS")
                    + " AND X.OWNER_ID = :OWNER_ID AND X.DELETED = :DELETED"
                    + (checkType ? " AND Y.PRSNL_TYPE = :PRSNL_TYPE" : "");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());
            statement.prepare(sql);
            // Must stay in step with the status test chosen above: "A" pairs with the equality
            // test, "D" with the exclusion test.
            statement.setString("PRSNL_STATUS", shield ? "A" : "D");
            statement.setBigDecimal("OWNER_ID", ownerId);
            statement.setString("DELETED", "F");
            if (checkType)
            	statement.setString("PRSNL_TYPE", personnelType);
            // Any personnel that is not a BigDecimal is cast to String, so another type fails here
            // with ClassCastException, which the catch below rethrows as RemoteException.
            if (personnel instanceof BigDecimal) {
                statement.setBigDecimal("PRSNL_ID", (BigDecimal) personnel);
            } else {
                statement.setString("PRSNL_NUM", (String) personnel);
            }

            int count = 0;

            ResultSet resultSet = statement.executeQuery();

            boolean validPersonnelNum;
            
            // With a record set, every matching row is loaded and success means the set is not
            // empty; without one, only the first row is tested.
            if (recordSet != null) {
                RecordSetHelper.loadFromResultSet(resultSet, recordSet);
                
                validPersonnelNum = recordSet.recordCount() > 0;
            } else {
                validPersonnelNum = resultSet.next();
                
                resultSet.close();
            }
            
            statement.close();
            
            if (!validPersonnelNum) {
                // The message combines the data model's MSG_UNKNOWN_OBJECT sentence with the
                // SYS_PRSNL caption and the id or number that was looked up.
                messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_UNKNOWN_OBJECT"), new Object[] {
                                DataModel.getDefault().getCaption("SYS_PRSNL"), personnel });
            }
            return validPersonnelNum;
        } catch (Exception e) {
            // The formatted exception text becomes the RemoteException message, so callers see SQL
            // and cast failures the same way.
            throw new RemoteException(ExceptionFormat.format(e));
        }
    }

    /**
     * Loads every personnel row of the owner whose status is not "D" and whose owner link has
     * DELETED = "F" into the RecordSet already held in recordHolder. Unlike get, it never throws:
     * any exception is written into messageHolder and the method returns false.
     */
    public boolean list(BigDecimal ownerId, String personnelType, Object filter,
            VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder)
            throws RemoteException {
        try {
            RecordSet recordSet = (RecordSet) recordHolder.value;

            boolean checkType = personnelType != null && personnelType.length() > 0;
            
            // DISTINCT and the extra opening parenthesis appear only when a type is given; the
            // parentheses balance the same way as in get.
            String sql = "SELECT "
                    + (checkType ? "DISTINCT " : "")
                    + "A.PRSNL_ID, X.PRSNL_NUM, A.PRSNL_CODE, A.SURNAME, A.GIVEN_NAME, A.FULL_NAME, "
                    + "A.GENDER, A.ID_TYPE, A.ID_NUM, A.OFFICE_NUM, A.MOBILE_NUM ," + "A.HOME_NUM, "
                    + "A.FAX_NUM, A.EMAIL_ADDR, A.POSTCODE, A.PROVINCE, A.CITY, A.DISTRICT, A.ADDRESS, A.SHARED, "
                    + "A.INPUT_CODE, A.CTRL_UNIT_ID, B.UNIT_CODE AS CTRL_UNIT_CODE, B.UNIT_NAME AS CTRL_UNIT_NAME, "
                    + "A.SEQ_NUM, A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME, "
                    + "A.UPD_TIME, A.REMARKS, A.PRSNL_STATUS FROM "
                    + (checkType ? "(" : "")
                    + "(((SYS_PRSNL A INNER JOIN SYS_PRSNL_OWNER X ON (A.PRSNL_ID = X.PRSNL_ID)) "
                    + (checkType ? "INNER JOIN SYS_PRSNL_CLSF Y ON (X.PRSNL_ID = Y.PRSNL_ID AND X.OWNER_ID = Y.OWNER_ID)) " : "")
                    + "LEFT OUTER JOIN SYS_UNIT B ON (A.CTRL_UNIT_ID = B.UNIT_ID)) "
                    + "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)) ";

            // Keyed by result column name, including the aliases CTRL_UNIT_CODE, CTRL_UNIT_NAME,
            // OPR_CODE and OPR_NAME, with the qualified column each one comes from; it is handed
            // to composeSql together with the filter.
            HashMap<String, String> fieldMap = new HashMap<String, String>();

            fieldMap.put("PRSNL_ID", "A.PRSNL_ID");
            fieldMap.put("PRSNL_NUM", "X.PRSNL_NUM");
            fieldMap.put("PRSNL_CODE", "A.PRSNL_CODE");
            fieldMap.put("SURNAME", "A.SURNAME");
            fieldMap.put("GIVEN_NAME", "A.GIVEN_NAME");
            fieldMap.put("FULL_NAME", "A.FULL_NAME");
            fieldMap.put("GENDER", "A.GENDER");
            fieldMap.put("ID_TYPE", "A.ID_TYPE");
            fieldMap.put("ID_NUM", "A.ID_NUM");
            fieldMap.put("OFFICE_NUM", "A.OFFICE_NUM");
            fieldMap.put("MOBILE_NUM", "A.MOBILE_NUM");
            fieldMap.put("HOME_NUM", "A.HOME_NUM");
            fieldMap.put("FAX_NUM", "A.FAX_NUM");
            fieldMap.put("EMAIL_ADDR", "A.EMAIL_ADDR");
            fieldMap.put("POSTCODE", "A.POSTCODE");
            fieldMap.put("PROVINCE", "A.PROVINCE");
            fieldMap.put("CITY", "A.CITY");
            fieldMap.put("DISTRICT", "A.DISTRICT");
            fieldMap.put("ADDRESS", "A.ADDRESS");
            fieldMap.put("SHARED", "A.SHARED");
            fieldMap.put("INPUT_CODE", "A.INPUT_CODE");
            fieldMap.put("CTRL_UNIT_ID", "A.CTRL_UNIT_ID");
            fieldMap.put("CTRL_UNIT_CODE", "B.UNIT_CODE");
            fieldMap.put("CTRL_UNIT_NAME", "B.UNIT_NAME");
            fieldMap.put("SEQ_NUM", "A.SEQ_NUM");
            fieldMap.put("OPR_ID", "A.OPR_ID");
            fieldMap.put("OPR_CODE", "C.PRSNL_CODE");
            fieldMap.put("OPR_NAME", "C.FULL_NAME");
            fieldMap.put("UPD_TIME", "A.UPD_TIME");
            fieldMap.put("REMARKS", "A.REMARKS");
            fieldMap.put("PRSNL_STATUS", "A.PRSNL_STATUS");

            NamedStatement statement = new NamedStatement(TxUnit.getConnection());

            // list never calls prepare itself, so the named parameters below are bound only after
            // composeSql has been given the statement, the base query and the fixed condition on
            // status, deletion and, if given, type.
            ProvideHelper
                    .composeSql(
                            statement,
                            sql,
                            "A.PRSNL_STATUS <> :PRSNL_STATUS AND X.OWNER_ID = :OWNER_ID AND X.DELETED = :DELETED"
                            + (checkType ? " AND Y.PRSNL_TYPE = :PRSNL_TYPE" : ""), "", "",
                            "X.PRSNL_NUM", filter, fieldMap);

            statement.setString("PRSNL_STATUS", "D");
            statement.setBigDecimal("OWNER_ID", ownerId);
            statement.setString("DELETED", "F");
            if (checkType)
            	statement.setString("PRSNL_TYPE", personnelType);
            RecordSetHelper.loadFromResultSet(statement.executeQuery(), recordSet);

            statement.close();
            
            return true;
        } catch (Exception e) {
            ExceptionFormat.format(e, messageHolder);
            return false;
        }
    }

    /**
     * Returns the PRSNL_NUM linked to the id under the owner, taking the first row if there are
     * several. Unlike get and list, it ignores status and the DELETED flag, and it throws a plain
     * Exception when no row is found.
     */
    public String getNumber(BigDecimal personnelId, BigDecimal ownerId)
            throws Exception {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        statement
                .prepare("SELECT PRSNL_NUM FROM SYS_PRSNL_OWNER WHERE PRSNL_ID = :PRSNL_ID AND OWNER_ID = :OWNER_ID");
        statement.setBigDecimal("PRSNL_ID", personnelId);
        statement.setBigDecimal("OWNER_ID", ownerId);
        String personnelNum = null;
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            personnelNum = resultSet.getString("PRSNL_NUM");
        }
        resultSet.close();
        statement.close();
        // A row whose PRSNL_NUM is NULL is treated the same as a missing row.
        if (personnelNum == null)
            throw new Exception(MessageFormat.format(messageBundle.getString("MSG_UNKNOWN_PERSONNEL_IN_OWNER"), new Object[] {
            		personnelId, ownerId}));
		return  personnelNum;
    }

    /**
     * Mirror of getNumber: maps a number under the owner to PRSNL_ID with the same rules, and a
     * NULL id also counts as unknown.
     */
    public BigDecimal getId(String personnelNum, BigDecimal ownerId)
            throws Exception {
        NamedStatement statement = new NamedStatement(TxUnit.getConnection());
        statement
                .prepare("SELECT PRSNL_ID FROM SYS_PRSNL_OWNER WHERE PRSNL_NUM = :PRSNL_NUM AND OWNER_ID = :OWNER_ID");
        statement.setString("PRSNL_NUM", personnelNum);
        statement.setBigDecimal("OWNER_ID", ownerId);
        BigDecimal personnelId = null;
        ResultSet resultSet = statement.executeQuery();
        if (resultSet.next()) {
            personnelId = resultSet.getBigDecimal("PRSNL_ID");
        }
        resultSet.close();
        statement.close();
        if (personnelId == null)
            throw new Exception(MessageFormat.format(messageBundle.getString("MSG_UNKNOWN_PERSONNEL_IN_OWNER"), new Object[] {
            		personnelNum, ownerId}));
		return  personnelId;
    }
}
