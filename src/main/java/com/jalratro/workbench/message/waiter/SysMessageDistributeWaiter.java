/*
 * Lists and saves the message subscriptions of the owner held in the session context. list checks
 * the view permission, then reads SYS_MSG_SUBS joined to people, message types and units, limited
 * to the session's OWNER_ID and ordered by subscriber number, into the caller's RecordSet. flush
 * checks the add, modify and delete permissions for the kinds of change present, saves the delta
 * into SYS_MSG_SUBS under the same OWNER_ID, then audits each deleted row. Failures are written
 * into errorHolder and give false, and flush also calls TxUnit.setRollback.
 */
package com.jalratro.workbench.message.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.message.homeintf.SysMessageDistributeHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

public class SysMessageDistributeWaiter implements SysMessageDistributeHome {

	/**
	 * Every join is LEFT OUTER, so a subscription row is still returned when its person, message
	 * type or unit is missing, with those columns null. The E and F joins also match OWNER_ID, so
	 * the unit number and personnel number come from the current owner's rows. The query has no
	 * WHERE clause of its own; list passes its condition to composeSql.
	 */
	private final static String subscriptionQuery =
		"SELECT A.SUBR_ID, F.PRSNL_NUM AS SUBR_NUM, B.FULL_NAME AS SUBR_NAME, A.MTP_ID, C.TITLE, C.MSG_FMT, "
			+
			//1           2                     3                 4       5        6
			"A.LSND_UNIT_ID, E.UNIT_NUM AS LSND_UNIT_NUM, D.UNIT_NAME AS LSND_UNIT_NAME, A.EXPD_DATE "
			+
			//7               8                 9                     10
			"FROM (((((" + "SYS_MSG_SUBS A " +
			"LEFT OUTER JOIN SYS_PRSNL B ON (A.SUBR_ID = B.PRSNL_ID)) " +
			"LEFT OUTER JOIN SYS_MTP C ON (A.MTP_ID = C.MTP_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT D ON (A.LSND_UNIT_ID = D.UNIT_ID)) " +
			"LEFT OUTER JOIN SYS_UNIT_OWNER E ON (A.OWNER_ID = E.OWNER_ID AND A.LSND_UNIT_ID = E.UNIT_ID))"
			+
			"LEFT OUTER JOIN SYS_PRSNL_OWNER F ON (A.OWNER_ID = F.OWNER_ID AND A.SUBR_ID = F.PRSNL_ID))";

	public boolean list(Object o, VariantHolder<Object> value,
						VariantHolder<String> errorHolder) {
		try {
			// The permission check runs before any query. validate fills errorHolder when it
			// fails, and throwing that text sends it through the catch, so the caller gets false
			// with the message.
			if (!(
					(SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).
				validate(null, "SYS_MESSAGE_DISTRIBUTE_VIEW", Global.UNKNOWN_ID,
						errorHolder)) {
				throw new Exception(errorHolder.value);
			}

			RecordSet rs = (RecordSet) value.value;
			// The OWNER_ID topic must be a BigDecimal; any other type throws ClassCastException,
			// which is reported through errorHolder.
			BigDecimal ownerId = (BigDecimal) WaiterFactory.getSession().
				getContext().getTopic("OWNER_ID");

			Connection conn = TxUnit.getConnection();
			NamedStatement stmt = new NamedStatement(conn);

			//field maps
			HashMap fieldMap = new HashMap();
			// Keys are the field names the query returns and values are the qualified columns they
			// are selected from; MSG_FMT is the one selected field with no entry.
			fieldMap.put("SUBR_ID", "A.SUBR_ID");
			fieldMap.put("SUBR_NUM", "F.PRSNL_NUM");
			fieldMap.put("SUBR_NAME", "B.FULL_NAME");
			fieldMap.put("MTP_ID", "A.MTP_ID");
			fieldMap.put("TITLE", "C.TITLE");
			fieldMap.put("LSND_UNIT_ID", "A.LSND_UNIT_ID");
			fieldMap.put("LSND_UNIT_NUM", "E.UNIT_NUM");
			fieldMap.put("LSND_UNIT_NAME", "D.UNIT_NAME");
			fieldMap.put("EXPD_DATE", "A.EXPD_DATE");

			// The condition uses the named parameter :OWNER_ID, which is bound on the next
			// statement after composeSql returns, and rows are ordered by F.PRSNL_NUM.
			ProvideHelper.composeSql(stmt,
									 subscriptionQuery,
									 "A.OWNER_ID = :OWNER_ID",
									 "",
									 "",
									 "F.PRSNL_NUM",
									 o,
									 fieldMap);
			//binds
			stmt.setBigDecimal("OWNER_ID", ownerId);

			RecordSetHelper.loadFromResultSet(stmt.executeQuery(), rs);
			stmt.close();

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			return false;
		}
	}

	public boolean flush(Object o, VariantHolder<Object> value,
						 VariantHolder<String> errorHolder) throws RemoteException {

		try {
			// o must be a DeltaRecordSet; any other object throws ClassCastException before any
			// check or save is done.
			DeltaRecordSet drs = (DeltaRecordSet) o;

			SysUserPaHome sysUserPaHome =
				(SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// Each flag makes sure a permission is checked at most once per flush. With five added
			// rows and two deleted rows, ADD and DELETE are each validated once and MODIFY is
			// never checked. One refusal stops the whole flush before anything is saved.
			boolean chkAdd = false, chkModi = false, chkDel = false;

			// record states: 1 = added, 2 = modified, 3 = deleted
			for (int i = 0; i < drs.recordCount(); i++) {
				if (drs.getState(i) == 1) {
					if (chkAdd == false) {
						if (!sysUserPaHome.validate(null,
													"SYS_MESSAGE_DISTRIBUTE_ADD",
													Global.UNKNOWN_ID,
													errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						chkAdd = true;
					}
				}
				else if (drs.getState(i) == 2) {
					if (chkModi == false) {
						if (!sysUserPaHome.validate(null,
													"SYS_MESSAGE_DISTRIBUTE_MODIFY",
													Global.UNKNOWN_ID,
													errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						chkModi = true;
					}
				}
				else if (drs.getState(i) == 3) {
					if (chkDel == false) {
						if (!sysUserPaHome.validate(null,
													"SYS_MESSAGE_DISTRIBUTE_DELETE",
													Global.UNKNOWN_ID,
													errorHolder)) {
							throw new Exception(errorHolder.value);
						}
						chkDel = true;
					}
				}
				// Once all three permissions have passed, the rest of the rows cannot need another
				// check, so the scan stops early.
				if (chkAdd && chkModi && chkDel) {
					break;
				}
			}

			ResolveHelper rh = new ResolveHelper();
			rh.db = TxUnit.getConnection();
			rh.table = "SYS_MSG_SUBS";
			rh.option = 2;
			HashMap fkv = new HashMap();
			// The session's OWNER_ID is given to ResolveHelper as the OWNER_ID foreign key value
			// for the rows it saves.
			fkv.put("OWNER_ID",
					WaiterFactory.getSession().getContext().getTopic("OWNER_ID"));
			rh.foreignKeyValues = fkv;
			rh.save(drs);

			// Callers may pass a null holder; when one is given, it is cleared after a successful
			// save.
			if (value != null) {
				value.value = null;
			}

			SysAuditHome sysAuditHome = (SysAuditHome) WaiterFactory.
				getWaiter(SysAuditHome.class);
			// Deletes are audited only after the save has succeeded. The fields are read through
			// getOldRecord.
			for (int i = 0; i < drs.recordCount(); i++) {
				// Each audit entry records the deleted row's subscriber number, message type id
				// and last-sending unit number as strings. An audit failure goes to the catch, so
				// the flush returns false even though the save has already run.
				if (drs.getState(i) == 3) {
					sysAuditHome.audit(null, "SYS_MESSAGE_DISTRIBUTE_DELETE",
									   new Object[] {
									   drs.getOldRecord(i).getField(
							"SUBR_NUM").
									   getString(), drs.getOldRecord(i).getField(
							"MTP_ID").getString(), drs.getOldRecord(i).getField(
							"LSND_UNIT_NUM").getString()});
				}
			}

			return true;
		}
		catch (Exception ex) {
			ExceptionFormat.format(ex, errorHolder);
			// The error is formatted first and the transaction is then flagged for rollback. This
			// covers a refused permission, a failed save and a failed audit alike.
			TxUnit.setRollback();
			return false;
		}
	}
}
