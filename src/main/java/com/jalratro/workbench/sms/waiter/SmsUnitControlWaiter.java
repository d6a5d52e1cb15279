/*
 * Maintains per-unit SMS quotas in SMS_UNIT_CTRL, where USED_QTY must not exceed GR_QTY. flush
 * checks the user's add, modify and delete permissions for the kinds of change present. It then
 * saves the changes through ResolveHelper, with UnitControlAdapter validating each row and writing
 * a signed entry to the allocation log, and finally audits deletions. consume raises USED_QTY for
 * a unit and rolls the transaction back if the result passes GR_QTY. get, getStructure and list
 * read rows joined with the unit code and name.
 */
package com.jalratro.workbench.sms.waiter;

import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveAdapter;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.sms.homeintf.SmsUnitAllocationLogHome;
import com.jalratro.workbench.sms.homeintf.SmsUnitControlHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SmsUnitControlWaiter implements SmsUnitControlHome {

	private static final ResourceBundle resourceBundle = ResourceBundle
			.getBundle(SmsUnitControlWaiter.class.getPackage().getName()
					+ ".Res");

	private static final String selectSql = "SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME,"
			+ " A.GR_QTY, A.USED_QTY FROM (SMS_UNIT_CTRL A INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))";

	/**
	 * Set as the listener of the ResolveHelper in flush. Each hook either rejects a change by
	 * throwing DataException or logs the change in GR_QTY through the allocation log waiter. Log
	 * failures are rethrown as DataException carrying only their message.
	 */
	private class UnitControlAdapter extends ResolveAdapter {

		/**
		 * Fetched in the constructor, and flush creates one adapter per call.
		 */
		private SmsUnitAllocationLogHome allocationLogHome;

		public UnitControlAdapter()
				throws Exception {
			allocationLogHome = (SmsUnitAllocationLogHome) WaiterFactory
					.getWaiter(SmsUnitAllocationLogHome.class);
		}

		@Override
		public void afterInsert(Record newRecord) throws DataException {
			// A new row may not start with a negative GR_QTY. intValue truncates fractions, so
			// -0.5 becomes 0 and passes.
			if (newRecord.getField("GR_QTY").getNumber().intValue() < 0) {
				throw new DataException(resourceBundle
						.getString("MSG_SMS_UNIT_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				// The whole initial grant is logged, e.g. a new row with GR_QTY 200 logs 200.
				allocationLogHome.log(newRecord.getField("UNIT_ID")
						.getNumber(), newRecord.getField("GR_QTY").getNumber()
						.intValue());
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
			// USED_QTY is set to zero whatever the client sent, so a new unit starts with nothing
			// consumed.
			newRecord.getField("USED_QTY").setNumber(BigDecimal.ZERO);
		}

		@Override
		public void afterUpdate(Record newRecord, Record oldRecord)
				throws DataException {
			// GR_QTY may not fall below the stored USED_QTY: with USED_QTY 80, lowering GR_QTY to
			// 70 is rejected while 80 is allowed.
			if (newRecord.getField("GR_QTY").getNumber().intValue() < oldRecord
					.getField("USED_QTY").getNumber().intValue()) {
				throw new DataException(resourceBundle
						.getString("MSG_SMS_UNIT_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				// UNIT_ID is the key and changing it is refused; the plain Exception thrown here
				// becomes a DataException in the catch.
				if (newRecord.getField("UNIT_ID").getNumber().compareTo(
						oldRecord.getField("UNIT_ID").getNumber()) != 0) {
					throw new Exception(
							resourceBundle
									.getString("MSG_SMS_USER_CTRL_KEY_CAN_NOT_BE_CHANGED"));
				}
				// Only the difference is logged: GR_QTY going from 100 to 150 logs 50, and from
				// 150 to 120 logs -30.
				allocationLogHome.log(newRecord.getField("UNIT_ID")
						.getNumber(), newRecord.getField("GR_QTY").getNumber()
						.intValue()
						- oldRecord.getField("GR_QTY").getNumber()
								.intValue());
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		@Override
		public void afterDelete(Record oldRecord) throws DataException {
			// A unit with any consumption recorded cannot be deleted.
			if (oldRecord.getField("USED_QTY").getNumber().intValue() > 0) {
				throw new DataException(resourceBundle
						.getString("MSG_SMS_UNIT_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				// With USED_QTY at most zero, this logs the removal of the grant as a negative
				// amount, e.g. GR_QTY 50 and USED_QTY 0 log -50.
				allocationLogHome.log(oldRecord.getField("UNIT_ID").getNumber(),
						oldRecord.getField("USED_QTY").getNumber().intValue()
								- oldRecord.getField("GR_QTY").getNumber().intValue());
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}

	/**
	 * consume declares no exception. Failures become false plus errorMessage, with the transaction
	 * marked for rollback.
	 */
	public boolean consume(BigDecimal unitId, int qty,
			VariantHolder<String> errorMessage) {
		try {
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			stmt
					.prepare("UPDATE SMS_UNIT_CTRL SET USED_QTY = USED_QTY + :USED_QTY"
							+ " WHERE UNIT_ID = :UNIT_ID");
			stmt.setBigDecimal("UNIT_ID", unitId);
			stmt.setBigDecimal("USED_QTY", new BigDecimal(qty));
			// An update count other than one means no control row matched the unit, and this is
			// reported as exceeding the quota.
			if (stmt.executeUpdate() != 1) {
				throw new Exception(resourceBundle
						.getString("MSG_EXCEED_UNIT_SMS_QUOTA"));
			}
			// The increment is applied first and then checked. The row must still have GR_QTY
			// at or above USED_QTY, otherwise the rollback in the catch undoes the increment.
			// For example, GR_QTY 100, USED_QTY 90 and qty 5 leave 95 and pass.
			stmt
					.prepare("SELECT UNIT_ID FROM SMS_UNIT_CTRL WHERE UNIT_ID = :UNIT_ID"
							+ " AND GR_QTY >= USED_QTY");
			stmt.setBigDecimal("UNIT_ID", unitId);
			// With GR_QTY 100, USED_QTY 98 and qty 5 the row holds 103, no row matches, and the
			// increment is rolled back.
			if (!stmt.executeQuery().next()) {
				stmt.close();
				throw new Exception(resourceBundle
						.getString("MSG_EXCEED_UNIT_SMS_QUOTA"));
			}
			stmt.close();
			return true;
		} catch (Exception ee) {
			ExceptionFormat.format(ee, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean get(Object key, VariantHolder<Object> structure,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// Same contract as the allocation log get, except that errorMessage may be null here.
			if ((structure != null) && (structure.value == null)) {
				structure.value = new TransientRecordSet();
			}
			RecordSet recordSet = (structure == null) ? null
					: (RecordSet) structure.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			stmt.prepare(selectSql
					+ " WHERE A.UNIT_ID = :UNIT_ID");
			stmt.setBigDecimal("UNIT_ID", (BigDecimal)key);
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
			if (!exists) {
				String notFoundMessage = MessageFormat
						.format(
								resourceBundle
										.getString("MSG_SMS_UNIT_CTRL_NOT_FOUND"),
								(BigDecimal)key);
				if (errorMessage != null) {
					errorMessage.value = notFoundMessage;
				}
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
			stmt.prepare(selectSql
					+ " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}

	public boolean list(Object condition, VariantHolder<Object> structure,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			// Listing requires the SYSTEM.SMS feature to be enabled and the view permission. A
			// failed permission check has already filled errorMessage, and that text is rethrown
			// so the catch reformats it.
			AttributeJudger.checkEnabled("SYSTEM.SMS");

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			if (!sysUserPaHome.validate(null, "SMS_UNIT_CONTROL_VIEW",
					Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			HashMap<String, String> fieldMap = new HashMap<String, String>();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("GR_QTY", "A.GR_QTY");
			fieldMap.put("USED_QTY", "A.USED_QTY");
			RecordSet recordSet = (RecordSet) structure.value;
			Connection connection = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(connection);
			// The query is composed from selectSql, the condition and fieldMap, with B.UNIT_CODE
			// passed as the column argument.
			ProvideHelper.composeSql(stmt, selectSql, "", "", "", "B.UNIT_CODE",
					condition, fieldMap);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), recordSet);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMessage);
			return false;
		}
	}

	public boolean flush(Object param, VariantHolder<Object> errorHandle,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			DeltaRecordSet records = (DeltaRecordSet) param;

			SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each flag records that one permission has already passed. Each of the three
			// permissions is then validated at most once per flush, however many rows share that
			// state.
			boolean insert = false;
			boolean update = false;
			boolean delete = false;
			// record states: 1 = inserted, 2 = updated, 3 = deleted
			for (int i = 0; i < records.recordCount(); i++) {
				if (records.getState(i) == 1) {
					if (!insert) {
						if (!sysUserPaHome.validate(null,
								"SMS_UNIT_CONTROL_ADD", Global.UNKNOWN_ID,
								errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						insert = true;
					}
				} else if (records.getState(i) == 2) {
					if (!update) {
						if (!sysUserPaHome.validate(null,
								"SMS_UNIT_CONTROL_MODIFY", Global.UNKNOWN_ID,
								errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						update = true;
					}
				}
				if (records.getState(i) == 3) {
					if (!delete) {
						if (!sysUserPaHome.validate(null,
								"SMS_UNIT_CONTROL_DELETE", Global.UNKNOWN_ID,
								errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						delete = true;
					}
				}
				// Once all three permissions have passed, the remaining rows need no checks.
				if (insert && update && delete) {
					break;
				}
			}

			// Saving starts only after every needed permission passed, so a refused permission
			// writes nothing.
			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.listener = new UnitControlAdapter();
			rh.table = "SMS_UNIT_CTRL";
			rh.option = 1;
			// USED_QTY gets an initial value of zero and is listed in omitFields, which matches
			// the zero afterInsert writes.
			HashMap initValues = new HashMap();
			initValues.put("USED_QTY", BigDecimal.ZERO);
			rh.initValues = initValues;
			rh.omitFields = new String[] { "USED_QTY" };
			rh.save(records);

			// The caller receives a copy of the records after saving, made through
			// saveToDeltaRecordSet.
			if (errorHandle != null) {
				DeltaRecordSet errorSet = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(records, errorSet);
				errorHandle.value = errorSet;
			}

			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Only deletions are audited, each identified by the UNIT_CODE of its old record.
			for (int i = 0; i < records.recordCount(); i++) {
				if (records.getState(i) == 3) {
					sysAuditHome.audit(null, "SMS_UNIT_CONTROL_DELETE",
							new Object[] { records.getOldRecord(i).getField(
									"UNIT_CODE").getString() });
				}
			}
			return true;
		} catch (Exception e) {
			// Any failure, from permissions, adapter hooks or auditing, marks the transaction for
			// rollback, so rows already saved are not committed.
			ExceptionFormat.format(e, errorMessage);
			TxUnit.setRollback();
			return false;
		}
	}
}
