/*
 * Checks session bookkeeping. Each sign-in adds a SYS_SESSION row that the online sessions screen
 * lists and can kill, and a sign-out moves the row to SYS_SESSION_H, where the history screen
 * shows it. A kill of a session held by a linked server is sent over the link. The service's
 * checkUp and its restart move stale or left-over rows into the history. Rows are seeded with
 * direct SQL and compared as newline-joined text: sort gives screen output a fixed order, and ids
 * lists the SESSION_IDs of one table that match a WHERE fragment.
 */
package com.jalratro.workbench.monitor;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Registry;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Server;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.monitor.client.SysSessionFrame;
import com.jalratro.workbench.monitor.client.SysSessionHistoryFrame;
import com.jalratro.workbench.monitor.intf.SysSession;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The sessions each sign-in registers, seen and killed in the
 * online sessions screen, the signed-out ones in the history screen, and the service's clean-up at
 * its start and its sweep of stale sessions.
 */
public class SysSessionTest {

	@Test
	public void onlineSessionsAreSeenAndKilled() throws Exception {
		try (MasterScreens s = MasterScreens.start("sessions")) {
			s.server.addUser(50, "CLERK1", "Clerk One", "pw");
			s.server.addUser(51, "CLERK2", "Clerk Two", "pw");
			// With the administrator's own session, this makes three live sessions for the screen
			// to list.
			ClientSession one = s.server.signIn("CLERK1", "pw");
			ClientSession two = s.server.signIn("CLERK2", "pw");
			SysSessionFrame frame = s.launch(SysSessionFrame.class, null, null);
			DataSet sessions = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// The screen's row order is not relied on; sort fixes it. SA's name shows as UNTITLED.
			assertEquals("CLERK1|Clerk One\nCLERK2|Clerk Two\nSA|UNTITLED\n", sort(rows(sessions, "USER_CODE", "USER_NAME")));

			go(sessions, "USER_CODE", "CLERK1");
			// Delete asks for confirmation first, and YES lets the kill go ahead.
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// The kill closes CLERK1's client connection itself, not only its row, while CLERK2's
			// connection stays open.
			waitFor(one::isClosed);
			assertFalse(two.isClosed());
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_SESSION WHERE USER_ID = 50"));
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_SESSION WHERE USER_ID = 51"));

			// A session of another service cannot be killed from here.
			s.server.execute("INSERT INTO SYS_SESSION (SESSION_ID, USER_ID, OWNER_ID, SVR_ID, SVC_ID, SVR_SSN_ID, LOGIN_TIME) VALUES (900, 51, 1, 'OTHER', 'wb', 'X1', LOCALTIMESTAMP)");
			tool(frame, "REFRESH");
			idle(frame);
			go(sessions, "SVR_ID", "OTHER");
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			// The first answer confirms the kill; the second dismisses the error box and returns
			// its text.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("remote session can not be killed"));
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_SESSION WHERE SESSION_ID = 900"));
		}
	}

	@Test
	public void aSessionOfALinkedServiceIsKilledThroughTheLink() throws Exception {
		try (TestServer here = new TestServer("sessionLink").signIn()) {
			// A second Server named OTHER runs in-process with one service wb on the same database
			// (here.url), with port 0 and its real port read back later through getPort, and with
			// a link back to wb@TEST.
			Properties p = new Properties();
			p.setProperty("server.name", "OTHER");
			p.setProperty("services", "wb");
			p.setProperty("service.wb.port", "0");
			p.setProperty("service.wb.default_data_source", here.url);
			p.setProperty("service.wb.kernel_plug_in", "com.jalratro.workbench.waiter.KernelPlugInWaiter");
			p.setProperty("service.wb.checkup_interval", "0");
			p.setProperty("service.wb.link.wb@TEST", "127.0.0.1:" + here.service.getPort());
			Server other = new Server(p);
			try {
				// The link in the other direction is added to the running service's parameters, so
				// each side can reach the other.
				here.service.getParameters().setProperty("link.wb@OTHER", "127.0.0.1:" + other.getService("wb").getPort());
				here.addUser(50, "CLERK1", "Clerk One", "pw");
				Properties address = new Properties();
				address.setProperty("port", Integer.toString(other.getService("wb").getPort()));
				ClientSession clerk = Consumer.getDefaultConsumer().connect("test-other", address);
				HashMap<String, Object> in = new HashMap<String, Object>();
				in.put("domain", "HQ");
				in.put("user", "CLERK1");
				in.put("password", "pw");
				in.put("machineId", ClientInformation.getMachineId());
				in.put("machineString", ClientInformation.getMachineString());
				in.put("terminal", ClientInformation.getTerminal());
				VariantHolder<String> message = new VariantHolder<String>();
				// The clerk signs in on OTHER through its Registry, which records a session with
				// SVR_ID OTHER in the shared database.
				assertTrue(((Registry) new RMIProxy(clerk).newStub(Registry.class)).signIn(in, new VariantHolder<Object>(), message), message.value);
				// The stand-in link signs in nobody: the peer checks its call as the unknown user.
				here.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (-1, -1, 'SYS_SESSION_DELETE', 'T')");
				// The session id is read from the database, because the session was created on the
				// other server.
				BigDecimal id = new BigDecimal(here.queryString("SELECT SESSION_ID FROM SYS_SESSION WHERE SVR_ID = 'OTHER'"));

				// The kill is made on TEST but succeeds only by being forwarded to OTHER, after
				// which the clerk's connection closes and its row is gone.
				assertTrue(here.stub(SysSession.class).kill(id, message), message.value);
				waitFor(clerk::isClosed);
				assertEquals(0, here.queryInt("SELECT COUNT(*) FROM SYS_SESSION WHERE USER_ID = 50"));
			} finally {
				// The second server is shut down whatever the assertions do.
				other.shutdown();
			}
		}
	}

	@Test
	public void signedOutSessionsAreInTheHistory() throws Exception {
		try (MasterScreens s = MasterScreens.start("sessionHistory")) {
			s.server.addUser(50, "CLERK1", "Clerk One", "pw");
			s.server.addUser(51, "CLERK2", "Clerk Two", "pw");
			for (String user : new String[] { "CLERK1", "CLERK2" }) {
				ClientSession session = s.server.signIn(user, "pw");
				VariantHolder<String> message = new VariantHolder<String>();
				// Each clerk signs out through a Registry stub on its own session.
				assertTrue(((Registry) new RMIProxy(session).newStub(Registry.class)).signOut(new VariantHolder<Object>(), message), message.value);
			}
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_SESSION WHERE USER_ID IN (50, 51)"));
			SysSessionHistoryFrame frame = s.launch(SysSessionHistoryFrame.class, null, null);
			DataSet history = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// Each history row carries the user, domain HQ, server TEST and service wb.
			assertEquals("CLERK1|HQ|TEST|wb\nCLERK2|HQ|TEST|wb\n", sort(rows(history, "USER_CODE", "OWNER_CODE", "SVR_ID", "SVC_ID")));
			// Both history rows have a logout time recorded.
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_SESSION_H WHERE LOGOUT_TIME IS NOT NULL"));
		}
	}

	@Test
	public void staleSessionsAreSweptAndLeftOnesCleanedAtStart() throws Exception {
		try (TestServer server = new TestServer("sessionSweep").signIn()) {
			// The administrator's live session id; although it is made an hour old below, the
			// sweep keeps it because it is still a session of the service.
			String live = server.queryString("SELECT SVR_SSN_ID FROM SYS_SESSION");
			Timestamp old = new Timestamp(System.currentTimeMillis() - 3600000L);
			String insert = "INSERT INTO SYS_SESSION (SESSION_ID, USER_ID, OWNER_ID, SVR_ID, SVC_ID, SVR_SSN_ID, LOGIN_TIME) VALUES (?, 1, 1, ?, ?, ?, ?)";
			server.execute("UPDATE SYS_SESSION SET LOGIN_TIME = ?", old);
			// 901 is old and on this server, so it is swept. 902 is fresh, so it is kept. 903 is
			// old but on server OTHER, so it is kept. 904 is old with no server id, so it is
			// swept.
			server.execute(insert, 901, "TEST", "wb", "GONE", old);
			server.execute(insert, 902, "TEST", "wb", "GONE2", new Timestamp(System.currentTimeMillis()));
			server.execute(insert, 903, "OTHER", "wb", "GONE3", old);
			server.execute(insert, 904, null, "wb", "GONE4", old);

			// Older than half an hour and no longer a session of the service: moved to the history.
			assertTrue(server.service.checkUp());
			assertEquals("902\n903\n", ids(server, "SYS_SESSION", "SESSION_ID > 900"));
			// 1 = 1 matches every row, needed because ids always appends a WHERE.
			assertEquals("901\n904\n", ids(server, "SYS_SESSION_H", "1 = 1"));
			assertEquals(1, server.queryInt("SELECT COUNT(*) FROM SYS_SESSION WHERE SVR_SSN_ID = '" + live + "'"));

			// At its start the service takes over what its last run left behind; a session its history
			// already holds (e.g. uploaded by a sub-system) is not copied again.
			server.execute("INSERT INTO SYS_SESSION_H (SESSION_ID, SVR_SSN_ID) VALUES (902, 'UPLOADED')");
			server.service.close();
			server.service.start();
			// After the restart only 903, the row of server OTHER, remains; the administrator's
			// session and 902 are gone.
			assertEquals("903\n", ids(server, "SYS_SESSION", "1 = 1"));
			// Three rows for 901, 902 and 904 means each has exactly one history row.
			assertEquals(3, server.queryInt("SELECT COUNT(*) FROM SYS_SESSION_H WHERE SESSION_ID IN (901, 902, 904)"));
		}
	}

	/**
	 * Returns SESSION_IDs in ascending order, one per line; table and where are pasted into the
	 * SQL text as given.
	 */
	private static String ids(TestServer server, String table, String where) throws Exception {
		StringBuilder text = new StringBuilder();
		try (java.sql.Connection c = server.jdbc();
				java.sql.ResultSet r = c.createStatement().executeQuery("SELECT SESSION_ID FROM " + table + " WHERE " + where + " ORDER BY 1")) {
			while (r.next()) {
				text.append(r.getString(1)).append('\n');
			}
		}
		return text.toString();
	}

	/**
	 * Splits on newline, sorts lexically and rejoins with a trailing newline; an empty input
	 * yields a single newline.
	 */
	private static String sort(String lines) {
		String[] list = lines.split("\n");
		java.util.Arrays.sort(list);
		return String.join("\n", list) + "\n";
	}
}
