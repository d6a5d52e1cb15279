/*
 * Starts a sub-system's server, then a central server configured with two scheduled
 * SysDataExchangeTask entries aimed at it. It registers sub-system S1, queues one unit change for
 * it and polls the central exchange log until a task has run. The checks cover both ends: the log
 * row on the central system, the unit on the sub-system, the emptied queue, and the wrong-password
 * task's refusal in the central server's journal.
 */
package com.jalratro.workbench.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.TestServer;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The central server's scheduled SysDataExchangeTask exchanges with a sub-system's
 * server given by its settings (session.source.0 LOCAL, session.source.1 on 127.0.0.1 and the
 * sub-system server's port, its password encrypted); a task whose password is wrong logs the
 * refusal and exchanges nothing.
 */
public class SysDataExchangeTaskTest {

	@Test
	public void scheduledExchangeReachesTheSubSystem() throws Exception {
		// The sub-system's server opens first because its port goes into the central server's task
		// settings, and the central TestServer's session must be the one opened last;
		// try-with-resources closes them in reverse, central first.
		try (TestServer sub = SubSystems.server("subTask");
				TestServer central = new TestServer("centralTask", tasks(sub.service.getPort())).signIn()) {
			SubSystems.create(central, sub, "S1");
			// Unit 10 exists only on the central system until an exchange carries it over.
			central.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (10, 'U10', 'Counter 10', 'T', 1, 'T', 'A')");
			// Queues unit U10 for S1; this row is what the task sends, and the zero count below
			// shows it was removed once sent.
			central.execute("INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
					+ " VALUES ('S1', 0, 'SYS_UNIT', 'U10', 'U10', 'O', CURRENT_TIMESTAMP)");

			// Polls every 200 ms for at most 20 seconds while the tasks fire every second; on
			// timeout the loop just ends and the assertions below fail.
			long end = System.currentTimeMillis() + 20000;
			while (central.queryInt("SELECT COUNT(*) FROM SYS_DEX_LOG") == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			// The log row names sub-system S1 and the exchange type the task records.
			assertEquals("S1 D", central.queryString("SELECT SUBSYS_ID || ' ' || DEX_TYPE FROM SYS_DEX_LOG"));
			assertEquals("Counter 10", sub.queryString("SELECT UNIT_NAME FROM SYS_UNIT WHERE UNIT_CODE = 'U10'"));
			assertEquals(0, central.queryInt("SELECT COUNT(*) FROM SYS_DCT"));
			// The whole journal is the failure message, so a miss shows what was logged instead.
			assertTrue(central.server.getJournal().stream().anyMatch(line -> line.endsWith("The user password is invalid.")),
					String.valueOf(central.server.getJournal()));
		}
	}

	/** Two exchange tasks every second, to the sub-system's server: one signs in, one has a wrong password. */
	private static Properties tasks(int port) {
		// Both tasks share every setting except the password: source 0 is the central server
		// itself, and source 1 is the sub-system's server on the given port, signing in to domain
		// HQ as SA.
		Properties settings = new Properties();
		settings.setProperty("tasks", "exchange,refused");
		for (String task : new String[] { "exchange", "refused" }) {
			String prefix = "task." + task + ".";
			settings.setProperty(prefix + "class", "com.jalratro.workbench.exchange.task.SysDataExchangeTask");
			settings.setProperty(prefix + "schedule", "interval:1");
			settings.setProperty(prefix + "session.source.0", "LOCAL");
			settings.setProperty(prefix + "session.source.1", "REMOTE");
			settings.setProperty(prefix + "session.host.1", "127.0.0.1");
			settings.setProperty(prefix + "session.port.1", Integer.toString(port));
			settings.setProperty(prefix + "session.domain.1", "HQ");
			settings.setProperty(prefix + "session.user.1", "SA");
			// The settings hold passwords encrypted; only "admin" matches the user that
			// SubSystems.create built.
			settings.setProperty(prefix + "session.password.1", Encrypter.encrypt(task.equals("exchange") ? "admin" : "wrong"));
		}
		return settings;
	}
}
