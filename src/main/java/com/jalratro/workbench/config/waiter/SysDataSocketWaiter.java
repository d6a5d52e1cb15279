/*
 * Reads and maintains data socket definitions: a header row in SYS_DSK and ordered field lines in
 * SYS_DSK_DTL. Header and detail travel together as a two-element array, index 0 for the header
 * and index 1 for the detail, both for reads in rs.value and for writes in deltas. Reads use
 * NamedStatement on the TxUnit connection with the shared SQL prefixes. Writes first pass a
 * permission check through SysUserPaHome, then save through ResolveHelper, with SYS_DSK as the
 * parent and SYS_DSK_DTL as its child table. Write failures return false with a message and mark
 * the transaction for rollback; get instead throws RemoteException.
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
import com.jalratro.workbench.config.homeintf.SysDataSocketHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.HashMap;

public class SysDataSocketWaiter implements SysDataSocketHome {
	/**
	 * Both queries carry no WHERE or ORDER BY clause, so each method appends its own filter and
	 * ordering.
	 */
	private static final String headerSql = "SELECT DSK_ID, DSK_NAME, DSK_TYPE, REMARKS FROM SYS_DSK";
	private static final String detailSql = "SELECT DSK_ID, FLD_ID, LINE_NUM FROM SYS_DSK_DTL";

	/**
	 * Fills the header and detail record sets with the query shape only, not with data rows.
	 */
	public boolean getStructure(VariantHolder<Object> rs,
			VariantHolder<String> errorString) {
		try {
			// With no array supplied, two TransientRecordSets are created; a caller's array may
			// hold null in either slot to skip that query.
			if (rs.value == null) {
				rs.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet header = ((RecordSet[]) rs.value)[0];
			RecordSet detail = ((RecordSet[]) rs.value)[1];

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			if (header != null) {
				// The condition 1 = 2 never matches, so the query returns columns but no rows.
				s.prepare(headerSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(s.executeQuery(), header);
			}

			if (detail != null) {
				s.prepare(detailSql + " WHERE 1 = 2");
				RecordSetHelper.loadFromResultSet(s.executeQuery(), detail);
			}

			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Looks up one socket by DSK_ID and returns whether its header row exists.
	 */
	public boolean get(Object key, VariantHolder<Object> rs,
			VariantHolder<String> errorString) throws RemoteException {
		try {
			String id = (String) key;

			// rs may be null, and then both record sets stay null and the method only checks that
			// the header exists.
			if (rs != null && rs.value == null) {
				rs.value = new RecordSet[] { new TransientRecordSet(),
						new TransientRecordSet() };
			}

			RecordSet header = (rs != null) ? ((RecordSet[]) rs.value)[0]
					: null;
			RecordSet detail = (rs != null) ? ((RecordSet[]) rs.value)[1]
					: null;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare(headerSql + " WHERE DSK_ID = :DSK_ID");
			s.setString("DSK_ID", id);
			ResultSet er = s.executeQuery();

			boolean rc;
			if (header != null) {
				RecordSetHelper.loadFromResultSet(er, header);
				// Example: loading one matching header gives recordCount() 1, so rc is true.
				rc = (header.recordCount() > 0);
			} else {
				// With no header set to fill, a single next() is enough to tell whether the row
				// exists.
				rc = er.next();
				er.close();
			}

			// Detail is queried even when the header is missing, and then simply loads no rows.
			if (detail != null) {
				s
						.prepare(detailSql
								+ " WHERE DSK_ID = :DSK_ID ORDER BY LINE_NUM, FLD_ID");
				s.setString("DSK_ID", id);
				RecordSetHelper.loadFromResultSet(s.executeQuery(), detail);
			}

			// A missing socket is not an exception: errorString gets the MSG_UNKNOWN_OBJECT
			// sentence, filled with the SYS_DSK caption and the id, and false is returned.
			if (!rc) {
				errorString.value = MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_DSK"), id);
			}

			s.close();
			return rc;
		} catch (Exception e) {
			// Unlike the other methods, errors here are thrown as RemoteException instead of being
			// reported through errorString.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	public boolean list(Object condition, VariantHolder<Object> rs,
			VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			// composeSql builds the query from headerSql, the caller's condition and the DSK_ID
			// argument, and the result is loaded into the record set in rs.value.
			ProvideHelper.composeSql(s, headerSql, "", "",
					"", "DSK_ID",
					condition, null);
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}

	/**
	 * Inserts a new socket from delta sets: deltas must be a DeltaRecordSet array with the header
	 * at 0 and the detail at 1.
	 */
	public boolean add(Object key, Object deltas, VariantHolder<Object> childKey,
			VariantHolder<Object> childTabSet, VariantHolder<String> errorString) {
		try {
			// childKey reports the key under which the rows are stored; add never changes it, so
			// it equals key.
			childKey.value = key;

			SysUserPaHome waiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!waiter.validate(null, "SYS_DATA_SOCKET_ADD", Global.UNKNOWN_ID,
					errorString)) {
				throw new Exception(errorString.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_DSK";
			rh.childTables = new String[] { "SYS_DSK_DTL" };
			rh.option = 1;

			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) deltas)[1];

			// DSK_ID is passed to ResolveHelper as the foreign-key value for the rows it saves.
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("DSK_ID", childKey.value);
			rh.foreignKeyValues = fkv;
			// The header is saved with SYS_DSK_DTL as its child; the helper is then pointed at the
			// detail table with no children for the second save.
			rh.save(header);
			rh.table = "SYS_DSK_DTL";
			rh.childTables = null;
			rh.save(detail);

			childKey = null;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Applies header and detail deltas to an existing socket, renaming its key first when childKey
	 * carries a different id.
	 */
	public boolean modify(Object key, Object deltas,
			VariantHolder<Object> childKey, VariantHolder<Object> childTabSet,
			VariantHolder<String> errorString) {
		// When childKey.value is null, the key is kept.
		if (childKey.value == null) {
			childKey.value = key;
		}

		try {
			SysUserPaHome waiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!waiter.validate(null, "SYS_DATA_SOCKET_MODIFY",
					Global.UNKNOWN_ID, errorString)) {
				throw new Exception(errorString.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_DSK";
			rh.childTables = new String[] { "SYS_DSK_DTL" };
			rh.option = 1;

			// Example: key "A" and childKey "B" run changeKey("A", "B"), and the deltas are then
			// saved with DSK_ID "B".
			if (!key.equals(childKey.value)) {
				rh.changeKey(key, childKey.value);
			}

			DeltaRecordSet header = ((DeltaRecordSet[]) deltas)[0];
			DeltaRecordSet detail = ((DeltaRecordSet[]) deltas)[1];
			HashMap<String, Object> fkv = new HashMap<String, Object>();
			fkv.put("DSK_ID", childKey.value);
			rh.foreignKeyValues = fkv;
			rh.save(header);
			rh.table = "SYS_DSK_DTL";
			rh.childTables = null;
			rh.save(detail);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	public boolean remove(Object key, VariantHolder<String> errorString) {
		try {
			SysUserPaHome waiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			if (!waiter.validate(null, "SYS_DATA_SOCKET_DELETE",
					Global.UNKNOWN_ID, errorString)) {
				throw new Exception(errorString.value);
			}

			ResolveHelper rh = new ResolveHelper();

			rh.db = TxUnit.getConnection();
			rh.table = "SYS_DSK";
			rh.childTables = new String[] { "SYS_DSK_DTL" };
			rh.option = 1;
			// removeByKey runs with SYS_DSK_DTL listed as the child table of SYS_DSK.
			rh.removeByKey(key);

			SysAuditHome auditHome = (SysAuditHome) WaiterFactory
					.getWaiter(SysAuditHome.class);

			Object[] params = new Object[1];

			params[0] = key;

			// The deletion is audited with the key as the only parameter; an audit failure goes to
			// the catch and marks the removal for rollback as well.
			auditHome.audit(null, "SYS_DATA_SOCKET_DELETE", params);
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			TxUnit.setRollback();
			return false;
		}
		return true;
	}

	/**
	 * Loads the detail lines of every socket, grouped by DSK_ID and ordered by line, then by
	 * field.
	 */
	public boolean listAllDetail(VariantHolder<Object> rs,
			VariantHolder<String> errorString) {
		try {
			RecordSet recordSet = (RecordSet) rs.value;

			NamedStatement s = new NamedStatement(TxUnit.getConnection());

			s.prepare(detailSql + " ORDER BY DSK_ID, LINE_NUM, FLD_ID");
			RecordSetHelper.loadFromResultSet(s.executeQuery(), recordSet);
			s.close();
		} catch (Exception e) {
			ExceptionFormat.format(e, errorString);
			return false;
		}
		return true;
	}
}
