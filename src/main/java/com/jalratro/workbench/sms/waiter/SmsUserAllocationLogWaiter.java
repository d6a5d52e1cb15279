/*
 * Writes and reads the SMS quota allocation log in SMS_USER_SA, one row per change to a user's
 * grant within a unit. log inserts a row whose id comes from the reference-number waiter, whose
 * operator comes from the session topic USER_ID and whose time comes from the system-information
 * waiter. get, getStructure and list all read through baseQuery, which adds the user's and the
 * operator's code and name. Every method works on the connection of the current transaction unit.
 * Only log marks that transaction for rollback when it fails.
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
import com.jalratro.workbench.sms.homeintf.SmsUserAllocationLogHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SmsUserAllocationLogWaiter implements SmsUserAllocationLogHome {
	private static final ResourceBundle messages = ResourceBundle
			.getBundle(SmsUserAllocationLogWaiter.class.getPackage().getName()
					+ ".Res");

	public void log(BigDecimal unitId, BigDecimal userId, int qty)
			throws RemoteException {
		try {
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// The new row's id comes from fetch on SysRefNumberHome, called with the key
			// USER_SA_ID and the unit id.
			BigDecimal userAllocationId = (BigDecimal) ((SysRefNumberHome) WaiterFactory
					.getWaiter(SysRefNumberHome.class)).fetch("USER_SA_ID",
					unitId, 1);
			BigDecimal operatorId = (BigDecimal) WaiterFactory
					.getSession().getContext().getTopic("USER_ID");

			// OP_TIME is taken from SysInformationHome.now and converted to a Timestamp through
			// its millisecond value.
			Timestamp sysTime = new Timestamp(((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now().getTime());
			ns.prepare("INSERT INTO SMS_USER_SA (UNIT_ID, USER_SA_ID, USER_ID, ALLOC_QTY, OPR_ID, OP_TIME) VALUES (:UNIT_ID, :USER_SA_ID,:USER_ID, :ALLOC_QTY, :OPR_ID,:OP_TIME)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("USER_SA_ID", userAllocationId);
			ns.setBigDecimal("USER_ID", userId);
			// qty is stored as given and may be negative. SmsUserControlWaiter logs differences,
			// so a grant raised from 10 to 15 logs 5, and a deletion logs minus the grant.
			ns.setBigDecimal("ALLOC_QTY", new BigDecimal(qty));
			ns.setBigDecimal("OPR_ID", operatorId);
			ns.setTimestamp("OP_TIME", sysTime);
			ns.executeUpdate();
			ns.close();
		} catch (Exception e) {
			// The transaction is marked for rollback, so a failed log also fails the quota change
			// that called it, and the error is rethrown as a RemoteException.
			TxUnit.setRollback();
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	/**
	 * The inner join drops log rows whose USER_ID has no SYS_PRSNL row. The left join keeps rows
	 * with no matching operator, and those rows get null OPR_CODE and OPR_NAME.
	 */
	private static final String baseQuery = "SELECT A.USER_SA_ID AS USER_SA_ID, "
			+ "A.USER_ID, B.PRSNL_CODE AS USER_CODE, B.FULL_NAME AS USER_NAME, "
			+ "A.ALLOC_QTY, A.OPR_ID, C.PRSNL_CODE AS OPR_CODE, "
			+ "C.FULL_NAME AS OPR_NAME, A.OP_TIME "
			+ "FROM (SMS_USER_SA A INNER JOIN SYS_PRSNL B ON (A.USER_ID = B.PRSNL_ID)) "
			+ "LEFT OUTER JOIN SYS_PRSNL C ON (A.OPR_ID = C.PRSNL_ID)";

	/**
	 * key must be an Object[] holding {unitId, userAllocationId}. With a holder, matching rows are
	 * loaded into its record set, and a TransientRecordSet is created if the holder is empty. With
	 * a null holder, the method only tests whether a row exists. When nothing is found, it sets
	 * message and returns false.
	 */
	public boolean get(Object key, VariantHolder<Object> value, VariantHolder<String> message)
			throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal) (((Object[]) key)[0]);
			BigDecimal userAllocationId = (BigDecimal) (((Object[]) key)[1]);
			if (value != null && value.value == null) {
				value.value = new TransientRecordSet();
			}
			RecordSet rs = value != null ? (RecordSet) value.value : null;
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			boolean r;
			ns.prepare(baseQuery
					+ " WHERE A.UNIT_ID = :UNIT_ID AND A.USER_SA_ID = :USER_SA_ID");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setBigDecimal("USER_SA_ID", userAllocationId);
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
						.getString("MSG_SMS_USER_SA_ID_NOT_FOUND"), new Object[] {
						unitId, userAllocationId });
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
			// WHERE 1 = 2 matches no row, so the load gives the record set only the query's
			// columns.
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
			// Maps the aliased output names to their source columns. composeSql receives this map
			// together with scope.
			Map fieldMap = new HashMap();
			fieldMap.put("USER_CODE", "B.PRSNL_CODE");
			fieldMap.put("USER_NAME", "B.FULL_NAME");
			fieldMap.put("OPR_CODE", "C.PRSNL_CODE");
			fieldMap.put("OPR_NAME", "C.FULL_NAME");
			// Unlike get, list needs value.value to already hold a RecordSet.
			RecordSet rs = (RecordSet) value.value;
			Connection db = TxUnit.getConnection();
			NamedStatement ns = new NamedStatement(db);
			ProvideHelper
					.composeSql(
							ns,
							baseQuery,
							"A.UNIT_ID = :UNIT_ID",
							"",
							"",
							"B.PRSNL_CODE",
							scope,
							fieldMap);
			// The unit is always the session's OWNER_ID, so list returns only the current owner's
			// log rows.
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

}
