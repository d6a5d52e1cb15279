/*
 * Reads delegations for a deputy: list returns the current entrusters from SYS_USER_DPT, and
 * viewLog returns the delegation history from SYS_USER_DA, each joined with SYS_PRSNL for the
 * entruster's code and name. Both fill the RecordSet the caller places in the holder. Both take
 * the deputy from the explicit parameter, or else from the session's USER_ID. A failure is not
 * thrown: the formatted message is written into errorMessage and false is returned.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserEntrusterHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class SysUserEntrusterWaiter implements SysUserEntrusterHome {
	/**
	 * Requires SYS_USER_ENTRUSTER_VIEW even when the caller views their own delegations. A denied
	 * check is turned into an exception, so it leaves through the same catch as database errors.
	 */
	public boolean list(Object param, VariantHolder<Object> result,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			if (!((SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class)).validate(null,
					"SYS_USER_ENTRUSTER_VIEW", Global.UNKNOWN_ID,
					errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// The caller must supply a RecordSet in result.value. Rows are loaded into that object
			// in place, and the holder is never reassigned.
			RecordSet entrusters = (RecordSet) result.value;

			// The session's USER_ID is read on every call but is bound only when param is null.
			BigDecimal deputyId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT B.PRSNL_CODE AS ENTR_CODE, B.FULL_NAME AS ENTR_NAME, ")
					.append("A.EFF_DATE, A.EXPD_DATE FROM (SYS_USER_DPT A INNER JOIN SYS_PRSNL B ")
					.append("ON (A.USER_ID = B.PRSNL_ID)) WHERE A.DEPUTY_ID = :DEPUTY_ID");

			stmt.prepare(sql.toString());
			// A non-null param must be a BigDecimal id. Anything else fails the cast, and the
			// method returns false with that formatted error.
			if (param != null) {
				stmt.setBigDecimal("DEPUTY_ID", (BigDecimal) param);// view other's
			} else {
				stmt.setBigDecimal("DEPUTY_ID", deputyId);// view myself
			}
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), entrusters);

			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			return false;
		}
	}

	@Override
	public boolean viewLog(Object param, Object conditions,
			VariantHolder<Object> rtn, VariantHolder<String> errorMessage)
			throws RemoteException {

		try {
			// The permission check runs only when param names another deputy. A user reading their
			// own history with a null param needs no privilege here.
			if (param != null
					&& !((SysUserPaHome) WaiterFactory
							.getWaiter(SysUserPaHome.class)).validate(null,
							"SYS_USER_ENTRUSTER_VIEW", Global.UNKNOWN_ID,
							errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			RecordSet entrusterdas = (RecordSet) rtn.value;

			BigDecimal deputyId = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			String sql;

			sql = "SELECT A.GR_RV, B.PRSNL_CODE AS ENTR_CODE, B.FULL_NAME AS ENTR_NAME, "
					+ "A.EFF_DATE, A.EXPD_DATE, A.OP_TIME FROM SYS_USER_DA A INNER JOIN SYS_PRSNL B "
					+ "ON (A.USER_ID = B.PRSNL_ID)";

			// Maps the aliased output names to their B table columns, so conditions given on
			// ENTR_CODE or ENTR_NAME can be expressed against real columns.
			Map fieldMap = new HashMap();
			fieldMap.put("ENTR_CODE", "B.PRSNL_CODE");
			fieldMap.put("ENTR_NAME", "B.FULL_NAME");

			// composeSql prepares the statement from the base query, the fixed DEPUTY_ID
			// restriction and the caller's conditions. DEPUTY_ID is bound only after this call, in
			// the same order as list uses prepare then set.
			ProvideHelper.composeSql(stmt, sql, " A.DEPUTY_ID = :DEPUTY_ID ",
					"", "", "A.OP_TIME", conditions, fieldMap);

			if (param != null) {
				stmt.setBigDecimal("DEPUTY_ID", (BigDecimal) param);// view other's
			} else {
				stmt.setBigDecimal("DEPUTY_ID", deputyId);// view myself
			}
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), entrusterdas);

			stmt.close();

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, errorMessage);
			return false;
		}
	}
}
