/*
 * Sets up a central system and a sub-system on two in-process servers for exchange tests. server
 * starts the sub-system's server on the schema alone. create registers and generates the
 * sub-system on the central system, then builds it on the sub-system's server. build adds a first
 * exchange over both sessions. The order matters: the sub-system's server must exist before create
 * runs, and sign-in to the sub-system only works after create, since HQ/SA/admin exists there only
 * once SysCreator.build has run.
 */
package com.jalratro.workbench.exchange;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.exchange.client.SysDataExchangeHelper;
import com.jalratro.workbench.maintenance.intf.SysCreator;
import com.jalratro.workbench.maintenance.intf.SysSubSystem;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

/**
 * Test support (not a test): the server of a sub-system, a second {@link TestServer} whose
 * in-memory database has the schema but no seed rows (the empty database SysCreator.build fills),
 * and a sub-system built there through the program's waiters as the exchange screen builds one.
 */
final class SubSystems {

	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private SubSystems() {
	}

	/**
	 * The sub-system's server. Start it before the central system's TestServer: the session a
	 * TestServer opens becomes the default consumer's, and the screens call the central system.
	 */
	static TestServer server(String name) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("init_sql", "db/h2/schema.sql");
		return new TestServer(name, settings);
	}

	/**
	 * As {@link #create}, then runs the first exchange and returns a session signed in to the
	 * sub-system.
	 */
	static ClientSession build(TestServer central, TestServer sub, String id) throws Exception {
		create(central, sub, id);
		// Signs in as the user that create just built on the sub-system, so this must follow
		// create.
		ClientSession session = sub.signIn("SA", "admin");
		// The central session is the one the central TestServer opened when it signed in.
		SysDataExchangeHelper.exchange(central.session, session, null);
		return session;
	}

	/**
	 * Adds sub-system {@code id} of unit HQ on the central system, generates it and builds its
	 * system (HQ/SA/admin) on the sub-system's server.
	 */
	static void create(TestServer central, TestServer sub, String id) throws Exception {
		// Registers the sub-system with 30 data days and attaches it to unit 1, the same unit id
		// the build request below names as HQ.
		central.execute("INSERT INTO SYS_SUBSYS (SUBSYS_ID, SUBSYS_NAME, DATA_DAYS) VALUES (?, ?, 30)", id, "Shop " + id);
		central.execute("INSERT INTO SYS_OFFLINE_UNIT (SUBSYS_ID, UNIT_ID) VALUES (?, 1)", id);
		// Passed to both generate and build and shown as the assertion message whenever either
		// call returns false.
		VariantHolder<String> error = new VariantHolder<String>();
		// Runs before the row's DB_CRTD_TIME is read below, so the build gets the value as it
		// stands after generation.
		assertTrue(central.stub(SysSubSystem.class).generate(id, new HashMap<String, Object>(), error), error.value);
		HashMap<String, Object> system = new HashMap<String, Object>();
		system.put("systemId", id);
		system.put("databaseVersion", central.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'DATABASE_VERSION'"));
		// Read as a string and parsed by Timestamp.valueOf, which accepts only the JDBC escape
		// form yyyy-[m]m-[d]d hh:mm:ss[.f...].
		system.put("databaseCreatedTime", Timestamp.valueOf(central.queryString("SELECT DB_CRTD_TIME FROM SYS_SUBSYS WHERE SUBSYS_ID = ?", id)));
		system.put("unitId", BigDecimal.ONE);
		system.put("unitCode", "HQ");
		system.put("userId", BigDecimal.ONE);
		system.put("userCode", "SA");
		system.put("userPassword", "admin");
		system.put("menuId", "DEFAULT");
		system.put("machineId", ClientInformation.getMachineId());
		system.put("machineString", ClientInformation.getMachineString());
		// Goes through a proxy on the sub-system's own session, not the central one, so the system
		// is built in the sub-system's database.
		assertTrue(((SysCreator) new RMIProxy(sub.session).newStub(SysCreator.class)).build(system, error), error.value);
	}
}
