/*
 * Serves the SYS_FUNCTION table, joined to SYS_PRIVILEGE for the privilege description, to remote
 * callers: an empty column layout, one row by function id, a filtered list, and a batch save. All
 * reads share one base query and load their rows into a RecordSet carried in the result holder.
 * Errors are reported in two ways: get wraps exceptions in RemoteException, while the other
 * methods format the exception into the error holder and return false. flush checks privileges
 * before saving, then registers SYS_FUNCTION with the download-control waiter and audits
 * deletions, and on any failure marks the transaction for rollback.
 */
package com.jalratro.workbench.config.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysFunctionHome;
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysFunctionWaiter implements SysFunctionHome {

	/**
	 * Creates a TransientRecordSet when the caller passes an empty holder, so a client can build
	 * an empty grid with the same fields that get and list return.
	 */
	public boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error) {
		try {
			if (result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet data = (RecordSet) result.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			// The condition 1 = 2 is never true, so the database returns column metadata and no
			// rows, and loading copies only the layout.
			stmt.prepare(SYS_FUNCTION_QUERY + " WHERE 1 = 2");
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	public boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			String funcId = (String) key;
			// A null result holder means the caller only wants to know whether the id exists, so
			// the query is probed with rs.next() instead of being loaded into records.
			if (result != null && result.value == null) {
				result.value = new TransientRecordSet();
			}

			RecordSet data = (result != null ? (RecordSet) result.value : null);
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			stmt.prepare(SYS_FUNCTION_QUERY + " WHERE A.FUNC_ID = :FUNC_ID");
			stmt.setString("FUNC_ID", funcId);
			ResultSet rs = stmt.executeQuery();
			boolean bo;
			if (data != null) {
				RecordSetHelper.loadFromResultSet(rs, data);
				bo = data.recordCount() > 0 ? true : false;
			} else {
				bo = rs.next();
				rs.close();
			}
			stmt.close();
			// A missing id is not an exception: the method returns false and fills error with the
			// MSG_UNKNOWN_OBJECT sentence, formatted with the SYS_FUNCTION caption and the
			// requested id.
			if (!bo) {
				error.value = MessageFormat.format(
						DataModel.getDefault().getSentence(
								"MSG_UNKNOWN_OBJECT"), new Object[] {
						DataModel.getDefault().getCaption("SYS_FUNCTION"),
						funcId });
			}
			return bo;
		} catch (Exception e) {
			// Database and cast failures, unlike a missing row, reach the caller as a
			// RemoteException rather than through error.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object param, VariantHolder<Object> result, VariantHolder<String> error)
			throws RemoteException {
		try {
			// Maps client field names to qualified columns so that composeSql can build conditions
			// from param without confusing A.DESCRIPTION with B.DESCRIPTION; PRIV_NAME resolves to
			// the joined privilege description.
			HashMap alias = new HashMap();
			alias.put("FUNC_ID", "A.FUNC_ID");
			alias.put("DESCRIPTION", "A.DESCRIPTION");
			alias.put("PRIV_SELF_CHK", "A.PRIV_SELF_CHK");
			alias.put("PRIV_ID", "A.PRIV_ID");
			alias.put("MODULE", "A.MODULE");
			alias.put("METHOD", "A.METHOD");
			alias.put("PARM_STR", "A.PARM_STR");
			alias.put("FUNC_TYPE", "A.FUNC_TYPE");
			alias.put("ICON_PATH", "A.ICON_PATH");
			alias.put("PRIV_NAME", "B.DESCRIPTION");

			// list creates no record set, so result.value must already hold one.
			RecordSet data = (RecordSet) result.value;
			Connection db = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(db);
			ProvideHelper.composeSql(stmt, SYS_FUNCTION_QUERY, "", "", "",
					"A.FUNC_ID", param, alias);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), data);
			stmt.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
		}
		return false;
	}

	public boolean flush(Object inputDeltaData, VariantHolder<Object> result,
			VariantHolder<String> error) {
		try {
			DeltaRecordSet deltaData = (DeltaRecordSet) inputDeltaData;
			SysUserPaHome pa = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Check each kind of privilege only once per batch
			boolean addOp = false, modOp = false, delOp = false;
			// Each privilege is checked once per batch: 50 inserts and 2 deletes cause only two
			// validate calls, and the loop stops early once all three kinds are checked. Other
			// states trigger no check. A failed validate throws with the message it left in error,
			// so nothing is saved.
			for (int i = 0; i < deltaData.recordCount(); i++) {
				if (deltaData.getState(i) == 1) {
					if (!addOp) {
						if (!pa
								.validate(null, "SYS_FUNCTION_ADD",
										Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						addOp = true;
					}
				} else if (deltaData.getState(i) == 2) {
					if (!modOp) {
						if (!pa
								.validate(null, "SYS_FUNCTION_MODIFY",
										Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						modOp = true;
					}
				} else if (deltaData.getState(i) == 3) {
					if (!delOp) {
						if (!pa
								.validate(null, "SYS_FUNCTION_DELETE",
										Global.UNKNOWN_ID, error))
							throw new Exception(error.value);
						delOp = true;
					}
				}
				if (addOp && modOp && delOp)
					break;
			}

			// The save runs only after every required privilege check has passed; deltaData and
			// inputDeltaData are the same object.
			ResolveHelper helper = new ResolveHelper();
			helper.db = TxUnit.getConnection();
			helper.table = "SYS_FUNCTION";
			helper.option = 1;

			helper.save((DeltaRecordSet) inputDeltaData);

			result.value = null;

			((SysDownloadControlHome) WaiterFactory
					.getWaiter(SysDownloadControlHome.class))
					.register(null, Global.GLOBAL_ID, "SYS_FUNCTION", "*", "*",
							"O");

			SysAuditHome audit = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);
			// Deleted rows are audited one by one, using FUNC_ID taken from each old record; this
			// runs after the save, so an audit failure still reaches the rollback below.
			for (int i = 0; i < deltaData.recordCount(); i++) {
				if (deltaData.getState(i) == 3) {
					audit.audit(null, "SYS_FUNCTION_DELETE", new Object[] { deltaData
							.getOldRecord(i).getField("FUNC_ID").getString()});
				}
			}
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			// Marks the transaction for rollback, so a failure in the privilege check, the save,
			// the registration or the audit leaves none of the batch committed.
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Base query for every read: all SYS_FUNCTION columns plus the privilege description as
	 * PRIV_NAME; the left outer join keeps functions that have no matching privilege, with
	 * PRIV_NAME null.
	 */
	private static final String SYS_FUNCTION_QUERY = "SELECT A.*, B.DESCRIPTION AS PRIV_NAME FROM "
			+ "SYS_FUNCTION A LEFT OUTER JOIN SYS_PRIVILEGE B ON (A.PRIV_ID = B.PRIV_ID)";
}
