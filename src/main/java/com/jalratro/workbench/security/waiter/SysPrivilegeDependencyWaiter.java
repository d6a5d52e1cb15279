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
import com.jalratro.workbench.security.homeintf.SysPrivilegeDependencyHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The privileges a privilege brings with it (SYS_PRIV_DEP: holding PRIV_ID also grants
 * DEP_PRIV_ID). Keyed by the PRIV_ID of the parent privilege, like SysPrivilegeRoleWaiter.
 */
public class SysPrivilegeDependencyWaiter implements SysPrivilegeDependencyHome {

	public boolean list(Object key, VariantHolder<Object> value,
			VariantHolder<String> errMsg) throws RemoteException {
		try {
			if (key == null)
				return true;

			String privId = (String) key;

			RecordSet rs = (RecordSet) value.value;

			Connection conn = TxUnit.getConnection();

			NamedStatement stmt = new NamedStatement(conn);

			stmt
					.prepare(
							" SELECT A.DEP_PRIV_ID, B.DESCRIPTION "
									+ "FROM SYS_PRIV_DEP A "
									+ "LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.DEP_PRIV_ID = B.PRIV_ID) "
									+ "WHERE A.PRIV_ID = :PRIV_ID "
									+ "ORDER BY A.DEP_PRIV_ID");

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
			rh.table = "SYS_PRIV_DEP";
			Map<String, Object> fkvs = new HashMap<String, Object>();
			fkvs.put("PRIV_ID", key);
			rh.foreignKeyValues = fkvs;
			rh.option = 1;

			rh.save((DeltaRecordSet) input);

			if (value != null)
				value.value = null;

			((SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class)).register(null,
					Global.GLOBAL_ID, "SYS_PRIVILEGE", "*", "*", "O");

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);

			TxUnit.setRollback();

			return false;
		}
	}

}
