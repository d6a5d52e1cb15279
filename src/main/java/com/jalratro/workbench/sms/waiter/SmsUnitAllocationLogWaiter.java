/*
 * Records and reads SMS allocation log rows in SMS_UNIT_SA, one row per change to a unit's quota.
 * log inserts a row stamped with a new reference id, the session's USER_ID and the system time,
 * inside the current TxUnit transaction. get, getStructure and list read rows back through the
 * shared selectSql, which adds the unit code and name and the operator code and name. The read
 * methods fill a RecordSet held in the caller's VariantHolder.
 */
package com.jalratro.workbench.sms.waiter;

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
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.sms.homeintf.SmsUnitAllocationLogHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SmsUnitAllocationLogWaiter implements SmsUnitAllocationLogHome {

	/**
	 * Messages come from the Res bundle in this class's package, loaded once when the class loads.
	 */
	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SmsUnitAllocationLogWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * The inner join keeps only log rows whose unit exists in SYS_UNIT. The left outer join keeps
	 * rows whose OPR_ID has no match in SYS_PRSNL, and those rows get null OPR_CODE and OPR_NAME.
	 */
	private static final String selectSql = "SELECT A.UNIT_SA_ID, A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.ALLOC_QTY, A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, C.FULL_NAME AS OPR_NAME, A.OP_TIME FROM (SMS_UNIT_SA A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)";

	/**
	 * allocQty is a signed change stored as ALLOC_QTY; SmsUnitControlWaiter passes negative
	 * differences when a quota shrinks or is removed.
	 */
	public void log(BigDecimal unitId, int allocQty)
			throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			BigDecimal sa_id = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("UNIT_SA_ID",
					Global.GLOBAL_ID, 1);

			BigDecimal oprId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			
			// The timestamp comes from SysInformationHome rather than the local clock.
			Timestamp now = new Timestamp(sysInformationHome.now().getTime());
			
			stmt
					.prepare("INSERT INTO SMS_UNIT_SA (UNIT_SA_ID, UNIT_ID, ALLOC_QTY, OPR_ID, OP_TIME)"
							+ " VALUES (:UNIT_SA_ID, :UNIT_ID, :ALLOC_QTY, :OPR_ID, :OP_TIME)");
			stmt.setBigDecimal("UNIT_SA_ID", sa_id);
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("ALLOC_QTY", new BigDecimal(allocQty));
			stmt.setBigDecimal("OPR_ID", oprId);
			stmt.setTimestamp("OP_TIME", now);
			stmt.executeUpdate();

			stmt.close();
		} catch (Exception ee) {
			// Any failure, including the id fetch, marks the TxUnit transaction for rollback
			// before rethrowing. Other work in that transaction is then not committed either.
			TxUnit.setRollback();
			throw new RemoteException(ExceptionFormat.format(ee));
		}
	}

	public boolean get(Object key, VariantHolder<Object> structure,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// A null structure means only existence is checked. A holder with a null value gets a
			// fresh TransientRecordSet, which then receives the matching row. key must be a
			// BigDecimal UNIT_SA_ID.
			if ((structure != null) && (structure.value == null)) {
				structure.value = new TransientRecordSet();
			}
			RecordSet recordSet = (structure == null) ? null
					: (RecordSet) structure.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			stmt.prepare(SmsUnitAllocationLogWaiter.selectSql
					+ " WHERE A.UNIT_SA_ID = :UNIT_SA_ID");
			stmt.setBigDecimal("UNIT_SA_ID", (BigDecimal)key);
			ResultSet resultSet = stmt.executeQuery();
			boolean exists;
			if (recordSet != null) {
				RecordSetHelper.loadFromResultSet(resultSet, recordSet);
				exists = recordSet.recordCount() > 0;
			} else {
				exists = resultSet.next();
				resultSet.close();
			}
			stmt.close();
			// On a miss, errorMessage receives the not-found text formatted with the key and false
			// is returned. errorMessage must not be null here.
			if (!exists) {
				errorMessage.value = MessageFormat.format(
						SmsUnitAllocationLogWaiter.resourceBundle
								.getString("MSG_SMS_UNIT_SA_ID_NOT_FOUND"), (BigDecimal)key);
			}
			return exists;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean getStructure(VariantHolder<Object> structure,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			if (structure.value == null) {
				structure.value = new TransientRecordSet();
			}
			RecordSet recordSet = (RecordSet) structure.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			// The condition 1 = 2 matches no row, so only the column layout of selectSql reaches
			// the record set.
			stmt.prepare(SmsUnitAllocationLogWaiter.selectSql
					+ " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch (Exception e) {
			// Errors are reported through errorMessage and a false result rather than a thrown
			// RemoteException.
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}

	public boolean list(Object condition, VariantHolder<Object> structure,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// fieldMap translates the field names a condition may use into qualified columns of
			// the joined query.
			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("OPR_CODE", "C.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "C.FULL_NAME");
			// Unlike get, list does not create a record set, so structure.value must already hold
			// one.
			RecordSet recordSet = (RecordSet) structure.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			// composeSql builds and prepares the final query on stmt from selectSql, the condition
			// and fieldMap, so nothing is prepared here directly.
			ProvideHelper.composeSql(stmt, selectSql, "", "", "", "A.UNIT_SA_ID",
					condition, fieldMap);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}
}
