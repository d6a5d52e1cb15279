/*
 * Reads and saves which message templates from SYS_MTP are attached to roles through SYS_ROLE_MTP.
 * list returns the templates of one role, and flush saves a DeltaRecordSet of template links for
 * that role. listByUser collects the templates reachable through every role a user holds under a
 * given owner. The queries load into a RecordSet supplied by the caller. Failures return false
 * with errMsg, and flush also sets the TxUnit rollback flag.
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
import com.jalratro.workbench.security.homeintf.SysRoleMessageTempletHome;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SysRoleMessageTempletWaiter implements SysRoleMessageTempletHome {

	public boolean list(Object key, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// value.value must already be a RecordSet, and key is taken as the role id string.
			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			stmt.prepare("SELECT "
					+ "B.MTP_ID, B.TITLE, B.MSG_FMT, B.PRIV_ID, B.MODULE, B.MTP_TYPE "
					+ "FROM SYS_ROLE_MTP A "
					+ "INNER JOIN SYS_MTP B ON (A.MTP_ID = B.MTP_ID) "
					+ "WHERE A.ROLE_ID = :ROLE_ID "
					+ "ORDER BY B.MTP_ID");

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
			rh.table = "SYS_ROLE_MTP";
			Map<String, Object> fkvs = new HashMap<String, Object>();
			// Every saved link is bound to the role given as key.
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
			// key must be an Object array holding the user id first and the owner id second, both
			// BigDecimal; any other shape fails into the catch.
			BigDecimal usrId = (BigDecimal) ((Object[]) key)[0];

			BigDecimal ownId = (BigDecimal) ((Object[]) key)[1];

			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			// DISTINCT removes repeats when two of the user's roles share a template; for example,
			// roles R1 and R2 both linked to template 5 give one row for 5. With no ORDER BY, the
			// row order is left to the database.
			stmt.prepare("SELECT DISTINCT "
					+ "C.MTP_ID, C.TITLE, C.MSG_FMT, C.PRIV_ID, C.MODULE, C.MTP_TYPE "
					+ "FROM ((SYS_USER_ROLE A "
					+ "INNER JOIN SYS_ROLE_MTP B ON (A.ROLE_ID = B.ROLE_ID)) "
					+ "INNER JOIN SYS_MTP C ON (B.MTP_ID = C.MTP_ID)) "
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
