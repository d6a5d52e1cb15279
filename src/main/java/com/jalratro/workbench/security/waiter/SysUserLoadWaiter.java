/*
 * Bulk-loads users from a source RecordSet. For each row, it looks the user up by USER_CODE and
 * the session's OWNER_ID through the SysUserHome waiter, then either modifies the found user or
 * adds a new one built from an empty structure. The master and detail record sets are turned into
 * DeltaRecordSets, which are passed to modify or add. SYS_USER_LOAD is checked first, and a
 * SysUserPaHome passkey is held across the whole loop. Any failure marks the transaction for
 * rollback and returns false with the message.
 */
package com.jalratro.workbench.security.waiter;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserLoadHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;

public class SysUserLoadWaiter implements SysUserLoadHome {
	@Override
	public boolean generate(Object param, Object source,
			VariantHolder<String> errorMessage) throws RemoteException {
		try {
			NamedStatement stmt = new NamedStatement(TxUnit.getConnection());
			// Source rows are read for USER_CODE, USER_ID and MACH_CTRL. An empty source skips the
			// loop and returns true.
			RecordSet sources = (RecordSet) source;

			SysUserPaHome sysUserPaWaiter = (SysUserPaHome) WaiterFactory
					.getWaiter(SysUserPaHome.class);

			/** Validate user's permission on calling this method */
			if (!sysUserPaWaiter.validate(null, "SYS_USER_LOAD",
					Global.UNKNOWN_ID, errorMessage)) {
				throw new Exception(errorMessage.value);
			}

			// Both delta sets are reused for every row and cleared to that row's formats before
			// each save.
			DeltaRecordSet deltaMaster = new DeltaRecordSet();
			DeltaRecordSet deltaDetail = new DeltaRecordSet();

			VariantHolder structureHolder = new VariantHolder();

			// The holder starts as a two-element array. The loop always reads it back as master at
			// index 0 and detail at index 1.
			structureHolder.value = new TransientRecordSet[] {
					new TransientRecordSet(), new TransientRecordSet() };

			VariantHolder rtnHolder = new VariantHolder();

			VariantHolder keyHolder = new VariantHolder();

			SysUserHome sysUserWaiter = (SysUserHome) WaiterFactory
					.getWaiter(SysUserHome.class);

			boolean exists = false;
			BigDecimal userId = null;
			RecordSet recordSetMaster = null;
			RecordSet recordSetDetail = null;
			BigDecimal waiterId = null;

			// Remembering whether the passkey was already held lets the finally block leave an
			// outer caller's passkey in place.
			boolean passKeyHasActivated = sysUserPaWaiter.hasPasskey();

			try {
				/** Grant the passkey for the duration of the load */
				sysUserPaWaiter.grantPasskey();

				for (int i = 0, recordSetCount = sources.recordCount(); i < recordSetCount; i++) {

					// Reset on every row, so a USER_ID from an earlier row never carries into a
					// row whose USER_ID is null.
					userId = null;
					if (!sources.getRecord(i).getField("USER_ID").isNull()) {
						userId = sources.getRecord(i).getField("USER_ID")
								.getNumber();
					}
					// OWNER_ID forms the second half of the key passed to get, modify and add.
					waiterId = (BigDecimal) WaiterFactory.getSession()
							.getContext().getTopic("OWNER_ID");

					exists = false;
					// A false return from get is taken to mean the user does not exist. The holder
					// is then refilled with an empty structure from getStructure.
					if (!sysUserWaiter.get(
							new Object[] {
									sources.getRecord(i).getField("USER_CODE")
											.getString(), waiterId },
							structureHolder, errorMessage)) {
						if (!sysUserWaiter.getStructure(structureHolder,
								errorMessage)) {
							throw new Exception(errorMessage.value);
						}
						recordSetMaster = ((RecordSet[]) structureHolder.value)[0];
						recordSetDetail = ((RecordSet[]) structureHolder.value)[1];

						recordSetMaster.append();

						// MACH_CTRL decides whether a new user also gets a detail row copied from
						// the same source record. For a found user, the loaded detail rows are
						// kept, and only the master is overwritten.
						boolean visible = BoolStr.getBoolean(sources
								.getRecord(i).getField("MACH_CTRL")
								.getString());
						if (visible) {
							recordSetDetail.append();
							recordSetDetail.getRecord(0).copyFrom(
									sources.getRecord(i), null);
						}
					} else {
						exists = true;
						recordSetMaster = ((RecordSet[]) structureHolder.value)[0];
						recordSetDetail = ((RecordSet[]) structureHolder.value)[1];

						userId = recordSetMaster.getRecord(0).getField(
								"USER_ID").getNumber();
					}

					// This runs on both paths, so a found user's stored master fields are
					// overwritten by the source values.
					recordSetMaster.getRecord(0)
							.copyFrom(sources.getRecord(i), null);

					deltaMaster.clear(recordSetMaster.getFormat());
					deltaDetail.clear(recordSetDetail.getFormat());

					RecordSetHelper.saveToDeltaRecordSet(recordSetMaster,
							deltaMaster);
					RecordSetHelper.saveToDeltaRecordSet(recordSetDetail,
							deltaDetail);

					/** Performing waiter operation */
					if (exists) {// existing user: modify
						// When the source matches the stored values, the master delta is empty. A
						// pair of clones is appended with tracing switched off, so modify still
						// receives a master record and the user is updated anyway.
						if (deltaMaster.recordCount() <= 0) {
							/** Update this anyway */
							deltaMaster.setTrace(false);
							Record rec = recordSetMaster.getRecord(0);
							deltaMaster.append(0, 2, (Record) rec.clone(),
									(Record) rec.clone());
							deltaMaster.setTrace(true);
						}
						if (!sysUserWaiter.modify(new Object[] { userId,
								waiterId }, new DeltaRecordSet[] {
								deltaMaster, deltaDetail }, keyHolder,
								rtnHolder, errorMessage)) {
							throw new RemoteException(errorMessage.value);
						}
					} else {
						if (!sysUserWaiter.add(new Object[] { userId, waiterId },
								new DeltaRecordSet[] { deltaMaster, deltaDetail },
								keyHolder, rtnHolder, errorMessage)) {
							throw new RemoteException(errorMessage.value);
						}
						// For a new user, the first element of the key returned by add replaces
						// the source USER_ID.
						userId = (BigDecimal) ((Object[]) keyHolder.value)[0];
					}
				}
			} finally {
				/** Revoke the passkey unless it was already held */
				if (!passKeyHasActivated) {
					sysUserPaWaiter.revokePasskey();
				}
			}

			/** Release temporary resources of the operation */
			stmt.close();

			return true;
		} catch (Exception ex) {
			// A failure on any row, including one after earlier rows were already saved, marks the
			// transaction for rollback.
			TxUnit.setRollback();
			ExceptionFormat.format(ex, errorMessage);
			return false;
		}
	}
}
