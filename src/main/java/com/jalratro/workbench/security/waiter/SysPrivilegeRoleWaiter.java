/*
 * Reads and saves the links between one privilege and the roles that hold it, which are stored in
 * SYS_ROLE_PRIV. list fills a caller-supplied RecordSet with the roles joined to a given privilege
 * id, sorted by role id. flush applies a DeltaRecordSet of link changes for that privilege through
 * ResolveHelper. Both methods use the connection of the current TxUnit and report failures by
 * returning false with errMsg. On failure flush also sets the TxUnit rollback flag; after a
 * successful save it registers a SYS_PRIVILEGE download-control entry.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.security.homeintf.SysPrivilegeRoleHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class SysPrivilegeRoleWaiter implements SysPrivilegeRoleHome {

	public boolean list(Object key, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			// A null key counts as success with nothing loaded, so the caller's RecordSet keeps
			// whatever it already held.
			if (key == null)
				return true;

			String privId = (String) key;

			// The caller must put a RecordSet in value.value beforehand; this method never creates
			// one.
			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			stmt
					.prepare(
							" SELECT A.ROLE_ID, A.ROLE_TYPE, A.DESCRIPTION "
									+ "FROM SYS_ROLE A "
									+ "INNER JOIN SYS_ROLE_PRIV B ON (A.ROLE_ID = B.ROLE_ID) "
									+ "WHERE B.PRIV_ID = :PRIV_ID "
									+ "ORDER BY A.ROLE_ID");

			stmt.setString("PRIV_ID", privId);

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
			rh.table = "SYS_ROLE_PRIV";
			Map<String, Object> fkvs = new HashMap<String, Object>();
			// Every saved row is bound to the privilege given as key, so the delta only has to
			// carry the role side of each link.
			fkvs.put("PRIV_ID", key);
			rh.foreignKeyValues = fkvs;
			rh.option = 1;

			rh.save((DeltaRecordSet) input);

			// The save produces no result, so value is cleared; the download-control registration
			// below runs only if the save did not throw.
			if (value != null)
				value.value = null;

			((SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class)).register(null,
					Global.GLOBAL_ID, "SYS_PRIVILEGE", "*", "*", "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			// Setting the rollback flag keeps a partial save, or a save whose registration failed,
			// from being committed.
			TxUnit.setRollback();

			return false;
		}
	}

}
