/*
 * Lists and saves base grid rows of SCM_GRID as record sets, checking the user's grid permissions
 * first. list fills a record set supplied by the caller. flush checks one permission per kind of
 * change found in a delta record set, then hands the set to ResolveHelper together with the three
 * override tables.
 */
package com.jalratro.workbench.scheme.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.scheme.homeintf.ScmGridHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

public class ScmGridWaiter implements ScmGridHome {

	private static final String LIST_SQL = "SELECT GRID_ID, ROW_FG, ROW_BG,LAYOUT FROM SCM_GRID";

	@Override
	public boolean list(Object cond, VariantHolder<Object> result,
			VariantHolder<String> exception) {
		try {
			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "SCM_GRID_VIEW", Global.UNKNOWN_ID,
					exception)) {
				throw new Exception(exception.value);
			}

			// result.value must already hold the RecordSet to fill; it is filled in place, not
			// replaced.
			RecordSet rs = (RecordSet) result.value;
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());

			ProvideHelper.composeSql(stmt, LIST_SQL, "", "", "", "GRID_ID",
					cond, null);
			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exception);

			return false;
		}
	}

	@Override
	public boolean flush(Object rs, VariantHolder<Object> result,
			VariantHolder<String> exception) {
		try {
			DeltaRecordSet drs = (DeltaRecordSet) rs;

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);
			// Each permission is checked at most once per call, and only when that kind of change
			// appears; a batch of edits alone needs only SCM_GRID_MODIFY. The first refused check
			// stops the flush before anything is saved.
			boolean addChecked = false;
			boolean modifyChecked = false;
			boolean deleteChecked = false;

			for (int i = 0; i < drs.recordCount(); i++) {
				// state 1: inserted record
				if (drs.getState(i) == 1) {
					// An empty LAYOUT is cleared before saving, matching the NULL-for-empty rule
					// used when layouts are stored.
					if (drs.getNewRecord(i).getField("LAYOUT").getString()
							.length() == 0) {
						drs.getNewRecord(i).getField("LAYOUT").clear();
					}	
					if (!addChecked) {
						if (!userPaHome.validate(null, "SCM_GRID_ADD",
								Global.UNKNOWN_ID, exception)) {
							throw new Exception(exception.value);
						}

						addChecked = true;
					}
				// state 2: modified record
				} else if (drs.getState(i) == 2) {
					if (drs.getNewRecord(i).getField("LAYOUT").getString()
							.length() == 0) {
						drs.getNewRecord(i).getField("LAYOUT").clear();
					}	
					if (!modifyChecked) {
						if (!userPaHome.validate(null, "SCM_GRID_MODIFY",
								Global.UNKNOWN_ID, exception)) {
							throw new Exception(exception.value);
						}

						modifyChecked = true;
					}
				// state 3: deleted record
				} else if (drs.getState(i) == 3) {
					if (!deleteChecked) {
						if (!userPaHome.validate(null, "SCM_GRID_DELETE",
								Global.UNKNOWN_ID, exception)) {
							throw new Exception(exception.value);
						}

						deleteChecked = true;
					}
				}
			}

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SCM_GRID";
			// The three override tables are passed as child tables of SCM_GRID for the save.
			rh.childTables = new String[] { "SCM_UNIT_GRID", "SCM_PRSNL_GRID",
					"SCM_MACH_GRID"  };
			rh.option = 1;
			rh.save(drs);
			result.value = null;

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, exception);
			// Marks the transaction unit for rollback when a check or the save fails.
			TxUnit.setRollback();

			return false;
		}
	}
}
