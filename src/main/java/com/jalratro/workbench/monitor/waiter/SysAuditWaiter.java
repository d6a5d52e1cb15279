/*
 * Serves the audit trail: two listing methods read SYS_AUDIT rows, joined with unit, checkpoint
 * and personnel names, into a RecordSet the caller supplies, and audit writes one row when a
 * checkpoint is switched on. Both listings first check a permission through the SysUserPaHome
 * waiter. They report any failure by filling the message holder and returning false rather than
 * throwing. audit instead marks the transaction for rollback and throws, so the caller's
 * transaction is undone with it. When no explicit value is given, unit and user fall back to the
 * session's OWNER_ID and USER_ID topics.
 */
package com.jalratro.workbench.monitor.waiter;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

public class SysAuditWaiter implements SysAuditHome {

	/**
	 * Left outer joins keep an audit row even when its unit, checkpoint or person row is gone; the
	 * joined name columns then come back null.
	 */
	private static final String auditQuery =
		"SELECT A.UNIT_ID, B.UNIT_CODE, B.UNIT_NAME, A.AUDIT_ID, A.CKP_ID, C.DESCRIPTION AS CKP_NAME, A.USER_ID, D.PRSNL_CODE AS USER_CODE, D.FULL_NAME AS USER_NAME, A.OP_TIME, A.OP_CNT FROM ((SYS_AUDIT A LEFT OUTER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID)) LEFT OUTER JOIN SYS_CKP C ON (A.CKP_ID = C.CKP_ID)) LEFT OUTER JOIN SYS_PRSNL D ON (A.USER_ID = D.PRSNL_ID) ";


	@Override
	public boolean listAll(Object filter,
			VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			SysUserPaHome userPaHome =
				(SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			// A refused check leaves its reason in messageHolder, and rethrowing it sends that
			// text through the catch, which reports it and returns false.
			if (!userPaHome.validate(null, "SYS_AUDIT_GLOBAL_VIEW",
					Global.UNKNOWN_ID, messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			// recordHolder must already hold a RecordSet, which is filled in place rather than
			// replaced.
			RecordSet rs = (RecordSet)recordHolder.value;

			NamedStatement query =
				new NamedStatement(TxUnit.getConnection());

			// Maps each result column name to its qualified source column, e.g. CKP_NAME to
			// C.DESCRIPTION, for composeSql to use with the filter.
			HashMap fieldMap = new HashMap();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("AUDIT_ID", "A.AUDIT_ID");
			fieldMap.put("CKP_ID", "A.CKP_ID");
			fieldMap.put("CKP_NAME", "C.DESCRIPTION");
			fieldMap.put("USER_ID", "A.USER_ID");
			fieldMap.put("USER_CODE", "D.PRSNL_CODE");
			fieldMap.put("USER_NAME", "D.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("OP_CNT", "A.OP_CNT");

			// No fixed condition here, so every unit's rows are returned, ordered by unit code and
			// then checkpoint id.
			ProvideHelper.composeSql(query, auditQuery, "", "", "",
					"B.UNIT_CODE, A.CKP_ID", filter, fieldMap);
			RecordSetHelper.loadFromResultSet(query.executeQuery(), rs);
			query.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

	@Override
	public boolean list(Object filter,
			VariantHolder<Object> recordHolder, VariantHolder<String> messageHolder) {
		try {
			SysUserPaHome userPaHome =
				(SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);

			if (!userPaHome.validate(null, "SYS_AUDIT_VIEW",
					Global.UNKNOWN_ID, messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			// Rows are limited to the unit held in the session's OWNER_ID topic.
			BigDecimal unitId =
				(BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");

			RecordSet rs = (RecordSet)recordHolder.value;

			NamedStatement query =
				new NamedStatement(TxUnit.getConnection());

			HashMap fieldMap = new HashMap();

			fieldMap.put("UNIT_ID", "A.UNIT_ID");
			fieldMap.put("UNIT_CODE", "B.UNIT_CODE");
			fieldMap.put("UNIT_NAME", "B.UNIT_NAME");
			fieldMap.put("AUDIT_ID", "A.AUDIT_ID");
			fieldMap.put("CKP_ID", "A.CKP_ID");
			fieldMap.put("CKP_NAME", "C.DESCRIPTION");
			fieldMap.put("USER_ID", "A.USER_ID");
			fieldMap.put("USER_CODE", "D.PRSNL_CODE");
			fieldMap.put("USER_NAME", "D.FULL_NAME");
			fieldMap.put("OP_TIME", "A.OP_TIME");
			fieldMap.put("OP_CNT", "A.OP_CNT");

			ProvideHelper.composeSql(query, auditQuery, "A.UNIT_ID = :UNIT_ID", "", "",
					 "A.CKP_ID", filter, fieldMap);
			query.setBigDecimal("UNIT_ID", unitId);
			RecordSetHelper.loadFromResultSet(query.executeQuery(), rs);
			query.close();

			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}

    /**
     * Writes one audit row for checkpoint ckpId and returns {unitId, auditId}, or null when the
     * checkpoint is disabled or unknown; args fill the checkpoint description used as a
     * MessageFormat pattern.
     */
    public Object audit(BigDecimal unitId, Object ckpId, Object args) {
    	try {
       		// A null unit is taken from the session only when a session exists, so calls without a
       		// session keep null here.
       		if (unitId == null &&
    			WaiterFactory.getSession() != null) {
    			unitId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("OWNER_ID");
    		}

       		NamedStatement query =
				new NamedStatement(TxUnit.getConnection());

			// ENABLED comes from the checkpoint itself unless per-unit settings apply
			// (UNIT_ENABLED = 'T') and the unit has its own SYS_UNIT_CKP row, in which case that
			// row's flag wins.
			query.prepare("SELECT A.DESCRIPTION, A.UNIT_ENABLED, $IIF$(A.UNIT_ENABLED <> 'T' OR B.UNIT_ID IS NULL, A.ENABLED, B.ENABLED) " +
				"AS ENABLED FROM SYS_CKP A LEFT OUTER JOIN SYS_UNIT_CKP B ON (A.CKP_ID = B.CKP_ID AND B.UNIT_ID = :UNIT_ID) " +
				"WHERE A.CKP_ID = :CKP_ID");
			query.setBigDecimal("UNIT_ID", unitId);
			query.setString("CKP_ID", (String)ckpId);

			ResultSet rs = query.executeQuery();

			boolean unitEnabled = false;

			boolean enabled = false;

			String msgFormat = null;

			// With no matching checkpoint both flags stay false, so the call returns null below
			// instead of failing.
			if (rs.next()) {
				unitEnabled = BoolStr.getBoolean(rs.getString("UNIT_ENABLED"));
				enabled = BoolStr.getBoolean(rs.getString("ENABLED"));

				msgFormat = rs.getString("DESCRIPTION");
			}

			rs.close();

			if (!enabled) {
				query.close();
				return null;
			}

			// Checkpoints without per-unit settings, or calls with no unit, are recorded under
			// Global.GLOBAL_ID.
			if (!unitEnabled || unitId == null) {
				unitId = Global.GLOBAL_ID;
			}

			SysRefNumberHome refNumberHome = (SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class);

			BigDecimal auditId =
				(BigDecimal)refNumberHome.fetch("AUDIT_ID", unitId, 1);

			String ckp_Id = (String)ckpId;

			BigDecimal userId = null;
			if (WaiterFactory.getSession() != null) {
			    userId = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			}
			// Calls without a session or without a USER_ID topic record Global.UNKNOWN_ID as the
			// user.
			if (userId == null) {
				userId = Global.UNKNOWN_ID;
			}

			SysInformationHome informationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);

			Date now = informationHome.now();

			String opCnt = "";

			// An Object[] is spread over the pattern's {0}, {1}, ... slots; any other value fills
			// {0} alone. For example, a pattern "{0} removed" with new Object[]{"C1"} gives "C1
			// removed".
			if (args instanceof Object[]) {
				opCnt = MessageFormat.format(msgFormat, (Object[]) args);
			} else {
				opCnt = MessageFormat.format(msgFormat, args);
			}

			// Reuses the same NamedStatement for the insert after the lookup's result set is
			// closed.
			query.prepare("INSERT INTO SYS_AUDIT (UNIT_ID, AUDIT_ID, CKP_ID, USER_ID, OP_TIME, OP_CNT)" +
					" VALUES (:UNTI_ID, :AUDIT_ID, :CKP_ID, :USER_ID, :OP_TIME, :OP_CNT)");
			query.setBigDecimal("UNTI_ID", unitId);
			query.setBigDecimal("AUDIT_ID", auditId);
			query.setString("CKP_ID", ckp_Id);
			query.setBigDecimal("USER_ID", userId);
			query.setTimestamp("OP_TIME", new Timestamp(now.getTime()));
			query.setString("OP_CNT", opCnt);

			query.executeUpdate();

			query.close();
			return new Object[] {unitId, auditId};

		} catch (Exception e) {
			// Marks the whole transaction for rollback before rethrowing, so the caller's work is
			// undone too.
			TxUnit.setRollback();
			throw new RuntimeException(e.getMessage());
		}
    }

}
