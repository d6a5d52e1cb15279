/*
 * Maintains the upload-control table SYS_UCT. list checks the view privilege, then runs a filtered
 * join query into the caller's record set. flush checks the add, modify and delete privileges once
 * each for the change kinds present, stamps GEN_TIME, saves the delta, returns a copy and audits
 * deletions. register replaces rows either for the given subsystems or for every subsystem in
 * SYS_SUBSYS. All three work on the transaction connection from TxUnit; list and flush report
 * failure through msg and return false, while register throws.
 */
package com.jalratro.workbench.exchange.waiter;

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
import com.jalratro.workbench.exchange.homeintf.SysUploadControlHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * <code>SysUploadControlWaiter</code> is a {@link SysUploadControlHome} waiter
 * implementation.
 */
public class SysUploadControlWaiter implements SysUploadControlHome {
	/**
	 * Left outer joins keep upload-control rows whose unit or subsystem has no matching row,
	 * listing them with null codes and names.
	 */
	private static final String SELECT_UPLOAD_CONTROL_SQL =
		"SELECT A.SUBSYS_ID, C.SUBSYS_NAME, A.UNIT_ID, B.UNIT_CODE,"
			+ " B.UNIT_NAME, A.OBJ_TYPE, A.FROM_KEY, A.TO_KEY, A.UPD_TYPE,"
			+ " A.GEN_TIME"
			+ " FROM ((SYS_UCT A"
			+ " LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID))"
			+ "LEFT OUTER JOIN SYS_SUBSYS C ON (A.SUBSYS_ID = C.SUBSYS_ID))";

	public boolean list(Object params, VariantHolder<Object> data, VariantHolder<String> msg) {
		//
		// List Upload Control.
		//
		try {

			// The privilege check comes first; on refusal the message validate left in msg becomes
			// the exception text, which the catch below formats back into msg.
			if (!((SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class))
				.validate(
					null,
					"SYS_UPLOAD_CONTROL_VIEW",
					Global.UNKNOWN_ID,
					msg)) {
				throw new Exception(msg.value);
			}

			//
			// Compose Search SQL
			//
			HashMap map = new HashMap();
			// Maps each result column name to its qualified column in the join, and composeSql
			// receives this map together with params to build the search SQL.
			map.put("SUBSYS_ID", "A.SUBSYS_ID");
			map.put("SUBSYS_NAME", "C.SUBSYS_NAME");
			map.put("UNIT_ID", "A.UNIT_ID");
			map.put("UNIT_CODE", "B.UNIT_CODE");
			map.put("UNIT_NAME", "B.UNIT_NAME");
			map.put("OBJ_TYPE", "A.OBJ_TYPE");
			map.put("FROM_KEY", "A.FROM_KEY");
			map.put("TO_KEY", "A.TO_KEY");
			map.put("UPD_TYPE", "A.UPD_TYPE");
			map.put("GEN_TIME", "A.GEN_TIME");

			// The caller must supply a RecordSet in data; rows are loaded into it rather than
			// returned in a new set.
			RecordSet resultRecordSet = (RecordSet)data.value;

			NamedStatement statement =
				new NamedStatement(TxUnit.getConnection());
			ProvideHelper.composeSql(
				statement,
				SELECT_UPLOAD_CONTROL_SQL,
				"",
				"",
				"",
				"A.SUBSYS_ID",
				params,
				map);

			RecordSetHelper.loadFromResultSet(statement.executeQuery(),
				resultRecordSet);

			statement.close();

			return true;

		} catch (Exception e) {
			// Any failure, including a refused privilege or a wrong data type, ends here with the
			// formatted error in msg.
			ExceptionFormat.format(e, msg);

			return false;
		}
	}

	public boolean flush(Object delta, VariantHolder<Object> result, VariantHolder<String> msg) {
		try {
			// delta must be a DeltaRecordSet; any other type fails the cast and is reported
			// through msg with a rollback.
			DeltaRecordSet changeRecordSet = (DeltaRecordSet) delta;
			
			// SysUserPa Validate
			SysUserPaHome userPa=(SysUserPaHome)WaiterFactory.getWaiter(SysUserPaHome.class);
			// Each flag records that its privilege has passed, so each privilege is checked at
			// most once per flush whatever the row count.
			boolean addValidateFlag=false,modifyValidateFlag=false,deleteValidateFlag=false;
			
			// For example, ten inserted rows and one deleted row check ADD once and DELETE once,
			// and never check MODIFY.
			for (int k=0;k<changeRecordSet.recordCount();k++){
				
				// 1 = inserted, 2 = modified, 3 = deleted
				if (changeRecordSet.getState(k)==1){
					if (!addValidateFlag) {
						if (userPa.validate(
								null,
								"SYS_UPLOAD_CONTROL_ADD",
								Global.UNKNOWN_ID,
								msg))
								addValidateFlag=true;
						else					
						throw new Exception(msg.value);
					}
					
				}else if (changeRecordSet.getState(k)==2){
					if (!modifyValidateFlag) {
						if (userPa.validate(
								null,
								"SYS_UPLOAD_CONTROL_MODIFY",
								Global.UNKNOWN_ID,
								msg))
								modifyValidateFlag=true;
						else					
						throw new Exception(msg.value);
					}
					
				}else if (changeRecordSet.getState(k)==3){
					if (!deleteValidateFlag) {
						if (userPa.validate(
								null,
								"SYS_UPLOAD_CONTROL_DELETE",
								Global.UNKNOWN_ID,
								msg))
								deleteValidateFlag=true;
						else					
						throw new Exception(msg.value);
					}					
				}
				
				// Once all three privileges have passed, no later row can need a check, so the
				// scan stops.
				if (addValidateFlag&&modifyValidateFlag&&deleteValidateFlag){
					break;
				}
				
			}
			
			// This is the same object as changeRecordSet, so the GEN_TIME stamps below are
			// included in what is saved.
			DeltaRecordSet originRecordSet = (DeltaRecordSet) delta;

			SysInformationHome sysInformationHome =
				(SysInformationHome) WaiterFactory.getWaiter(
					SysInformationHome.class);
			// A single server time is taken so that every row saved in this flush carries the same
			// GEN_TIME.
			Date optime = sysInformationHome.now();
			
			for (int i = 0; i < originRecordSet.recordCount(); i++) {
				// Only inserted and modified rows carry new values to stamp, so deleted rows
				// (state 3) are skipped.
				if (originRecordSet.getState(i)
					!= 3) {
					// Insert and Modified Action.
					originRecordSet
						.getNewRecord(i)
						.getField("GEN_TIME")
						.setTimestamp(optime);
				}

			}

			//
			// Resolve
			//
			ResolveHelper resolveHelper = new ResolveHelper();
			resolveHelper.db = TxUnit.getConnection();
			resolveHelper.table = "SYS_UCT";
			resolveHelper.childTables = null;
			resolveHelper.option = 1;
			resolveHelper.save(changeRecordSet);

			//
			// Save Result to Out
			//
			DeltaRecordSet resultRecordSet = new DeltaRecordSet();
			// The processed delta is copied into a fresh DeltaRecordSet for the caller's result.
			RecordSetHelper.saveToDeltaRecordSet(
				originRecordSet,
				resultRecordSet);
			result.value = resultRecordSet;
			// Audit
			SysAuditHome sysAuditHome =
				(SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class);

            Object[] args=null;
			// Only deletions are audited, using the old record's subsystem, unit code, object type
			// and key range.
			for (int i = 0; i < changeRecordSet.recordCount(); i++) {
				if (changeRecordSet.getState(i)
					!= 3)
					continue;
				args = new Object[] {
					changeRecordSet.getOldRecord(i).getField("SUBSYS_ID").getString(),
					changeRecordSet.getOldRecord(i).getField("UNIT_CODE").getString(),
					changeRecordSet.getOldRecord(i).getField("OBJ_TYPE").getString(),
					changeRecordSet.getOldRecord(i).getField("FROM_KEY").getString(),
					changeRecordSet.getOldRecord(i).getField("TO_KEY").getString()
			    };
				sysAuditHome.audit(null,"SYS_UPLOAD_CONTROL_DELETE",args);
			}

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, msg);
			// Marks the current transaction for rollback, so writes made before the failure are
			// not committed with it.
			TxUnit.setRollback();
		}
		return false;
	}

	/**
	 * Registers one upload control for a unit, object type and key range, replacing any existing
	 * match. With subsystem ids it deletes and inserts for each id; an empty array does nothing.
	 * With null it covers every subsystem listed in SYS_SUBSYS.
	 */
	public void register(
		String[] subsysIdCollection,
		BigDecimal unitId,
		String objType,
		String fromKey,
		String toKey,
		String updType)
		throws Exception {
		//
		// Register Upload Control[One or All]
		//
		SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
				.getWaiter(SysInformationHome.class);
		Date optime = sysInformationHome.now();

		// The fourteen-digit year-to-second string is used only by the all-subsystem insert, where
		// GEN_TIME is written as inline text instead of a bound value.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDate = formatter.format(optime);

		NamedStatement statement = new NamedStatement(TxUnit.getConnection());

		if (subsysIdCollection != null) {
			for (int i = 0; i < subsysIdCollection.length; i++) {
				// Deleting the matching row first makes a repeated registration replace the row
				// instead of adding a duplicate.
				statement.prepare("DELETE FROM SYS_UCT" + " WHERE SUBSYS_ID ="
						+ " :SUBSYS_ID" + " AND UNIT_ID = :UNIT_ID"
						+ " AND OBJ_TYPE = :OBJ_TYPE AND FROM_KEY ="
						+ " :FROM_KEY AND TO_KEY = :TO_KEY");
				statement.setString("SUBSYS_ID", subsysIdCollection[i]);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("OBJ_TYPE", objType);
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);

				statement.executeUpdate();

				statement
						.prepare("INSERT INTO SYS_UCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE,"
								+ " FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME) VALUES ("
								+ ":SUBSYS_ID,"
								+ " :UNIT_ID,"
								+ " :OBJ_TYPE,"
								+ " :FROM_KEY,"
								+ " :TO_KEY,"
								+ " :UPD_TYPE,"
								+ " :GEN_TIME)");
				statement.setString("SUBSYS_ID", subsysIdCollection[i]);
				statement.setBigDecimal("UNIT_ID", unitId);
				statement.setString("OBJ_TYPE", objType);
				statement.setString("FROM_KEY", fromKey);
				statement.setString("TO_KEY", toKey);
				statement.setString("UPD_TYPE", updType);
				// Every inserted row takes GEN_TIME from the same optime.
				statement.setTimestamp("GEN_TIME", new Timestamp(optime
						.getTime()));
				statement.executeUpdate();
			}
		} else {
			// Without subsystem ids, the delete drops matching rows of every subsystem, and the
			// insert then adds one row per SYS_SUBSYS row through INSERT ... SELECT.
			statement.prepare("DELETE FROM SYS_UCT" + " WHERE UNIT_ID ="
					+ " :UNIT_ID"
					+ " AND OBJ_TYPE = :OBJ_TYPE AND FROM_KEY ="
					+ " :FROM_KEY AND TO_KEY = :TO_KEY");
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("OBJ_TYPE", objType);
			statement.setString("FROM_KEY", fromKey);
			statement.setString("TO_KEY", toKey);

			// The following insert inlines its values; toPlainString keeps unitId free of exponent
			// notation, so 1E+3 is written as 1000.
			statement.executeUpdate();

			// String values are inlined as SQL literals, so single quotes are doubled
			statement
					.prepare("INSERT INTO SYS_UCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE,"
							+ " FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME) SELECT"
							+ " SUBSYS_ID,"
							+ " "
							+ unitId.toPlainString()
							+ ","//:UNIT_ID
							+ " '"
							+ String.valueOf(objType).replace("'", "''")
							+ "',"//:OBJ_TYPE
							+ " '"
							+ String.valueOf(fromKey).replace("'", "''")
							+ "',"//:FROM_KEY
							+ " '"
							+ String.valueOf(toKey).replace("'", "''")
							+ "',"//:TO_KEY
							+ " '"
							+ String.valueOf(updType).replace("'", "''")
							+ "',"//:UPD_TYPE
							+ " $STRTODATETIME$('"
							+ currentDate
							+ "')"//:GEN_TIME
							+ " FROM SYS_SUBSYS");

			statement.executeUpdate();
		}

		statement.close();
	}
}
