/*
 * Reads and saves which to-do templates from SYS_TTP are attached to roles through SYS_ROLE_TTP.
 * list returns the templates of one role, sorted by template id. flush saves a DeltaRecordSet of
 * template links for that role. listByUser gathers the templates reachable through all roles a
 * user holds under a given owner. All queries load into a RecordSet the caller supplies. Failures
 * return false with errMsg, and flush also sets the TxUnit rollback flag.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysRoleTodoTempletHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SysRoleTodoTempletWaiter implements SysRoleTodoTempletHome {

	public boolean list(Object key, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// value.value must already be a RecordSet; this method never creates one.
			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			stmt.prepare("SELECT B.TTP_ID, B.TITLE, B.ENQUIRY, B.MODULE, B.TTP_TYPE, B.PRIV_ID "
					+ "FROM SYS_ROLE_TTP A "
					+ "INNER JOIN SYS_TTP B ON (A.TTP_ID = B.TTP_ID) "
					+ "WHERE A.ROLE_ID = :ROLE_ID " + "ORDER BY B.TTP_ID");

			// key is cast to the role id string, and a non-string key fails into the catch.
			stmt.setString("ROLE_ID", (String) key);

			ResultSet rset = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rset, rs);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}

	}

	public boolean flush(Object key, Object input, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {

		try {
			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_ROLE_TTP";
			Map<String, Object> fkvs = new HashMap<String, Object>();
			// Every saved link is bound to the role given as key, so the delta only has to carry
			// template ids.
			fkvs.put("ROLE_ID", key);
			rh.foreignKeyValues = fkvs;
			rh.option = 1;

			rh.save((DeltaRecordSet) input);

			if (value != null)
				value.value = null;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			// Setting the rollback flag keeps a partly applied delta from being committed.
			TxUnit.setRollback();

			return false;
		}
	}

	public boolean listByUser(Object key, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// key must be an Object array with the user id first and the owner id second, both
			// BigDecimal.
			BigDecimal usrId = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ownId = (BigDecimal) ((Object[]) key)[1];

			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			// DISTINCT collapses a template reached through several of the user's roles into one
			// row; for example, two roles sharing template 7 give a single 7. The row order is
			// left to the database.
			stmt
					.prepare("SELECT DISTINCT "
							+ "C.TTP_ID, C.TITLE, C.ENQUIRY, C.MODULE, C.TTP_TYPE, C.PRIV_ID "
							+ "FROM ((SYS_USER_ROLE A "
							+ "INNER JOIN SYS_ROLE_TTP B ON (A.ROLE_ID = B.ROLE_ID)) "
							+ "INNER JOIN SYS_TTP C ON (B.TTP_ID = C.TTP_ID)) "
							+ "WHERE A.USER_ID = :USER_ID AND A.OWNER_ID = :OWNER_ID");

			stmt.setBigDecimal("USER_ID", usrId);

			stmt.setBigDecimal("OWNER_ID", ownId);

			ResultSet rset = stmt.executeQuery();

			RecordSetHelper.loadFromResultSet(rset, rs);

			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			return false;
		}

	}

}
