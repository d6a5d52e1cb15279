/*
 * Prepares a service at start-up, archives stale sessions, and signs users in and out, checking
 * them against the service license and system parameters. At class load it reads optional machine
 * and activation-code property files named by system properties; signIn later uses them to
 * auto-register a local machine and to verify activation. initializeService and checkUpService
 * always copy SYS_SESSION rows into SYS_SESSION_H before deleting them, so every removed session
 * keeps a history row. signIn resolves user, domain and machine from either a session token or
 * credentials, then runs the enabled checks in order. It then publishes the identity on the
 * session context and output map and records session and machine use; any failure marks the
 * transaction for rollback.
 */
package com.jalratro.workbench.waiter;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.maintenance.homeintf.SysDatabaseHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysSessionHome;
import com.jalratro.workbench.security.homeintf.SysMachineHome;
import com.jalratro.workbench.security.homeintf.SysUserHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.CkcUnit;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * 内核插件等待器类。
 */
public class KernelPlugInWaiter extends
		com.jalratro.econnect.waiter.KernelPlugInWaiter {

	/**
	 * 默认授权版本。
	 */
	private static String defaultEdition = "STANDARD";

	/**
	 * 平台类型数组。
	 */
	private static String[] platformTypes = { "ANDROID", "IOS", "WIN-M" };

	/**
	 * 模仿关键字。
	 */
	private static String impersonateKey = Encrypter.decrypt("E8844D006F96FD56");

	/**
	 * 管理用户关键字。
	 */
	private static String adminUserKey = Encrypter
			.decrypt("7363CB8208D1F740498ECAE011E0E59A");

	/**
	 * 机器特性。
	 */
	private static Properties machineProperties = null;

	/**
	 * 客户端授权码。
	 */
	private static Properties ckcProperties = null;

	/**
	 * 资源消息。
	 */
	private final static ResourceBundle messages = ResourceBundle
			.getBundle(KernelPlugInWaiter.class.getPackage().getName() + ".Res");

	static {
		// The machine file is optional; when the property is unset or empty, machineProperties
		// stays null and signIn never takes the local machine auto-registration path.
		String s = System.getProperty("machine.file");

		if (s != null && s.length() > 0) {
			// Load errors are ignored so a bad file cannot stop class initialization; the property
			// set is then left null or possibly empty.
			try {
				InputStream is = ResourceLocater.loadStream(s);

				if (is != null) {
					machineProperties = new Properties();

					machineProperties.load(is);
					is.close();
				}
			} catch (Exception e) {
			}
		}

		// Unlike the machine file there is no presence check; any exception from locating or
		// loading is swallowed, and a null ckcProperties makes verifyActivation compare against an
		// empty code.
		s = System.getProperty("machine.ckc.g.file");

		try {
			InputStream is = ResourceLocater.loadStream(s);

			if (is != null) {
				ckcProperties = new Properties();

				ckcProperties.load(is);
				is.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 通配符匹配测试。
	 * 
	 * @param destination
	 * @param source
	 * @return
	 */
	private boolean matchesWildcard(String destination, String source) {
		String[] destination_parts = destination.split("\\.");
		String[] source_parts = source.split("\\.");
		// The source acts as a prefix: extra destination segments are never examined, and
		// String.split drops trailing empties, so "10.1." splits to two parts and matches any
		// "10.1.x.y".
		boolean succeeded = destination_parts.length >= source_parts.length;

		for (int i = 0; i < source_parts.length; ++i) {
			if (!destination_parts[i].equals(source_parts[i])) {
				// An empty source string splits to a single empty segment, so an empty pattern
				// accepts every address.
				if (source_parts[i].length() > 0 && !source_parts[i].equals("*")) {
					succeeded = false;
					break;
				}
			}
		}

		return succeeded;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.econnect.waiter.KernelPlugInWaiter#initializeService(com
	 * .jalratro.econnect.server.Service,
	 * com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean initializeService(Service service,
			VariantHolder<String> message) {
		// Requires a default data source, clears leftover sessions for this server and service,
		// then runs a database upgrade when the parameters call for one; any failure returns false
		// with the exception text in message.
		try {
			String owner_id = service.getOwner().getName();
			String svc_id = service.getName();
			String data_source = service.getParameters().getProperty(
					"default_data_source");

			// 判断是否设置了默认数据源 (Judge whether the default database has been set
			// up)
			if (data_source == null || data_source.length() == 0) {
				// The message is formatted with the service name and reaches the caller through
				// the catch below.
				throw new Exception(MessageFormat.format(
						messages.getString("MSG_DEFAULT_DATABASE_HAS_NOT_BEEN_SET"), svc_id));
			}

			// Rows for this server and service, or with no server or service recorded, are treated
			// as leftovers. They are copied to history first and only then deleted; swapping the
			// two statements would lose the history rows.
			Connection con = TxUnit.getConnection();
			NamedStatement s = new NamedStatement(con);

			s.prepare(
					"INSERT INTO SYS_SESSION_H (SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR, "
							+ "SVR_ID, SVC_ID, SVR_IP_ADDR, SVR_PORT_NO, SVR_SSN_ID, LOGIN_TIME, DEADLINE, "
							+ "LOGOUT_TIME) "
							+ "SELECT SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR, SVR_ID, SVC_ID, "
							+ "SVR_IP_ADDR, SVR_PORT_NO, SVR_SSN_ID, LOGIN_TIME, DEADLINE, LOGOUT_TIME "
							+ "FROM SYS_SESSION "
							+ "WHERE ((SVR_ID = :SVR_ID AND SVC_ID = :SVC_ID) OR (SVR_ID IS NULL) OR (SVC_ID IS NULL)) AND "
							+ "NOT EXISTS (SELECT 1 FROM SYS_SESSION_H WHERE SYS_SESSION.SESSION_ID = SYS_SESSION_H.SESSION_ID)");

			s.setString("SVR_ID", owner_id);
			s.setString("SVC_ID", svc_id);
			s.executeUpdate();
			s.prepare("DELETE FROM SYS_SESSION "
					+ "WHERE (SVR_ID = :SVR_ID AND SVC_ID = :SVC_ID) OR (SVR_ID IS NULL) OR (SVC_ID IS NULL)");
			s.setString("SVR_ID", owner_id);
			s.setString("SVC_ID", svc_id);
			s.executeUpdate();
			s.close();

			// All four parameters are fetched in one call and read from the returned map.
			HashMap<String, String> map = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class)).getKeysMap(new String[] {
					"DATABASE_VERSION", "DATABASE_TARGET_VERSION",
					"DATABASE_UPGRADE_MODE", "SYSTEM_ID" });
			String database_version = map.get("DATABASE_VERSION");
			String database_target_version = map.get("DATABASE_TARGET_VERSION");
			String database_upgrade_mode = map.get("DATABASE_UPGRADE_MODE");
			String system_id = map.get("SYSTEM_ID");
			// The upgrade mode is a pattern table looked up by system id; only a code of "A" (any
			// case) counts as consent to upgrade automatically.
			PatternedCodeTable p = new PatternedCodeTable(database_upgrade_mode);
			String code = p.get(new String[] { system_id }, null);
			boolean user_confirm = code != null && code.equalsIgnoreCase("A");

			// Versions are compared as strings, character by character, so version values must
			// sort lexically for an older database to be detected.
			if (database_version.compareTo(database_target_version) < 0
					&& user_confirm) {
				SysDatabaseHome h = (SysDatabaseHome) WaiterFactory
						.getWaiter(SysDatabaseHome.class);

				// upgrade fills message on failure; rethrowing carries that text into the catch,
				// which copies it back unchanged.
				if (!h.upgrade(new HashMap<String, Object>(), message)) {
					throw new Exception(message.value);
				}
			}

			return true;
		} catch (Exception e) {
			message.value = e.getMessage();

			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.econnect.waiter.KernelPlugInWaiter#checkUpService(com
	 * .jalratro.econnect.server.Service,
	 * com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean checkUpService(Service service, VariantHolder<String> message) {
		// Archives and deletes sessions of this server and service that logged in more than 30
		// minutes ago and no longer have a live server session.
		try {
			String owner_id = service.getOwner().getName();
			String svc_id = service.getName();
			Connection con = TxUnit.getConnection();
			NamedStatement s1 = new NamedStatement(con);
			NamedStatement s2 = new NamedStatement(con);
			NamedStatement s3 = new NamedStatement(con);

			try {
				// The cutoff is the database clock minus 30 × 60 × 1000 = 1,800,000 ms; with a
				// database time of 10:45:00, rows with LOGIN_TIME at or before 10:15:00 are
				// candidates.
				Timestamp now = new Timestamp(now(service).getTime()
						- (30 * 60 * 1000));
				java.sql.Timestamp timeout = new java.sql.Timestamp(now.getTime());

				// Uses the same ownership filter as initializeService, including rows with no
				// server or service recorded.
				s1.prepare("SELECT SESSION_ID, SVR_SSN_ID "
						+ "FROM SYS_SESSION "
						+ "WHERE ((SVR_ID = :SVR_ID AND SVC_ID = :SVC_ID) OR (SVR_ID IS NULL) OR (SVC_ID IS NULL)) AND "
						+ "LOGIN_TIME <= :LOGIN_TIME");
				s1.setString("SVR_ID", owner_id);
				s1.setString("SVC_ID", svc_id);
				s1.setTimestamp("LOGIN_TIME", timeout);

				RecordSet r1 = new RecordSet();

				// All candidates are read into memory first so the same connection can then run
				// the per-row insert and delete.
				RecordSetHelper.loadFromResultSet(s1.executeQuery(), r1);

				s3.prepare("DELETE FROM SYS_SESSION WHERE SESSION_ID = :SESSION_ID");

				s2.prepare("INSERT INTO SYS_SESSION_H (SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR, "
								+ "SVR_ID, SVC_ID, SVR_IP_ADDR, SVR_PORT_NO, SVR_SSN_ID, LOGIN_TIME, DEADLINE, "
								+ "LOGOUT_TIME) "
								+ "SELECT SESSION_ID, USER_ID, OWNER_ID, MACH_ID, MACH_IP_ADDR, SVR_ID, SVC_ID, "
								+ "SVR_IP_ADDR, SVR_PORT_NO, SVR_SSN_ID, LOGIN_TIME, DEADLINE, LOGOUT_TIME "
								+ "FROM SYS_SESSION "
								+ "WHERE SESSION_ID = :SESSION_ID AND "
								+ "NOT EXISTS (SELECT 1 FROM SYS_SESSION_H WHERE SYS_SESSION.SESSION_ID = SYS_SESSION_H.SESSION_ID)");

				// A session whose SVR_SSN_ID is still among the service's live sessions is kept
				// whatever its age. Insert runs before delete because the insert selects from the
				// SYS_SESSION row the delete removes.
				for (int i = 0; i < r1.recordCount(); ++i) {
					BigDecimal session_id = r1.getRecord(i).getField("SESSION_ID").getNumber();
					String session_name = r1.getRecord(i).getField("SVR_SSN_ID").getString();

					if (service.getSessions().get(session_name) == null) {
						s2.setBigDecimal("SESSION_ID", session_id);
						s2.executeUpdate();
						s3.setBigDecimal("SESSION_ID", session_id);
						s3.executeUpdate();
					}
				}

				return true;
			} finally {
				// Closing in finally releases all three statements even when a query throws before
				// the loop ends.
				s1.close();
				s2.close();
				s3.close();
			}
		} catch (Exception e) {
			message.value = e.getMessage();

			return false;
		}
	}

	/**
	 * 获取当前服务器时间。
	 * 
	 * @param service
	 * @return
	 * @throws Exception
	 */
	public Date now(Service service) throws Exception {
		// With a service, the connection comes from that service's default data source, otherwise
		// from the current transaction, so the time is always read from the database rather than
		// the local clock.
		Connection con = service == null ? TxUnit.getConnection()
				: TxUnit.getConnection(service.getParameters().getProperty("default_data_source"));
		NamedStatement s = new NamedStatement(con);

		try {
			for (;;) {
				// The query needs one SYS_VALUE row keyed 'ANY'; when none exists the loop inserts
				// it and queries again, so the first call on an empty table both seeds it and
				// returns the time.
				s.prepare("SELECT $NOW$() AS VAL FROM SYS_VALUE WHERE KEY_VAL = 'ANY'");

				ResultSet rs = s.executeQuery();

				if (rs.next()) {
					Calendar c = Calendar.getInstance();

					c.setTime(rs.getTimestamp("VAL"));
					// Milliseconds are cleared, so every returned time is a whole second.
					c.clear(Calendar.MILLISECOND);

					Date d = c.getTime();

					rs.close();

					return d;
				} else {
					rs.close();
					s.prepare("INSERT INTO SYS_VALUE (KEY_VAL) VALUES ('ANY')");
					s.executeUpdate();
				}
			}
		} finally {
			s.close();
		}
	}

	/**
	 * 验证激活。
	 * 
	 * @param id
	 * @throws Exception
	 */
	private void verifyActivation(String id) throws Exception {
		// Looks up the activation code for the license id, using an empty code when the file or
		// entry is missing. It decrypts that code with the id as key and requires the result to
		// equal the decrypted ClientInformation machine string. A mismatch throws and aborts
		// signIn.
		String ckc = null;

		if (ckcProperties != null) {
			ckc = ckcProperties.getProperty(id);
		}

		ckc = ckc == null ? "" : ckc;

		if (!Encrypter.decrypt(id, ckc).equals(
				Encrypter.decrypt(ClientInformation.getMachineString()))) {
			throw new Exception(
					messages.getString("MSG_SERVER_HAS_NOT_BEEN_GRANTED_TO_ACTIVATE_MACHINE_AUTOMATICALLY"));
		}
	}

	/**
	 * 判断机器是否允许登录。
	 * 
	 * @param license_id
	 *            授权号
	 * @param machine_license_validation
	 *            机器授权验证
	 * @param dog_types
	 *            U盾类型
	 * @param mobile_types
	 *            手机类型
	 * @param machine_string
	 *            机器字符串
	 * @return
	 */
	private boolean isMachineAllowed(String license_id,
			boolean machine_license_validation, String dog_types,
			String mobile_types, String machine_string) {
		// Decrypting and upper-casing first makes every list comparison below case-insensitive on
		// the machine side; license_id is not upper-cased, so it only matches when already in
		// upper case.
		machine_string = Encrypter.decrypt(machine_string).toUpperCase();

		int i;
		String s = null;

		// s keeps the first platform name found anywhere in the string; null means none, and that
		// alone decides whether dog_types or mobile_types applies below.
		for (i = 0; i < platformTypes.length; ++i) {
			if (machine_string.indexOf(platformTypes[i]) >= 0) {
				s = platformTypes[i];

				break;
			}
		}

		// Without a license id the machine fails only if license validation is required. With one,
		// a string without '@' passes this check.
		if (license_id == null || license_id.length() <= 0) {
			if (machine_license_validation) {
				return false;
			}
		} else {
			// The text after '@' is a colon-separated license list. Example: "X@L1:L2" with
			// license "L2" gives "L1:L2:", which contains "L2:", so it passes; license "L" looks
			// for "L:" and fails.
			i = machine_string.indexOf('@');

			if (i >= 0
					&& (machine_string.substring(i + 1) + ":")
							.indexOf(license_id + ":") < 0) {
				return false;
			}
		}

		// For non-platform strings the prefix before the first ':' must appear in dog_types. With
		// "A:B", the string "B:123" passes because "A:B:" contains "B:". An empty prefix (':' at
		// position 0) is always rejected.
		if (dog_types != null && dog_types.length() > 0 && s == null) {
			dog_types = dog_types.toUpperCase();
			i = machine_string.indexOf(':');

			if (i == 0
					|| (dog_types + ":")
							.indexOf(machine_string.substring(0, i) + ":") < 0) {
				return false;
			}
		}

		// For platform strings the platform name must be in mobile_types, e.g. "android:ios"
		// becomes "ANDROID:IOS:" and accepts "IOS".
		if (mobile_types != null && mobile_types.length() > 0 && s != null) {
			mobile_types = mobile_types.toUpperCase();

			if ((mobile_types + ":").indexOf(s + ":") < 0) {
				return false;
			}
		}

		// A list that is empty or absent disables its check, so a string failing none of the
		// enabled checks is allowed.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.econnect.waiter.KernelPlugInWaiter#signIn(java.util.
	 * HashMap, java.util.HashMap,
	 * com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean signIn(HashMap<String, Object> input_param,
			HashMap<String, Object> output_param, VariantHolder<String> message) {
		// Runs as one transaction. It checks impersonation, resolves identity from a token or
		// credentials, loads domain and user, and validates password, machine and sessions. It
		// then publishes the identity, logs usage and checks license expiry; any exception rolls
		// back and returns false.
		try {
			ServerSession session = (ServerSession) WaiterFactory.getSession();
			Properties license = ((Service) session.getOwner()).getLicense();
			// For service links every machine-related license flag and dog_types are forced off,
			// and only service links may present a session token.
			boolean is_service_link = session.isServiceLink();
			String remote_address = (String) session.getChannel().getProperty("remoteAddress");
			String license_id = license.getProperty("id");
			String dog_types = !is_service_link ? license.getProperty("dog_types") : null;
			boolean machine_validation = !is_service_link
					&& BoolStr.getBoolean(license
							.getProperty("machine_validation"));
			boolean machine_single_ip_validation = !is_service_link
					&& BoolStr.getBoolean(license
							.getProperty("machine_single_ip_validation"));
			boolean machine_license_validation = !is_service_link
					&& BoolStr.getBoolean(license
							.getProperty("machine_license_validation"));
			String product_name = license.getProperty("product_name");
			String product_manufactor = license
					.getProperty("product_manufacturer");
			String product_website = license.getProperty("product_website");
			String product_comment = license.getProperty("product_comment");
			String edition = license.getProperty("edition");

			// An empty or missing edition falls back to defaultEdition.
			if (edition == null || edition.length() == 0) {
				edition = defaultEdition;
			}

			String enabled_attributes = license
					.getProperty("enabled_attributes");
			String mobile_types = license.getProperty("mobile_types");
			String administrator = license.getProperty(adminUserKey);
			SysMachineHome h = (SysMachineHome) WaiterFactory
					.getWaiter(SysMachineHome.class);
			HashMap<String, String> m = ((SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class))
					.getKeysMap(new String[] {
							"CLIENT_ID_VALIDATION",
							"CLIENT_SINGLE_IP_VALIDATION",
							"CLIENT_AUTO_PRIMARY_REGISTRATION",
							"CLIENT_AUTO_ACTIVATION",
							"CLIENT_IP_VALIDATION",
							"USER_IP_VALIDATION",
							"CLIENT_SINGLE_SESSION_VALIDATION",
							"USER_SINGLE_SESSION_VALIDATION",
							"SIGN_IN_WILD_CARD_CKC_KEY",
							"PRODUCT_VERSION",
							"MENU_ID",
							"LICENSE_EXPIRATION_REMINDING_DAYS_IN_ADVANCE" });
			// ID and single-IP validation are on when either the license or the system parameters
			// enable them; the remaining flags come only from parameters and are always off for
			// service links.
			boolean check_mach_id = machine_validation
					|| BoolStr.getBoolean(m.get("CLIENT_ID_VALIDATION"));
			boolean check_mach_ip = machine_single_ip_validation
					|| BoolStr.getBoolean(m.get("CLIENT_SINGLE_IP_VALIDATION"));
			boolean reg_mach_ctrl = !is_service_link
					&& BoolStr.getBoolean(m
							.get("CLIENT_AUTO_PRIMARY_REGISTRATION"));
			boolean allow_auto_active = !is_service_link
					&& BoolStr.getBoolean(m.get("CLIENT_AUTO_ACTIVATION"));
			boolean check_mach_ip_addr = !is_service_link
					&& BoolStr.getBoolean(m.get("CLIENT_IP_VALIDATION"));
			boolean check_user_ip_addr = !is_service_link
					&& BoolStr.getBoolean(m.get("USER_IP_VALIDATION"));
			boolean check_mach_ssn = !is_service_link
					&& BoolStr.getBoolean(m
							.get("CLIENT_SINGLE_SESSION_VALIDATION"));
			boolean check_user_ssn = !is_service_link
					&& BoolStr.getBoolean(m
							.get("USER_SINGLE_SESSION_VALIDATION"));
			String session_token = (String) input_param.get("sessionToken");
			boolean impersonate = BoolStr.getBoolean((String) input_param.get(impersonateKey));
			String user_id = (String) input_param.get("user");
			// Administrator mode needs an impersonation request, an administrator named in the
			// license, and an exact, case-sensitive match with the supplied user.
			boolean administrate = impersonate && administrator != null
					&& user_id != null && user_id.equals(administrator);
			Object selected_domain = input_param.get("domain");
			String user_password = (String) input_param.get("password");
			String machine_id = (String) input_param.get("machineId");
			String machine_string = (String) input_param.get("machineString");
			String terminal = (String) input_param.get("terminal");
			String auth_code = (String) input_param.get("authCode");

			// Impersonation is rejected unless the license enables it and the session family
			// equals impersonateKey ignoring case.
			if (impersonate
					&& (!BoolStr.getBoolean(license.getProperty(impersonateKey)) || !impersonateKey
							.equalsIgnoreCase(session.getFamily()))) {
				throw new Exception(
						Encrypter
								.decrypt("1236AE1026BAF0404861C3DC07F0F24E172E6B41DCBB13EA7C4A93B25D57C3112A24399CC9F7F4A2"));
			}

			// One statement is reused for every query below; each prepare replaces the previous
			// SQL, and it is closed only on the success path.
			NamedStatement s = new NamedStatement(TxUnit.getConnection());
			Date now = ((SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class)).now();

			// Tokens from ordinary clients are discarded, so those sessions always go through the
			// credential path.
			if (!is_service_link) {
				session_token = null;
			}

			if (session_token != null) {
				// Token layout: the first and last 8 characters decrypt to a time key, and the
				// middle decrypts under that key to the session id, so a valid token is longer
				// than 16 characters.
				boolean succeeded = session_token.length() > 16;

				if (succeeded) {
					String key = Encrypter.decrypt(session_token.substring(0, 8)
							+ session_token.substring(session_token.length() - 8));
					BigDecimal session_id = new BigDecimal(
							Encrypter.decrypt(key, session_token.substring(8, session_token.length() - 8)));
					String k = key.trim();

					// A leading letter marks a negative value and its digit. 'A' gives "-0" and
					// 'C' gives "-2", so "C1234567" becomes "-21234567".
					if (!Character.isDigit(k.charAt(0))) {
						k = "-" + (char) ('0' + (k.charAt(0) - 'A')) + k.substring(1);
					}

					// Both values are seconds modulo 100,000,000, and the token is accepted only 0
					// to 8 seconds after issue. Across a wrap, t1 = 99,999,998 and t2 = 3 becomes
					// 100,000,003, a 5-second age, so it still passes.
					long t1 = Long.parseLong(k);
					long o = 100000000L;
					long t2 = now.getTime() / 1000 % o;

					if (t2 < t1) {
						t2 += o;
					}

					if (!(t1 <= t2 && (t2 - t1) <= 8)) {
						succeeded = false;
					}

					if (succeeded) {
						// The token's session row overrides any user, domain and machine sent in
						// the input.
						s.prepare("SELECT A.MACH_ID, B.PRSNL_NUM AS USER_NUM, C.DOMAIN_ID "
								+ "FROM (SYS_SESSION A INNER JOIN SYS_PRSNL_OWNER B ON "
								+ "(A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) "
								+ "INNER JOIN SYS_DOMAIN C ON (A.OWNER_ID = C.UNIT_ID) WHERE A.SESSION_ID = :SESSION_ID");
						s.setBigDecimal("SESSION_ID", session_id);

						ResultSet rs = s.executeQuery();

						if (rs.next()) {
							user_id = rs.getString("USER_NUM");
							selected_domain = rs.getString("DOMAIN_ID");
							machine_id = rs.getString("MACH_ID");
						} else {
							succeeded = false;
						}

						rs.close();
					}
				}

				// Short, expired or unknown-session tokens all report the same message; decryption
				// or number-parse errors instead reach the outer catch with their own text.
				if (!succeeded) {
					throw new Exception(
							messages.getString("MSG_INVALID_SESSION_TOKEN"));
				}
			}

			// Credential path for everyone except administrators and token holders.
			if (session_token == null && !administrate) {
				// Machine strings are checked only when both id and string are supplied; otherwise
				// the missing-machine branch later decides.
				if (machine_id != null && machine_string != null) {
					boolean succeeded = false;

					// Several candidates may be sent separated by ';'. The first allowed one is
					// used, and its id is taken from the same position only when both lists have
					// equal length. For example, "a;b" with "m1;m2" where only b passes gives
					// string b and id m2.
					if (machine_string.indexOf(';') >= 0) {
						int i = -1;
						String[] ss = machine_string.split(";");

						for (int j = 0; j < ss.length; ++j) {
							if (isMachineAllowed(license_id,
									machine_license_validation, dog_types,
									mobile_types, ss[j])) {
								i = j;

								break;
							}
						}

						if (i >= 0) {
							machine_string = ss[i];

							String[] ids = machine_id.split(";");

							if (ids.length == ss.length) {
								machine_id = ids[i];
							}

							succeeded = true;
						}
					} else if (isMachineAllowed(license_id,
							machine_license_validation, dog_types, mobile_types,
							machine_string)) {
						succeeded = true;
					}

					if (!succeeded) {
						throw new Exception(MessageFormat.format(
								messages.getString("MSG_INVALID_MACHINE_STRING"),
								machine_id));
					}
				}

				// A user written as "u01@DM1" is split into domain "DM1" and user "u01"; a null
				// user throws inside the try and is ignored.
				if (selected_domain == null) {
					try {
						int i;
						String s0;

						s0 = user_id;
						i = s0.indexOf('@');

						if (i >= 0) {
							selected_domain = s0.substring(i + 1);
							user_id = s0.substring(0, i);
						}
					} catch (Exception e) {
					}
				}

				// Without a domain, all active domains are searched by personnel code in domain-id
				// order, skipping users with status 'D'. The loop stops at the first active user,
				// otherwise keeps the last row, so selected_domain becomes a unit id and user_id
				// becomes the personnel number.
				if (selected_domain == null) {
					s.prepare("SELECT C.UNIT_ID, B.PRSNL_NUM, D.USER_STATUS "
							+ "FROM ((SYS_PRSNL A INNER JOIN SYS_PRSNL_OWNER B ON (A.PRSNL_ID = B.PRSNL_ID)) "
							+ "INNER JOIN SYS_DOMAIN C ON (B.OWNER_ID = C.UNIT_ID)) "
							+ "INNER JOIN SYS_USER D ON (B.PRSNL_ID = D.USER_ID AND B.OWNER_ID = D.OWNER_ID)"
							+ "WHERE A.PRSNL_CODE = :PRSNL_CODE AND C.DOMAIN_STATUS = :DOMAIN_STATUS AND "
							+ "D.USER_STATUS <> :USER_STATUS ORDER BY C.DOMAIN_ID");
					s.setString("PRSNL_CODE", user_id);
					s.setString("DOMAIN_STATUS", "A");
					s.setString("USER_STATUS", "D");

					ResultSet rs = s.executeQuery();
					String s0 = null;

					while (rs.next()) {
						selected_domain = rs.getBigDecimal("UNIT_ID");
						user_id = rs.getString("PRSNL_NUM");

						if (rs.getString("USER_STATUS").equals("A")) {
							break;
						}
					}

					rs.close();

					if (selected_domain == null) {
						throw new Exception(MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
								DataModel.getDefault().getCaption("SYS_USER"), user_id));
					}
				}
			}

			// The type of selected_domain picks the key: a String from input, token or '@' matches
			// DOMAIN_ID, while the BigDecimal from the search matches UNIT_ID.
			s.prepare("SELECT A.*, B.UNIT_CODE, B.UNIT_NAME FROM SYS_DOMAIN A "
					+ "INNER JOIN SYS_UNIT B ON (A.UNIT_ID = B.UNIT_ID) WHERE "
					+ (selected_domain instanceof String ? "A.DOMAIN_ID = :DOMAIN_ID"
							: "A.UNIT_ID = :UNIT_ID"));

			if (selected_domain instanceof String) {
				s.setString("DOMAIN_ID", (String) selected_domain);
			} else {
				s.setBigDecimal("UNIT_ID", (BigDecimal) selected_domain);
			}

			RecordSet r = new RecordSet();

			RecordSetHelper.loadFromResultSet(s.executeQuery(), r);

			if (r.recordCount() == 0) {
				throw new Exception(MessageFormat.format(DataModel.getDefault()
						.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
						.getDefault().getCaption("SYS_DOMAIN"), selected_domain));
			}

			String domain_id = r.getRecord(0).getField("DOMAIN_ID").getString();
			BigDecimal owner_id = r.getRecord(0).getField("UNIT_ID").getNumber();
			String owner_code = r.getRecord(0).getField("UNIT_CODE").getString();
			String owner_name = r.getRecord(0).getField("UNIT_NAME").getString();

			// An inactive domain blocks sign-in even when the user and password are valid.
			if (!r.getRecord(0).getField("DOMAIN_STATUS").getString().equals("A")) {
				throw new Exception(MessageFormat.format(
						messages.getString("MSG_DOMAIN_MUST_BE_ACTIVE"), domain_id));
			}

			// Administrators have no user row; their identity is built from the supplied name and
			// Global.GLOBAL_ID below.
			if (!administrate) {
				s.prepare("SELECT A.*, B.PRSNL_NUM AS USER_NUM, C.PRSNL_CODE AS USER_CODE, "
						+ "C.FULL_NAME AS USER_NAME FROM (SYS_USER A INNER JOIN SYS_PRSNL_OWNER B "
						+ "ON (A.USER_ID = B.PRSNL_ID AND A.OWNER_ID = B.OWNER_ID)) INNER JOIN "
						+ "SYS_PRSNL C ON (A.USER_ID = C.PRSNL_ID) WHERE A.OWNER_ID = :OWNER_ID AND B.PRSNL_NUM = :USER_NUM");
				s.setBigDecimal("OWNER_ID", owner_id);
				s.setString("USER_NUM", user_id);
				RecordSetHelper.loadFromResultSet(s.executeQuery(), r);

				if (r.recordCount() == 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault()
							.getSentence("MSG_UNKNOWN_OBJECT"), DataModel
							.getDefault().getCaption("SYS_USER"), user_id));
				}
			}

			java.math.BigDecimal user_acct_id = administrate ? Global.GLOBAL_ID : r.getRecord(0).getField("USER_ID").getNumber();
			String user_code = administrate ? user_id : r.getRecord(0).getField("USER_CODE").getString();
			String user_num = administrate ? user_id : r.getRecord(0).getField("USER_NUM").getString();
			String user_name = administrate ? user_id : r.getRecord(0).getField("USER_NAME").getString();
			String menu_id = administrate ? null : r.getRecord(0).getField("MENU_ID").getString();
			String user_ip_addr = administrate ? null : r.getRecord(0).getField("IP_ADDR").getString();
			boolean mach_ctrl = administrate ? false : BoolStr.getBoolean(r.getRecord(0).getField("MACH_CTRL").getString());
			String user_status = administrate ? "A" : r.getRecord(0).getField("USER_STATUS").getString();

			if (!user_status.equals("A")) {
				throw new Exception(MessageFormat.format(
						messages.getString("MSG_USER_MUST_BE_ACTIVE"), user_num));
			}

			String l_machine_id = "";
			String mach_str = "";
			String mach_ckc = "";
			String mach_ip_addr = "";
			// 未提供机器信息时不记录机器使用
			boolean no_machine = false;
			boolean auto_reg = false;

			// The environment is registered only for the duration of the password check and
			// deregistered in finally, even when validation throws.
			if (session_token == null && !administrate) {
				SysUserHome ah = (SysUserHome) WaiterFactory.getWaiter(SysUserHome.class);
				String environment = Encrypter.decrypt("671AE41A1871C5C2D69C75510D509A5EFA02AD64B00FE0BD85CDFD24A40485EE");

				WaiterFactory.registerEnv(environment, true);

				try {
					if (!ah.validatePassword(new Object[] { user_acct_id, owner_id }, user_password, message)) {
						throw new Exception(message.value);
					}
				} finally {
					WaiterFactory.deregisterEnv(environment);
				}

				// The user's IP_ADDR pattern is matched against the remote address by segment, so
				// an empty pattern accepts any address.
				if (check_user_ip_addr) {
					if (!matchesWildcard(remote_address, user_ip_addr)) {
						throw new Exception(
								MessageFormat
										.format(messages.getString("MSG_UNMATCHED_USER_IP"),
												user_num));
					}
				}

				boolean bypass = false;

				// An auth code is optional, but when given it must validate against the parameter
				// key, "user_num@domain_id" and the database time, or sign-in fails.
				if (auth_code != null
						&& auth_code.length() > 0
						&& !CkcUnit.validateDynamic(Encrypter
								.decrypt(m.get("SIGN_IN_WILD_CARD_CKC_KEY")),
								user_num + '@' + domain_id, auth_code, now)) {
					throw new Exception(
							messages.getString("MSG_INVALID_SIGN_IN_WILD_CARD_AUTH_CODE"));
				}

				if (machine_id != null && machine_id.length() != 0) {
					// mach_ckc_2 is the activation code expected for this license and machine
					// string; stored codes are compared against it below.
					String mach_ckc_2 = machine_string != null ? Encrypter
							.generateCkc(license_id, machine_string) : null;

					s.prepare("SELECT * FROM SYS_MACHINE WHERE MACH_ID = :MACH_ID");
					s.setString("MACH_ID", machine_id);
					RecordSetHelper.loadFromResultSet(s.executeQuery(), r);

					// The machine is not registered yet.
					if (r.recordCount() == 0) {
						if (machineProperties != null) {
							l_machine_id = machineProperties.getProperty("id");
							mach_str = machineProperties.getProperty("str");
							mach_ckc = machineProperties.getProperty("ckc");
							mach_str = mach_str == null ? "" : mach_str;
							mach_ckc = mach_ckc == null ? "" : mach_ckc;
						}

						// l_machine_id starts as "" and machine_id is non-empty here, so without a
						// machine file this never matches. On a match, registration is deferred
						// until after the session is logged.
						if (l_machine_id != null
								&& l_machine_id.equals(machine_id)) {
							auto_reg = true;
						} else {
							// A new machine can be registered only when a machine string was sent
							// and either auto primary registration is on or ID validation is off.
							if ((!reg_mach_ctrl && check_mach_id) || machine_string == null) {
								throw new Exception(
										MessageFormat.format(
												DataModel.getDefault().getSentence("MSG_UNKNOWN_OBJECT"),
												DataModel.getDefault().getCaption("SYS_MACHINE"),
												machine_id));
							}

							mach_str = machine_string;

							// An activation code is stored only when ID validation and
							// auto-activation are both on, and only after verifyActivation
							// succeeds.
							if (!check_mach_id || !allow_auto_active) {
								mach_ckc = "";
							} else {
								verifyActivation(license_id);

								mach_ckc = mach_ckc_2;
							}

							RecordFormat f = new RecordFormat("@");

							f.appendField(new RecordFieldFormat(
									"SYS_MACHINE.MACH_NAME"));
							f.appendField(new RecordFieldFormat(
									"SYS_MACHINE.MACH_STR"));
							f.appendField(new RecordFieldFormat(
									"SYS_MACHINE.MACH_CKC"));
							f.appendField(new RecordFieldFormat(
									"SYS_MACHINE.MACH_STATUS"));

							Record record = new Record(f);

							record.getField("MACH_NAME").setString(machine_id);
							record.getField("MACH_STR").setString(mach_str);
							record.getField("MACH_CKC").setString(mach_ckc);
							// The new machine is active when ID validation is off or
							// auto-activation is on. Otherwise it is registered inactive and the
							// sign-in is refused just after.
							record.getField("MACH_STATUS")
									.setString(
											!check_mach_id
													|| allow_auto_active ? "A"
													: "I");
							r.post();
							h.register(machine_id, record);

							if (check_mach_id && !allow_auto_active) {
								throw new Exception(
										MessageFormat
												.format(messages.getString("MSG_MACHINE_MUST_BE_ACTIVE"),
														machine_id));
							}
						}
					} else {
						// A registered but inactive machine may be activated here only when ID
						// validation and auto-activation are on and no code was stored; any other
						// inactive machine is refused.
						mach_str = r.getRecord(0).getField("MACH_STR").getString();
						mach_ckc = r.getRecord(0).getField("MACH_CKC").getString();
						mach_ip_addr = r.getRecord(0).getField("IP_ADDR").getString();

						if (!r.getRecord(0).getField("MACH_STATUS").getString().equals("A")) {
							if (!check_mach_id || !allow_auto_active
									|| mach_ckc.length() != 0) {
								throw new Exception(
										MessageFormat
												.format(messages.getString("MSG_MACHINE_MUST_BE_ACTIVE"),
														machine_id));
							} else {
								verifyActivation(license_id);

								mach_ckc = mach_ckc_2;
								s.prepare("UPDATE SYS_MACHINE SET MACH_CKC = :MACH_CKC, MACH_STATUS = :MACH_STATUS WHERE MACH_ID = :MACH_ID");
								s.setString("MACH_CKC", mach_ckc);
								s.setString("MACH_STATUS", "A");
								s.setString("MACH_ID", machine_id);
								s.executeUpdate();
							}
						}
					}

					// With ID validation, the stored string must be non-empty and equal the
					// supplied one, and the stored code must equal the code expected for it.
					if (check_mach_id) {
						if (mach_str.length() == 0
								|| !mach_str.equals(machine_string)) {
							throw new Exception(
									MessageFormat
											.format(messages.getString("MSG_UNMATCHED_MACHINE_STRING"),
													machine_id));
						} else if (!mach_ckc.equals(mach_ckc_2)) {
							throw new Exception(MessageFormat.format(
									messages.getString("MSG_ILLEGAL_MACHINE"),
									machine_id));
						}
					}

					if (!bypass && check_mach_ip_addr) {
						// Machine IP_ADDR is matched as a segment pattern, like the user IP check
						// above.
						if (!matchesWildcard(remote_address, mach_ip_addr)) {
							throw new Exception(
									MessageFormat
											.format(messages.getString("MSG_UNMATCHED_MACHINE_IP"),
													machine_id));
						}
					}

					// With machine control on for the user, the pair user, owner and machine must
					// be listed in SYS_USER_MACH.
					if (!bypass && mach_ctrl) {
						s.prepare("SELECT 1 FROM SYS_USER_MACH "
								+ "WHERE USER_ID = :USER_ID AND OWNER_ID = :OWNER_ID AND MACH_ID = :MACH_ID");

						s.setBigDecimal("USER_ID", user_acct_id);
						s.setBigDecimal("OWNER_ID", owner_id);
						s.setString("MACH_ID", machine_id);

						ResultSet rs = s.executeQuery();

						if (!rs.next()) {
							throw new Exception(MessageFormat.format(
									messages.getString("MSG_UNMATCHED_USER_MACHINE"),
									user_id, machine_id));
						} else {
							rs.next();
						}
					}

					if (check_mach_ssn || check_mach_ip || check_user_ssn) {
						// "1 = 2" lets each enabled condition be appended with " OR "; with
						// machine and user checks on the text ends "WHERE 1 = 2 OR MACH_ID =
						// :MACH_ID OR USER_ID = :USER_ID". Parameters are bound under the same
						// conditions so names and SQL stay in step.
						StringBuffer b = new StringBuffer(
								"{TOP=1}SELECT * FROM SYS_SESSION WHERE 1 = 2 ");

						if (check_mach_ssn) {
							b.append(" OR " + "MACH_ID = :MACH_ID");
						}

						if (check_mach_ip) {
							b.append(" OR " + "MACH_IP_ADDR = :MACH_IP_ADDR");
						}

						if (check_user_ssn) {
							b.append(" OR " + "USER_ID = :USER_ID");
						}

						s.prepare(b.toString());

						if (check_mach_ssn) {
							s.setString("MACH_ID", machine_id);
						}

						if (check_mach_ip) {
							s.setString("MACH_IP_ADDR", remote_address);
						}

						if (check_user_ssn) {
							s.setBigDecimal("USER_ID", user_acct_id);
						}

						RecordSetHelper.loadFromResultSet(s.executeQuery(), r);

						// Only the first row is examined, and the reported reason is chosen in
						// order machine, IP, user.
						if (r.recordCount() > 0) {
							if (check_mach_ssn
									&& r.getRecord(0).getField("MACH_ID").getString().equals(machine_id)) {
								throw new Exception(MessageFormat.format(messages.getString("MSG_DUPLICATED_SESSION_OF_SAME_MACHINE_IS_NOT_ALLOWED"), machine_id));
							} else if (check_mach_ip && r.getRecord(0).getField("MACH_IP_ADDR").getString().equals(remote_address)) {
								throw new Exception(MessageFormat.format(messages.getString("MSG_DUPLICATED_IP_OF_SAME_MACHINE_IS_NOT_ALLOWED"), machine_id));
							} else if (check_user_ssn && r.getRecord(0).getField("USER_ID").getNumber().compareTo(user_acct_id) == 0) {
								throw new Exception(MessageFormat.format(messages.getString("MSG_DUPLICATED_SESSION_OF_SAME_USER_IS_NOT_ALLOWED"), user_num));
							}
						}
					}
				} else {
					// Without a machine id only service links or users holding
					// SYS_SERVICE_ADMINISTRATOR may sign in; no_machine then skips recording
					// machine use.
					if (!is_service_link && !((SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class)).validate(new Object[] {
									user_acct_id, owner_id },
									"SYS_SERVICE_ADMINISTRATOR", Global.GLOBAL_ID, message)) {
						throw new Exception(
								messages.getString("MSC_MACHINE_INFO_REQUIRED_WHEN_SIGN_IN"));
					}

					no_machine = true;
				}
			}

			// Publishes the resolved identity, from whichever path set it, on the session context;
			// the same values are copied into output_param below.
			Context ctx = session.getContext();

			ctx.registerTopic("USER_ID", user_acct_id, 1);
			ctx.registerTopic("USER_CODE", user_code, 1);
			ctx.registerTopic("USER_NUMBER", user_num, 1);
			ctx.registerTopic("USER_NAME", user_name, 1);
			ctx.registerTopic("USER_PASSWORD", user_password, 1);
			ctx.registerTopic("DOMAIN_ID", domain_id, 1);
			ctx.registerTopic("OWNER_ID", owner_id, 1);
			ctx.registerTopic("OWNER_CODE", owner_code, 1);
			ctx.registerTopic("OWNER_NAME", owner_name, 1);
			ctx.registerTopic("MACHINE_ID", machine_id, 1);
			ctx.registerTopic("MACHINE_STRING", machine_string, 1);
			ctx.registerTopic("TERMINAL", terminal, 1);

			String product_version = m.get("PRODUCT_VERSION");

			// A user without a menu falls back to the MENU_ID parameter.
			if (menu_id == null || menu_id.length() == 0) {
				menu_id = m.get("MENU_ID");
			}

			output_param.put("LICENSE_ID", license_id);
			output_param.put("COMPANY", license.getProperty("company"));
			output_param.put("USER_ID", user_acct_id);
			output_param.put("USER_CODE", user_code);
			output_param.put("USER_NUMBER", user_num);
			output_param.put("USER_NAME", user_name);
			output_param.put("USER_PASSWORD", user_password);
			output_param.put("DOMAIN_ID", domain_id);
			output_param.put("OWNER_ID", owner_id);
			output_param.put("OWNER_CODE", owner_code);
			output_param.put("OWNER_NAME", owner_name);
			output_param.put("MENU_ID", menu_id);
			output_param.put("MACHINE_ID", machine_id);
			output_param.put("MACHINE_STRING", machine_string);
			output_param.put("PRODUCT_NAME", product_name);
			output_param.put("PRODUCT_MANUFACTOR", product_manufactor);
			output_param.put("PRODUCT_WEBSITE", product_website);
			output_param.put("PRODUCT_COMMENT", product_comment);
			output_param.put("PRODUCT_VERSION", product_version);
			output_param.put("EDITION", edition);
			output_param.put("ENABLED_ATTRIBUTES", enabled_attributes);

			// Session logging is done only for ordinary, non-administrator sessions;
			// GLOBAL_SESSION_ID is read after log() runs.
			if (!is_service_link && !administrate) {
				SysSessionHome ssh = (SysSessionHome) WaiterFactory.getWaiter(SysSessionHome.class);

				ssh.log();
				output_param.put("GLOBAL_SESSION_ID", ctx
						.getTopic("GLOBAL_SESSION_ID"));
			}

			// The deferred local-machine registration uses the values read from the machine file
			// and is always active; machine use is recorded unless no machine was supplied.
			if (session_token == null && !administrate) {
				if (auto_reg) {
					RecordFormat f = new RecordFormat("@");

					f.appendField(new RecordFieldFormat("SYS_MACHINE.MACH_NAME"));
					f.appendField(new RecordFieldFormat("SYS_MACHINE.MACH_STR"));
					f.appendField(new RecordFieldFormat("SYS_MACHINE.MACH_CKC"));
					f.appendField(new RecordFieldFormat("SYS_MACHINE.MACH_STATUS"));

					Record record = new Record(f);

					record.getField("MACH_NAME").setString(l_machine_id);
					record.getField("MACH_STR").setString(mach_str);
					record.getField("MACH_CKC").setString(mach_ckc);
					record.getField("MACH_STATUS").setString("A");
					r.post();
					h.register(l_machine_id, record);
				}

				if (!no_machine) {
					h.use(machine_id);
				}
			}

			// The expiry date is read as yyyyMMdd under an encrypted key. A missing or unparsable
			// value disables both the expiry check and the reminder.
			if (!is_service_link) {
				java.util.Date exp_date = null;

				try {
					exp_date = new SimpleDateFormat("yyyyMMdd").parse(license.getProperty(Encrypter
									.decrypt("4E5149BD0441D44AF8F83A528ED1CA1F")));
				} catch (Exception e) {
				}

				if (exp_date != null) {
					// Sign-in fails from the expiry day onward, because the database time is
					// compared with the date at midnight.
					if (now.compareTo(exp_date) >= 0) {
						throw new Exception(
								Encrypter
										.decrypt("C048207490CC824CE8758029D0489D34"));
					}

					int days = 0;

					try {
						days = Integer.parseInt(m.get("LICENSE_EXPIRATION_REMINDING_DAYS_IN_ADVANCE"));
					} catch (Exception e) {
					}

					// The reminder starts the given number of days before expiry; with expiry day
					// D and 10 days, every sign-in from D minus 10 onward sends it, and a missing
					// or non-numeric parameter leaves 0, which disables it.
					if (days > 0) {
						Calendar date2 = Calendar.getInstance();

						date2.setTime(exp_date);
						date2.add(Calendar.DAY_OF_YEAR, -days);

						Date date1 = date2.getTime();

						if (date1.compareTo(now) <= 0) {
							final String content1 = MessageFormat
									.format(Encrypter.decrypt("C048207490CC824CDB14398446B7107B27DD5284193C5ADBEDE02E763755EE60"),
											exp_date);

							((Session) WaiterFactory.getSession())
									.launchClerk(new Runnable() {

										// Runs through launchClerk and swallows every error, so a
										// failed reminder never affects the sign-in. It fills a
										// header record and a receiver record for the current user
										// from the message structure, then adds and sends them.
										public void run() {
											try {
												VariantHolder msgMessage = new VariantHolder();
												VariantHolder msgHolder = new VariantHolder();
												SysMessageHome h1 = 
													(SysMessageHome)WaiterFactory
														.getWaiter(
																SysMessageHome.class);

												msgMessage.value = new RecordSet[] {
													new TransientRecordSet(),
													new TransientRecordSet() };

												if (!h1.getStructure(msgMessage, msgHolder)) {
													throw new Exception(
															(String) msgHolder.value);
												}

												RecordSet r1 = ((RecordSet[]) msgMessage.value)[0];
												RecordSet r2 = ((RecordSet[]) msgMessage.value)[1];

												r1.insert(0);
												r1.getRecord(0).getField(
														"MSG_SRC").setString(
														"S");
												r1.getRecord(0).getField(
														"MSG_SCP").setString(
														"G");
												r1
														.getRecord(0)
														.getField(
																"CONTENT")
														.setString(content1);
												r1.post();
												r2.insert(0);
												r2.getRecord(0).getField(
														"RCVR_ID")
														.setNumber(
																user_acct_id);
												r2.post();

												DeltaRecordSet d1 = new DeltaRecordSet();

												RecordSetHelper
														.saveToDeltaRecordSet(
																r1, d1);

												DeltaRecordSet d2 = new DeltaRecordSet();

												RecordSetHelper
														.saveToDeltaRecordSet(
																r2, d2);

												VariantHolder msgResult = new VariantHolder();

												// send runs only when add succeeds, using the result
												// add returned.
												if (!(h1.add(
														null,
														new DeltaRecordSet[] {
																d1, d2 },
														msgResult, null,
														msgHolder) && h1
														.send(msgResult.value,
																null,
																msgHolder))) {
													throw new Exception(
															(String) msgHolder.value);
												}
											} catch (Exception e) {
											}
										}
									});
						}
					}
				}
			}

			// The input user is rewritten to the canonical code@domain form, e.g. code U01 in
			// domain DM1 becomes "U01@DM1".
			input_param.put("user", user_code + "@" + domain_id);
			s.close();

			return true;
		} catch (Exception e) {
			// Every failure above lands here: the message is formatted from the exception and the
			// current transaction is marked for rollback.
			ExceptionFormat.format(e, message);
			TxUnit.setRollback();

			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.jalratro.econnect.waiter.KernelPlugInWaiter#signOut(java.util.
	 * HashMap, com.jalratro.econnect.dataformat.VariantHolder)
	 */
	@Override
	public boolean signOut(HashMap<String, Object> input_param,
			VariantHolder<String> message) {
		try {
			// Mirrors signIn, which logs sessions only for connections that are not service links.
			if (!((ServerSession) WaiterFactory.getSession()).isServiceLink()) {
				SysSessionHome h = (SysSessionHome) WaiterFactory
						.getWaiter(SysSessionHome.class);

				h.remove();
			}

			return true;
		} catch (Exception e) {
			TxUnit.setRollback();
			message.value = e.getMessage();

			return false;
		}
	}

	public boolean addUser(HashMap<String, Object> user,
			VariantHolder<String> message) {
		message.value = "Not implemented yet.";

		return false;
	}

	public boolean removeUser(String user, VariantHolder<String> message) {
		message.value = "Not implemented yet.";

		return false;
	}

	public boolean listUser(VariantHolder<RecordSet> list,
			VariantHolder<String> message) {
		message.value = "Not implemented yet.";

		return false;
	}

	public int getUserCount() throws Exception {
		// Counts users with status "A" across all owners; 0 when the query yields no row.
		int i = 0;
		NamedStatement s = new NamedStatement(TxUnit.getConnection());

		s.prepare("SELECT COUNT(*) AS CNT FROM SYS_USER WHERE USER_STATUS = :USER_STATUS");
		s.setString("USER_STATUS", "A");

		ResultSet rs = s.executeQuery();

		if (rs.next()) {
			i = rs.getInt("CNT");
		}

		rs.close();
		s.close();

		return i;
	}

	public boolean isAdministrator(String user) throws Exception {
		SysUserPaHome h = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
		VariantHolder message = new VariantHolder();

		return h.validate(null, "SYS_SERVICE_ADMINISTRATOR", Global.GLOBAL_ID, message);
	}

	public int getMachineCount() throws Exception {
		// Counts machines with status "A"; 0 when the query yields no row.
		int i = 0;
		NamedStatement s = new NamedStatement(TxUnit.getConnection());

		s.prepare("SELECT COUNT(*) AS CNT FROM SYS_MACHINE WHERE MACH_STATUS = :MACH_STATUS");
		s.setString("MACH_STATUS", "A");

		ResultSet rs = s.executeQuery();

		if (rs.next()) {
			i = rs.getInt("CNT");
		}

		rs.close();
		s.close();

		return i;
	}
}
