/*
 * Manages per-user SMS quotas in SMS_USER_CTRL: GR_QTY is what a user is granted within a unit,
 * and USED_QTY is what the user has consumed. consume charges the unit through SmsUnitControlHome,
 * then adds to the user's USED_QTY and checks that it stays within GR_QTY. get, getStructure and
 * list read the table joined to SYS_PRSNL. flush checks permissions for each kind of change and
 * saves a delta record set through ResolveHelper. Its UserControlAdapter validates each row and
 * writes grant changes to the allocation log, and flush then audits deletions. consume and flush
 * mark the transaction for rollback on any failure.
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
import com.jalratro.workbench.sms.homeintf.SmsUnitControlHome;
import com.jalratro.workbench.sms.homeintf.SmsUserAllocationLogHome;
import com.jalratro.workbench.sms.homeintf.SmsUserControlHome;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SmsUserControlWaiter implements SmsUserControlHome {
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(SmsUserControlWaiter.class.getPackage().getName()
					+ ".Res");

	/**
	 * Never throws. It returns true on success; on any failure it puts the error text in message,
	 * marks rollback and returns false. The unit is charged before the user row is touched.
	 */
	public boolean consume(BigDecimal unitId, BigDecimal userId, int qty,
			VariantHolder<String> message) {
		try {
			SmsUnitControlHome uc = (SmsUnitControlHome) WaiterFactory
					.getWaiter(SmsUnitControlHome.class);
			// A refusal by the unit is turned into an exception carrying the unit's message, so it
			// takes the same rollback path.
			if (!uc.consume(unitId, qty, message)) {
				throw new Exception(message.value);
			}
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			ns.prepare("UPDATE SMS_USER_CTRL SET USED_QTY = USED_QTY + :USED_QTY WHERE UNIT_ID = :UNIT_ID AND USER_ID = :USER_ID");
			ns.setBigDecimal("USED_QTY", new BigDecimal(qty));
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("USER_ID", userId);
			// No updated row means the user has no quota row in this unit, and this is reported as
			// exceeding the quota.
			if (ns.executeUpdate() != 1) {
				throw new Exception(messages
						.getString("MSG_EXCEED_USER_SMS_QUOTA"));
			}
			// This runs after the increment, so the new USED_QTY must not exceed GR_QTY.
			// For example, GR_QTY 10, USED_QTY 7 and qty 2 give 9, which passes.
			ns.prepare("SELECT USER_ID FROM SMS_USER_CTRL WHERE UNIT_ID = :UNIT_ID AND USER_ID = :USER_ID AND GR_QTY >= USED_QTY");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("USER_ID", userId);

			ResultSet rst = ns.executeQuery();
			// No row means the increment pushed USED_QTY past GR_QTY. For example, GR_QTY 10,
			// USED_QTY 9 and qty 2 give 11. The rollback in the catch then discards the increment
			// and the unit charge made in this transaction.
			if (!rst.next()) {
				rst.close();
				ns.close();
				throw new Exception(messages
						.getString("MSG_EXCEED_USER_SMS_QUOTA"));
			}
			rst.close();
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();
			return false;
		}
	}

	/**
	 * The inner join leaves out quota rows whose user has no SYS_PRSNL row.
	 */
	private static final String baseQuery = "SELECT A.UNIT_ID, A.USER_ID, "
			+ "B.PRSNL_CODE AS USER_CODE, B.FULL_NAME AS USER_NAME, "
			+ "A.GR_QTY, A.USED_QTY "
			+ "FROM (SMS_USER_CTRL A INNER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID))";

	/**
	 * key must be an Object[] holding {unitId, userId}. A null value holder only tests whether the
	 * row exists. When nothing is found, it sets message and returns false.
	 */
	public boolean get(Object key, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			BigDecimal userId = (BigDecimal) (((Object[]) key)[1]);
			if (value != null && value.value == null) {
				value.value = new TransientRecordSet();
			}
			RecordSet rs = value != null ? (RecordSet) value.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			boolean r;
			ns.prepare(baseQuery
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.USER_ID = :USER_ID");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("USER_ID", userId);
			ResultSet rst = ns.executeQuery();

			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rst, rs);
				r = rs.recordCount() > 0;
			} else {
				r = rst.next();
				rst.close();
			}

			ns.close();

			if (!r) {
				message.value = MessageFormat.format(messages
						.getString("MSG_SMS_USER_CTRL_NOT_FOUND"), new Object[] {
						unitId, userId });
			}

			return r;
		} catch (Exception e) {
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean getStructure(VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			if (value.value == null) {
				value.value = new TransientRecordSet();
			}
			RecordSet rs = (RecordSet) value.value;
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			// WHERE 1 = 2 returns no rows, so only the column layout is loaded.
			ns.prepare(baseQuery + " WHERE 1 = 2");
			ResultSet rst = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rst, rs);
			ns.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	public boolean list(Object scope, VariantHolder<Object> value,
			VariantHolder<String> message) throws RemoteException {
		try {
			// The SMS feature check and the SMS_USER_CONTROL_VIEW permission both come before any
			// query. Either failure ends with message set and false returned.
			AttributeJudger.checkEnabled("SYSTEM.SMS");

			SysUserPaHome uph = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!uph.validate(null, "SMS_USER_CONTROL_VIEW",
					Global.UNKNOWN_ID, message)) {
				throw new Exception(message.value);
			}
			Map fieldMap = new HashMap();
			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("USER_ID", "A.USER_ID");
			fieldMap.put("USER_CODE", "B.PRSNL_CODE");
			fieldMap.put("USER_NAME", "B.FULL_NAME");
			fieldMap.put("GR_QTY", "A.GR_QTY");
			fieldMap.put("USED_QTY", "A.USED_QTY");
			RecordSet rs = (RecordSet) value.value;
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			ProvideHelper
					.composeSql(
							ns,
							baseQuery,
							"UNIT_ID = :UNIT_ID",
							"",
							"",
							"B.PRSNL_CODE",
							scope,
							fieldMap);
			// The unit is always the session's OWNER_ID, whatever scope holds.
			ns.setBigDecimal("UNIT_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			ResultSet rst = ns.executeQuery();
			RecordSetHelper.loadFromResultSet(rst, rs);
			ns.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);

			return false;
		}
	}

	/**
	 * Listener for ResolveHelper.save. It keeps the grant within used amounts and logs every grant
	 * change. The owner id and the log waiter are captured once, when flush builds the adapter.
	 */
	private class UserControlAdapter extends ResolveAdapter {
		private BigDecimal ownerId;
		private SmsUserAllocationLogHome alh;

		public UserControlAdapter() throws Exception {
			this.ownerId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID");
			this.alh = (SmsUserAllocationLogHome) WaiterFactory
					.getWaiter(SmsUserAllocationLogHome.class);
		}

		/**
		 * flush gives new rows USED_QTY 0, so requiring GR_QTY >= 0 here is the same as requiring
		 * GR_QTY >= USED_QTY. The whole grant is logged as a positive allocation.
		 */
		public void afterInsert(Record record) throws DataException {
			if (record.getField("GR_QTY").getNumber().intValue() < 0) {
				throw new DataException(messages
						.getString("MSG_SMS_USER_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				this.alh.log(this.ownerId, record.getField("USER_ID")
						.getNumber(), record.getField("GR_QTY").getNumber()
						.intValue());
			} catch (Exception e) {
				// Log failures are rethrown as DataException, keeping only the message.
				throw new DataException(e.getMessage());
			}
		}

		public void afterUpdate(Record newRecord, Record oldRecord)
				throws DataException {
			// The new grant may not drop below the usage already recorded in the old row. For
			// example, USED_QTY 7 and a new GR_QTY of 6 are rejected.
			if (newRecord.getField("GR_QTY").getNumber().intValue() < oldRecord
					.getField("USED_QTY").getNumber().intValue()) {
				throw new DataException(
						messages
								.getString("MSG_SMS_USER_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				// USER_ID is part of the row's key together with the unit, so it cannot be
				// changed.
				if (newRecord.getField("USER_ID").getNumber().compareTo(
						oldRecord.getField("USER_ID").getNumber()) != 0) {
					throw new Exception(
							messages
									.getString("MSG_SMS_USER_CTRL_KEY_CAN_NOT_BE_CHANGED"));
				}
				// Logs the change in the grant. 10 to 15 logs 5, 15 to 12 logs -3, and an
				// unchanged grant still logs a row of 0.
				this.alh
						.log(this.ownerId, newRecord.getField("USER_ID").getNumber(),
								newRecord.getField("GR_QTY").getNumber()
										.intValue()
										- oldRecord.getField("GR_QTY")
												.getNumber().intValue());
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}

		public void afterDelete(Record record) throws DataException {
			// A row can be deleted only if nothing has been used from it.
			if (record.getField("USED_QTY").getNumber().intValue() > 0) {
				throw new DataException(
						messages
								.getString("MSG_SMS_USER_GR_QTY_CAN_NOT_BE_LESS_THAN_USED_QTY"));
			}
			try {
				// USED_QTY is 0 here, so this logs minus the grant: GR_QTY 20 logs -20. The unit
				// is ownerId, as on insert and update; the row carries no UNIT_ID.
				this.alh.log(this.ownerId, record
						.getField("USER_ID").getNumber(), record.getField(
						"USED_QTY").getNumber().intValue()
						- record.getField("GR_QTY").getNumber().intValue());
			} catch (Exception e) {
				throw new DataException(e.getMessage());
			}
		}
	}

	/**
	 * key must be a DeltaRecordSet of pending changes. Permissions are checked first, then the
	 * changes are saved, then deletions are audited, all in one transaction.
	 */
	public boolean flush(Object key, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			DeltaRecordSet data = (DeltaRecordSet) key;
			SysUserPaHome uph = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			boolean add = false;
			boolean modify = false;
			boolean delete = false;
			// Each of the three permissions is validated at most once per flush. The loop stops
			// early once all three kinds of change have been seen.
			for (int i = 0; i < data.recordCount(); i++) {
				// record states: 1 inserted, 2 updated, 3 deleted
				if (data.getState(i) == 1) {
					if (!add) {
						if (!uph.validate(null, "SMS_USER_CONTROL_ADD",
								Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						add = true;
					}
				} else if (data.getState(i) == 2) {
					if (!modify) {
						if (!uph.validate(null, "SMS_USER_CONTROL_MODIFY",
								Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						modify = true;
					}
				} else if (data.getState(i) == 3) {
					if (!delete) {
						if (!uph.validate(null, "SMS_USER_CONTROL_DELETE",
								Global.UNKNOWN_ID, message)) {
							throw new Exception(message.value);
						}
						delete = true;
					}
				}
				if (add && modify && delete) {
					break;
				}
			}

			// UNIT_ID is filled in from the session's OWNER_ID. USED_QTY gets an initial value of
			// zero and is listed in omitFields.
			ResolveHelper resolver = new ResolveHelper();
			resolver.db = TxUnit.getConnection();
			resolver.listener = new UserControlAdapter();
			resolver.table = "SMS_USER_CTRL";
			resolver.option = 1;
			Map fvs = new HashMap();
			fvs.put("UNIT_ID", (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("OWNER_ID"));
			resolver.foreignKeyValues = fvs;
			Map ivs = new HashMap();
			ivs.put("USED_QTY", BigDecimal.ZERO);
			resolver.initValues = ivs;
			resolver.omitFields = new String[] { "USED_QTY" };
			resolver.save(data);

			// When a holder is given, it receives a new DeltaRecordSet built from the saved data.
			if (value != null) {
				DeltaRecordSet newData = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(data, newData);
				value.value = newData;
			}

			SysAuditHome audth = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Runs only after a successful save. It writes one audit entry per deleted row, using
			// the owner code and the USER_CODE of the old record.
			for (int i = 0; i < data.recordCount(); i++) {
				if (data.getState(i) == 3) {
					audth
							.audit(null, "SMS_USER_CONTROL_DELETE", new Object[] {
									WaiterFactory.getSession()
											.getContext().getTopic("OWNER_CODE"),
									data.getOldRecord(i).getField("USER_CODE")
											.getString() });
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, message);
			// Failures include a refused permission and a DataException from the adapter. Each one
			// marks the transaction for rollback, so a partly saved batch is not kept.
			TxUnit.setRollback();
			return false;
		}
	}

}
