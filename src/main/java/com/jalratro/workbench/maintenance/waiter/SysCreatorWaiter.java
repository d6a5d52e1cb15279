/*
 * Creates the first organization records of an empty system database, and resets existing data so
 * the system can be created again. build checks that the unit, domain, personnel and user tables
 * hold no rows. It then seeds system parameters and a session reference number when their tables
 * are empty, inserts one unit, domain, personnel, user and machine from the parameter map, and
 * passes the same map to the plug-in waiter. initialize checks the caller's privilege and the
 * INITIALIZATION_ALLOWED parameter, lets the plug-in reset first, and deletes rows in up to three
 * nested layers; for the document layer it calls build again through the waiter factory. Both
 * methods run their SQL on the TxUnit connection and report failure through the message holder
 * rather than by throwing.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.maintenance.homeintf.SysCreatorHome;
import com.jalratro.workbench.maintenance.homeintf.SysCreatorPlugInHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

public class SysCreatorWaiter implements SysCreatorHome {
	/**
	 * Messages come from the Res bundle of this class's package, so both keys used below must
	 * exist there; otherwise getString throws MissingResourceException, which either method's
	 * catch turns into a false result.
	 */
	private static final ResourceBundle messageBundle = ResourceBundle
			.getBundle(SysCreatorWaiter.class.getPackage().getName() + ".Res");

	/**
	 * Counts the rows of the named table and reports whether the count is zero. The statement is
	 * closed before returning, so callers must prepare ns again before using it.
	 */
	private boolean isTableEmpty(NamedStatement ns, String tablename)
			throws SQLException {
		ns.prepare("SELECT COUNT(*) AS CNT FROM " + tablename);

		ResultSet rs = ns.executeQuery();
		// COUNT(*) always yields exactly one row, so the result of next() is not checked.
		rs.next();

		int cnt = rs.getInt("CNT");

		rs.close();
		ns.close();

		return cnt == 0 ? true : false;
	}

	/**
	 * Returns true once every insert and the plug-in build succeed. Any exception, such as a value
	 * of the wrong type in the map or a non-empty database, is caught; its message is stored in
	 * messageHolder and false is returned.
	 */
	@Override
	public boolean build(Object params, VariantHolder<String> messageHolder)
			throws RemoteException {
		try {
			HashMap inputParams = (HashMap) params;
			String systemId = (String) inputParams.get("systemId");
			String databaseVersion = (String) inputParams
					.get("databaseVersion");
			Date databaseCreatedTime = (Date) inputParams
					.get("databaseCreatedTime");
			BigDecimal unitId = (BigDecimal) inputParams.get("unitId");
			String unitCode = (String) inputParams.get("unitCode");
			String unitName = (String) inputParams.get("unitName");
			BigDecimal userId = (BigDecimal) inputParams.get("userId");
			String userCode = (String) inputParams.get("userCode");
			String userName = (String) inputParams.get("userName");
			String userPassword = (String) inputParams.get("userPassword");
			String menuId = (String) inputParams.get("menuId");
			String machineId = (String) inputParams.get("machineId");
			String machineString = (String) inputParams.get("machineString");

			// Missing identity values fall back to the headquarters unit and the SA user. A code
			// or name counts as missing when it is null or empty, so a unitCode of "" becomes HQ.
			unitId = (unitId == null ? Global.HQ_ID : unitId);
			unitCode = (unitCode == null || unitCode.length() == 0 ? "HQ"
					: unitCode);
			unitName = (unitName == null || unitName.length() == 0 ? "UNTITLED"
					: unitName);

			userId = (userId == null ? Global.SA_ID : userId);
			userCode = (userCode == null || userCode.length() == 0 ? "SA"
					: userCode);
			userName = (userName == null || userName.length() == 0 ? "UNTITLED"
					: userName);
			// An absent password becomes an empty string, which still goes through Encrypter
			// before it is stored.
			userPassword = userPassword == null ? "" : userPassword;

			NamedStatement ns = new NamedStatement(TxUnit.getConnection());
			// Test to make sure SYS_UNIT, SYS_DOMAIN, SYS_PRSNL, SYS_PRSNL_OWNER, SYS_PRSNL_CLSF and SYS_USER are empty
			if (isTableEmpty(ns, "SYS_UNIT") && isTableEmpty(ns, "SYS_DOMAIN")
					&& isTableEmpty(ns, "SYS_PRSNL")
					&& isTableEmpty(ns, "SYS_PRSNL_OWNER")
					&& isTableEmpty(ns, "SYS_PRSNL_CLSF")
					&& isTableEmpty(ns, "SYS_USER")) {
				// OK, we certanly can do what we are going to do now
			} else {
				// Any row in these six tables aborts the build before anything is written. All six
				// are among the tables the document reset in initialize deletes from.
				throw new Exception(messageBundle
						.getString("MSG_CAN_NOT_BUILD_SYSTEM_ON_NONEMPTY_DATABASE"));
			}

			// Populate system generated columns of SYS_PARAMETER and SYS_REF_NUM
			if (isTableEmpty(ns, "SYS_PARAMETER")) {
				// Parameter rows are seeded only into an empty table, so a rebuild after
				// initialize keeps the existing SYS_PARAMETER values. The three enabled flags are
				// bound once and shared by all four inserts.
				ns.prepare("INSERT INTO SYS_PARAMETER (PARM_ID, DESCRIPTION, UNIT_ENABLED, PRSNL_ENABLED, MACH_ENABLED, PARM_VAL) VALUES (:PARM_ID, :DESCRIPTION, :UNIT_ENABLED, :PRSNL_ENABLED, :MACH_ENABLED, :PARM_VAL)");
				ns.setString("UNIT_ENABLED", "F");
				ns.setString("PRSNL_ENABLED", "F");
				ns.setString("MACH_ENABLED", "F");

				ns.setString("PARM_ID", "SYSTEM_ID");
				ns.setString("DESCRIPTION", "SYSTEM_ID");
				ns.setString("PARM_VAL", systemId);
				ns.executeUpdate();

				ns.setString("PARM_ID", "DATABASE_VERSION");
				ns.setString("DESCRIPTION", "DATABASE_VERSION");
				ns.setString("PARM_VAL", databaseVersion);
				ns.executeUpdate();

				ns.setString("PARM_ID", "OFFLINE");
				ns.setString("DESCRIPTION", "OFFLINE");
				ns.setString("PARM_VAL", "T");
				ns.executeUpdate();

				ns.setString("PARM_ID", "DATABASE_CREATED_TIME");
				ns.setString("DESCRIPTION", "DATABASE_CREATED_TIME");
				// The creation time is stored as 14 digits: year, month, day, 24-hour hour, minute
				// and second. One second after midnight on the first day of a year therefore ends
				// in 0101000001.
				ns.setString("PARM_VAL", new SimpleDateFormat(
						"yyyyMMddHHmmss").format(databaseCreatedTime));
				ns.executeUpdate();
			}

			// Only the SESSION_ID number range is created: a numeric counter (IS_STR F) from 1 to
			// 99999999 in steps of 1, with scope G.
			if (isTableEmpty(ns, "SYS_REF_NUM")) {
				ns.prepare("INSERT INTO SYS_REF_NUM (REF_NUM_ID, DESCRIPTION, FROM_NUM, TO_NUM, STEP_SIZE, IS_STR, REF_NUM_SCP) VALUES (:REF_NUM_ID, :DESCRIPTION, :FROM_NUM, :TO_NUM, :STEP_SIZE, :IS_STR, :REF_NUM_SCP) ");

				ns.setString("REF_NUM_ID", "SESSION_ID");
				ns.setString("DESCRIPTION", "SESSION_ID");
				ns.setBigDecimal("FROM_NUM", BigDecimal.ONE);
				ns.setBigDecimal("TO_NUM", new BigDecimal("99999999"));
				ns.setBigDecimal("STEP_SIZE", BigDecimal.ONE);
				ns.setString("IS_STR", "F");
				ns.setString("REF_NUM_SCP", "G");
				ns.executeUpdate();
			}

			// Populate other reference grid key columns of SYS_UNIT
			ns.prepare("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS) VALUES (:UNIT_ID, :UNIT_CODE, :UNIT_NAME, :SHARED, :CTRL_UNIT_ID, :RECRUITABLE, :UNIT_STATUS)");
			ns.setBigDecimal("UNIT_ID", unitId);
			ns.setString("UNIT_CODE", unitCode);
			ns.setString("UNIT_NAME", unitName);
			ns.setString("SHARED", "T");
			// The new unit controls itself, since CTRL_UNIT_ID equals UNIT_ID.
			ns.setBigDecimal("CTRL_UNIT_ID", unitId);
			ns.setString("RECRUITABLE", "F");
			ns.setString("UNIT_STATUS", "A");
			ns.executeUpdate();

			// Populate other reference grid key columns of SYS_DOMAIN
			ns.prepare("INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_ID, SA_ID, DOMAIN_STATUS) VALUES(:UNIT_ID, :DOMAIN_ID, :SA_ID, :DOMAIN_STATUS)");
			ns.setBigDecimal("UNIT_ID", unitId);
			// The domain id is the unit code, and SA_ID links the domain to the user created
			// below.
			ns.setString("DOMAIN_ID", unitCode);
			ns.setBigDecimal("SA_ID", userId);
			ns.setString("DOMAIN_STATUS", "A");
			ns.executeUpdate();

			// Populate other reference grid key columns of SYS_PRSNL
			ns.prepare("INSERT INTO SYS_PRSNL (PRSNL_ID, PRSNL_CODE, FULL_NAME, SHARED, CTRL_UNIT_ID, PRSNL_STATUS) VALUES (:PRSNL_ID, :PRSNL_CODE, :FULL_NAME, :SHARED, :CTRL_UNIT_ID, :PRSNL_STATUS)");
			// The personnel row reuses the user id, so PRSNL_ID and USER_ID hold the same value,
			// and it belongs to the new unit through CTRL_UNIT_ID.
			ns.setBigDecimal("PRSNL_ID", userId);
			ns.setString("PRSNL_CODE", userCode);
			ns.setString("FULL_NAME", userName);
			ns.setString("SHARED", "T");
			ns.setBigDecimal("CTRL_UNIT_ID", unitId);
			ns.setString("PRSNL_STATUS", "A");
			ns.executeUpdate();

			// Populate personnel's owner
			ns.prepare("INSERT INTO SYS_PRSNL_OWNER (PRSNL_ID, OWNER_ID, PRSNL_NUM, DELETED) VALUES (:PRSNL_ID, :OWNER_ID, :PRSNL_NUM, :DELETED)");
			ns.setBigDecimal("PRSNL_ID", userId);
			ns.setBigDecimal("OWNER_ID", unitId);
			// The personnel number within the owning unit is the user code, for example SA when
			// none was given.
			ns.setString("PRSNL_NUM", userCode);
			ns.setString("DELETED", "F");
			ns.executeUpdate();

			// Populate personnel's classification
			ns.prepare("INSERT INTO SYS_PRSNL_CLSF (PRSNL_ID, OWNER_ID, PRSNL_TYPE) VALUES (:PRSNL_ID, :OWNER_ID, :PRSNL_TYPE)");
			ns.setBigDecimal("PRSNL_ID", userId);
			ns.setBigDecimal("OWNER_ID", unitId);
			ns.setString("PRSNL_TYPE", "US");
			ns.executeUpdate();

			// Populate other reference grid key columns of SYS_USER
			ns.prepare("INSERT INTO SYS_USER (USER_ID, OWNER_ID, USER_PSWD, MENU_ID, MACH_CTRL, USER_STATUS) VALUES (:USER_ID, :OWNER_ID, :USER_PSWD, :MENU_ID, :MACH_CTRL, :USER_STATUS)");
			ns.setBigDecimal("USER_ID", userId);
			ns.setBigDecimal("OWNER_ID", unitId);
			// Only the encrypted form of the password is stored.
			ns.setString("USER_PSWD", Encrypter.encrypt(userPassword));
			ns.setString("MENU_ID", menuId);
			ns.setString("MACH_CTRL", "F");
			ns.setString("USER_STATUS", "A");
			ns.executeUpdate();

			// Populate SYS_MACHINE
			if (machineId == null || machineString == null) {
				// When either machine value is missing, both are taken from the session context's
				// topics. A supplied machineId is therefore replaced whenever machineString is
				// absent.
				machineId = (String) WaiterFactory.getSession().getContext()
						.getTopic("MACHINE_ID");
				machineString = (String) WaiterFactory.getSession()
						.getContext().getTopic("MACHINE_STRING");
			}
			// The license id of the owning service is combined with the machine string to generate
			// MACH_CKC.
			String id = ((Service) ((ServerSession) WaiterFactory.getSession())
					.getOwner()).getLicense().getProperty("id");
			ns.prepare("INSERT INTO SYS_MACHINE (MACH_ID, MACH_NAME, MACH_STR, MACH_CKC, MACH_STATUS) VALUES(:MACH_ID, :MACH_NAME, :MACH_STR, :MACH_CKC, :MACH_STATUS)");
			ns.setString("MACH_ID", machineId);
			ns.setString("MACH_NAME", machineId);
			ns.setString("MACH_STR", machineString);
			ns.setString(
					"MACH_CKC",
					Encrypter.generateCkc(id, machineString));
			ns.setString("MACH_STATUS", "A");
			ns.executeUpdate();

			// The defaults applied above live only in local variables, so the plug-in below
			// receives the original map without them.
			ns.close();

			((SysCreatorPlugInHome) WaiterFactory
					.getWaiter(SysCreatorPlugInHome.class)).build(params);

			return true;
		} catch (Exception e) {
			// Only the message is kept here, whereas initialize passes the whole exception to
			// ExceptionFormat.
			messageHolder.value = e.getMessage();

			return false;
		}
	}

	/**
	 * Resets data in three nested layers chosen by the resetTransaction, resetCurrentData and
	 * resetDocument flags. It returns true on success; any failure is formatted into messageHolder
	 * and false is returned.
	 */
	@Override
	public boolean initialize(Object params,
			VariantHolder<String> messageHolder) throws RemoteException {
		try {
			// The caller must pass the SYS_CREATOR privilege check; on refusal, the message the
			// validator left in messageHolder is rethrown.
			if (!((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class))
					.validate(null, "SYS_CREATOR", Global.UNKNOWN_ID,
							messageHolder)) {
				throw new Exception(messageHolder.value);
			}

			HashMap inputParams = (HashMap) params;
			// All three flags must be present, because unboxing a missing key throws
			// NullPointerException, which the catch reports as a failure.
			boolean resetTransaction = (Boolean) inputParams
					.get("resetTransaction");
			boolean resetCurrentData = (Boolean) inputParams
					.get("resetCurrentData");
			boolean resetDocument = (Boolean) inputParams.get("resetDocument");

			// The flags must nest: document implies current data, which implies transaction. For
			// example, resetDocument=true with resetCurrentData=false fails here before any data
			// is touched.
			if (resetDocument && !resetCurrentData) {
				throw new IllegalArgumentException();
			}
			if (resetCurrentData && !resetTransaction) {
				throw new IllegalArgumentException();
			}

			// Initialization stays blocked unless the INITIALIZATION_ALLOWED parameter reads true
			// through BoolStr.
			if (!BoolStr
					.getBoolean(((SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class))
							.getValue("INITIALIZATION_ALLOWED"))) {
				throw new Exception(
						messageBundle
								.getString("MSG_INITIALIZATION_IS_NOT_ALLOWED"));
			}

			((SysCreatorPlugInHome) WaiterFactory
					.getWaiter(SysCreatorPlugInHome.class))
					.initialize(params);

			// The plug-in's initialize has already run with the same map before any table here is
			// cleared.
			NamedStatement ns = new NamedStatement(TxUnit.getConnection());

			if (resetTransaction) {
				// Delete all transaction data from all tables & sync tables
				for (String tableName : new String[] { "SMS_LOG",
						"SMS_UNIT_SA", "SMS_USER_SA", "SYS_ALZ_LOG",
						"SYS_AUDIT", "SYS_BLTN", "SYS_BLTN_RCVR",
						"SYS_DEX_LOG", "SYS_MSG", "SYS_MSG_RCVR", "SYS_OTA",
						"SYS_OTA_PRIV", "SYS_SESSION", "SYS_SESSION_H",
						"SYS_UNIT_PA", "SYS_USER_DA", "SYS_USER_PA" }) {
					// Each DELETE has no WHERE clause, so every listed table is emptied
					// completely.
					ns.prepare("DELETE FROM " + tableName);
					ns.executeUpdate();
				}

				// Reset all transaction reference numbers
				ns.prepare("DELETE FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID");
				// Only the SYS_REF_NUM_DTL rows for these ids are removed. The SYS_REF_NUM
				// definitions, such as the SESSION_ID range build creates, are kept.
				for (String refNumId : new String[] { "SMS_ID", "UNIT_SA_ID",
						"USER_SA_ID", "ALZ_LOG_ID", "AUDIT_ID", "BLTN_ID",
						"DEX_LOG_ID", "MSG_ID", "OTA_ID", "SESSION_ID",
						"UNIT_PA_ID", "USER_DA_ID", "USER_PA_ID" }) {
					// The statement is prepared once before the loop; only the bound id changes on
					// each execution.
					ns.setString("REF_NUM_ID", refNumId);
					ns.executeUpdate();
				}
			}

			if (resetCurrentData) {
				// Delete all current data & sync control tables
				for (String tableName : new String[] { "SYS_DCT", "SYS_UCT",
						"SMS_UNIT_CTRL", "SMS_USER_CTRL", "SMS_QUEUE" }) {
					ns.prepare("DELETE FROM " + tableName);
					ns.executeUpdate();
				}
			}

			// The document layer clears every table build checks or fills, including SYS_MACHINE,
			// so the build call below finds its six checked tables empty. SYS_PARAMETER and
			// SYS_REF_NUM are not cleared, so build skips seeding them.
			if (resetDocument) {
				// Delete all document data from all tables
				for (String tableName : new String[] { "SCM_UNIT_GRID",
						"SCM_PRSNL_GRID", "SCM_MACH_GRID", "SCM_UNIT_QRY",
						"SCM_PRSNL_QRY", "SCM_MACH_QRY", "SYS_DOMAIN",
						"SYS_MACH_PF", "SYS_MACHINE", "SYS_MSG_FRND",
						"SYS_MSG_GRP", "SYS_MSG_GRP_DTL", "SYS_MSG_SUBS",
						"SYS_OFFLINE_UNIT", "SYS_PRSNL", "SYS_PRSNL_CLSF",
						"SYS_PRSNL_OWNER", "SYS_PRSNL_PF", "SYS_SUBSYS",
						"SYS_TODO_SUBS", "SYS_UG", "SYS_UG_DTL", "SYS_UNIT",
						"SYS_UNIT_CKP", "SYS_UNIT_CLSF", "SYS_UNIT_CODE_DTL",
						"SYS_UNIT_CODE_DTL_L", "SYS_UNIT_HIER",
						"SYS_UNIT_HIER_DTL", "SYS_UNIT_HIER_TYPE",
						"SYS_UNIT_OWNER", "SYS_UNIT_PF", "SYS_UNIT_PRIV",
						"SYS_UNIT_ROLE", "SYS_USER", "SYS_USER_MACH",
						"SYS_USER_DPT", "SYS_USER_PRIV", "SYS_USER_QS",
						"SYS_USER_ROLE" }) {
					ns.prepare("DELETE FROM " + tableName);
					ns.executeUpdate();
				}

				// Reset some document related reference numbers
				ns.prepare("DELETE FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = :REF_NUM_ID");
				// Detail rows for PRSNL_ID, UNIT_ID and UG_ID are cleared alongside the tables
				// those ids number.
				for (String refNumId : new String[] { "PRSNL_ID", "UNIT_ID",
						"UG_ID" }) {
					ns.setString("REF_NUM_ID", refNumId);
					ns.executeUpdate();
				}

				// Rebuild the initial system data
				if (!((SysCreatorHome) WaiterFactory
						.getWaiter(SysCreatorHome.class)).build(params,
						messageHolder)) {
					// build reports failure by returning false, so its message is rethrown here;
					// this also skips the audit. build reads the same params, so the map must
					// carry build's keys as well.
					throw new Exception(messageHolder.value);
				}
			}

			ns.close();

			((SysAuditHome) WaiterFactory.getWaiter(SysAuditHome.class)).audit(
					null, "SYS_CREATE", null);

			return true;

		} catch (Exception e) {
			// ExceptionFormat fills messageHolder from the exception; the IllegalArgumentException
			// thrown for bad flags carries no message of its own.
			ExceptionFormat.format(e, messageHolder);

			return false;
		}
	}
}
