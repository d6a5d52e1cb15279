/*
 * Maintains the SYS_CKP checkpoint table. It reads rows by id or by filter, or reads only the
 * column layout, and saves client edits given as a DeltaRecordSet. Read results go into a
 * RecordSet in the caller's VariantHolder, and getStructure and get create a TransientRecordSet
 * when the holder is empty. flush checks the add, modify and delete permissions only for the kinds
 * of change present, then saves the delta and registers a download-control entry. It then writes
 * an audit row for each deletion, all within the current transaction, so a failure at any step
 * marks that transaction for rollback.
 */
package com.jalratro.workbench.monitor.waiter;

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
import com.jalratro.workbench.exchange.homeintf.SysDownloadControlHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.monitor.homeintf.SysCheckpointHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class SysCheckpointWaiter implements SysCheckpointHome {

	/**
	 * Shared column list; a trailing space lets a WHERE clause or composed conditions follow
	 * directly.
	 */
	private static final String checkpointQuery =
		"SELECT CKP_ID, DESCRIPTION, UNIT_ENABLED, ENABLED, ACP_TYPE FROM SYS_CKP ";

	@Override
	public boolean getStructure(VariantHolder<Object> record,
			VariantHolder<String> messageHolder) {
		try {
			if (record.value == null) {
				record.value = new TransientRecordSet();
			}

			RecordSet rs = (RecordSet)record.value;

			Connection db = TxUnit.getConnection();

			NamedStatement query = new NamedStatement(db);

			// CKP_ID <> CKP_ID is never true, so no rows load and only the column layout reaches
			// the record set.
			query.prepare(checkpointQuery +
				"WHERE CKP_ID <> CKP_ID");

			RecordSetHelper.loadFromResultSet(query.executeQuery(), rs);

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	@Override
	public boolean get(Object ckpIdx, VariantHolder<Object> record, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			String ckpId = (String)ckpIdx;

			// A null record turns this into an existence check that loads nothing.
			if (record != null && record.value == null) {
				record.value = new TransientRecordSet();
			}

			RecordSet rs = (record != null ? (RecordSet)record.value : null);

			Connection db = TxUnit.getConnection();

			NamedStatement query = new NamedStatement(db);

			query.prepare(checkpointQuery +
				"WHERE CKP_ID = :CKP_ID");
			query.setString("CKP_ID", ckpId);

			boolean ok;
			ResultSet rs1 = query.executeQuery();

			// With a record set, success means at least one row was loaded; otherwise it means the
			// cursor found a first row.
			if (rs != null) {
				RecordSetHelper.loadFromResultSet(rs1, rs);
				ok = rs.recordCount() > 0;
			} else {
				ok = rs1.next();
				rs1.close();
			}

			query.close();

			// A missing checkpoint returns false with a localized unknown-object message naming
			// the table caption and the id.
			if (!ok) {
				messageHolder.value = MessageFormat.format(DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
						DataModel.getDefault().getCaption("SYS_CKP"), ckpId);
			}

			return ok;
		} catch (Exception e) {
			// Unlike the other methods, failures here are raised as RemoteException instead of
			// being reported through messageHolder.
			throw new RemoteException(ExceptionFormat.format(e));
		}
	}

	@Override
	public boolean list(Object filter, VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder) {
		try {
			SysUserPaHome userPaHome =
				(SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "SYS_CHECKPOINT_VIEW",
					Global.UNKNOWN_ID, messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			RecordSet rs = (RecordSet)recordHolder.value;

			NamedStatement query =
				new NamedStatement(TxUnit.getConnection());

			// A null field map is passed, so filter fields are given as plain SYS_CKP column
			// names; results are ordered by CKP_ID.
			ProvideHelper.composeSql(query, checkpointQuery,
					 "", "", "", "CKP_ID", filter, null);

			RecordSetHelper.loadFromResultSet(query.executeQuery(), rs);
			query.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	@Override
	public boolean flush(Object deltaObj,
			VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder) {
		try {
			DeltaRecordSet delta = (DeltaRecordSet)deltaObj;

			SysUserPaHome userPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			// Each flag makes a permission be checked at most once, however many rows share that
			// change kind.
			boolean isAdd = false;

			boolean isModify = false;

			boolean isDelete = false;

			// record states: 1 = inserted, 2 = modified, 3 = deleted
			for (int i = 0; i < delta.recordCount(); i++) {

				if (delta.getState(i) == 1) {

					if (!isAdd) {
						if (!userPaHome.validate(null, "SYS_CHECKPOINT_ADD",
								Global.UNKNOWN_ID, messageHolder)) {
							throw new Exception(
									messageHolder.value);
						}

						isAdd = true;
					}

				} else if (delta.getState(i) == 2) {

					if (!isModify) {
						if (!userPaHome.validate(null, "SYS_CHECKPOINT_MODIFY",
								Global.UNKNOWN_ID, messageHolder)) {
							throw new Exception(
									messageHolder.value);
						}

						isModify = true;
					}
				} else if (delta.getState(i) == 3) {

					if (!isDelete) {
						if (!userPaHome.validate(null, "SYS_CHECKPOINT_DELETE",
								Global.UNKNOWN_ID, messageHolder)) {
							throw new Exception(
									messageHolder.value);
						}

						isDelete = true;
					}
				}

				// Once all three permissions have passed, the rest of the delta need not be
				// scanned.
				if (isAdd && isModify && isDelete) {
					break;
				}
			}

			ResolveHelper resolver =
				new ResolveHelper();

			resolver.db = TxUnit.getConnection();
			resolver.table = "SYS_CKP";
			resolver.option = 1;
			resolver.save(delta);

			// Clears the holder so no stale result is returned after the save.
			recordHolder.value = null;

			SysDownloadControlHome downLoadControlHome = (SysDownloadControlHome) WaiterFactory.getWaiter(SysDownloadControlHome.class);

			// Registers the change to the SYS_CHECKPOINT data globally, with wildcard keys.
			downLoadControlHome.register(null, Global.GLOBAL_ID, "SYS_CHECKPOINT", "*", "*", "O");

			SysAuditHome auditHome = (SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

			// Auditing runs after the save and reads the deleted id from each old record. audit
			// throws on failure, which lands in the catch below and rolls back the saved changes
			// too.
			for (int i = 0; i < delta.recordCount(); i++) {
				if (delta.getState(i) == 3) {
					auditHome.audit(null, "SYS_CHECKPOINT_DELETE", new Object[]{delta.getOldRecord(i).getField("CKP_ID").getString()});
				}
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);
			// Rollback follows formatting so the message is kept and the transaction is still
			// undone.
			TxUnit.setRollback();

			return false;
		}
	}
}
