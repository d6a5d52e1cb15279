/*
 * Drives the console frame on the program's own server through its service, data source, session
 * and SQL panels in a fixed order. show selects the panel's tree node and waits for the load, and
 * each panel's data set is then compared as text rows. The second administrator session first
 * holds a connection with a sleeping SQL call, is then counted in the session list, and so shapes
 * several expected values. type enters SQL the way a user does before the run action is performed.
 */
package com.jalratro.workbench.monitor;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Console;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.monitor.client.SysConsoleDeskFrame;

import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The server console on the program's own server - its service, data sources, sessions
 * (one killed) and SQL.
 */
public class SysConsoleDeskFrameTest {

	@Test
	public void theConsoleShowsTheServerAndKillsASession() throws Exception {
		try (MasterScreens s = MasterScreens.start("console")) {
			s.server.addUser(50, "CLERK1", "Clerk One", "pw");
			ClientSession clerk = s.server.signIn("CLERK1", "pw");
			SysConsoleDeskFrame frame = s.launch(SysConsoleDeskFrame.class, null, null);

			show(frame, "servicePanel");
			// Two sessions exist at this point: the screens' SA and CLERK1.
			assertEquals("wb|2|RUNNING\n", rows(field(frame, "serviceData"), "NAME", "SESSIONS", "STATUS"));

			// A call of another administrator's session holds a connection while the list is read.
			s.server.execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
			Console other = (Console) new RMIProxy(s.server.signIn("SA", "admin")).newStub(Console.class);
			FutureTask<Boolean> busy = new FutureTask<Boolean>(() -> other.sql("CALL SLEEP(2500)", new VariantHolder<Object>(), new VariantHolder<Object>(), new VariantHolder<String>()));
			new Thread(busy).start();
			// This 500 ms head start puts the call inside its 2.5 s sleep while the data source
			// list is read.
			Thread.sleep(500);
			show(frame, "dataSourcePanel");
			DataSet sources = field(frame, "dataSourceData");
			// The sleeping call's connection and the listing call's own.
			assertEquals("default|2\n", rows(sources, "NAME", "A_CONS"));
			// get waits for the sleeping call to finish. After that only the listing's own
			// connection is active, which gives "default|1".
			assertTrue(busy.get());
			show(frame, "dataSourcePanel");
			assertEquals("default|1\n", rows(sources, "NAME", "A_CONS"));

			show(frame, "sessionPanel");
			DataSet sessions = field(frame, "sessionData");
			// Three sessions: CLERK1, the screens' SA and the second SA session. sorted makes the
			// comparison independent of the listing order.
			assertEquals("CLERK1@HQ\nSA@HQ\nSA@HQ\n", sorted(rows(sessions, "USER")));
			JdbTable sessionTable = field(frame, "sessionTable");
			int clerkRow = row(sessions, "USER", "CLERK1@HQ");
			onEdt(() -> {
				// The clerk's row is selected first because the kill acts on the selected session.
				sessionTable.changeSelection(clerkRow, 0, false, false);
				return null;
			});
			perform(frame, "sessionKillAction");
			idle(frame);
			// Waits until the clerk's own client session sees that it was closed.
			waitFor(clerk::isClosed);

			show(frame, "sqlPanel");
			JTextArea sql = field(frame, "sqlCommandArea");
			type(sql, "SELECT PH_TYPE FROM SYS_PHRASE; INSERT INTO SYS_PHRASE (PH_TYPE, DESCRIPTION) VALUES ('A', 'a'), ('B', 'b')");
			perform(frame, "sqlRunAction");
			idle(frame);
			JTabbedPane tabs = field(frame, "resultTabs");
			assertEquals(2, (int) onEdt(tabs::getTabCount));
			// The INSERT of the two phrases reports its row count.
			assertTrue(((JTextArea) field(frame, "infoTextArea")).getText().contains("2 rows affected."));
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_PHRASE WHERE PH_TYPE IN ('A', 'B')"));

			// A statement the database refuses is shown, and nothing of the run is kept.
			type(sql, "DELETE FROM SYS_PHRASE; SELECT * FROM NO_SUCH_TABLE");
			perform(frame, "sqlRunAction");
			// The DELETE runs before the failing SELECT, yet both phrases remain afterwards, so
			// the whole run is undone.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("NO_SUCH_TABLE"));
			idle(frame);
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_PHRASE WHERE PH_TYPE IN ('A', 'B')"));
		}
	}

	/** Types the text into the area as a user does (the last character as a key stroke). */
	private static void type(JTextArea area, String text) throws Exception {
		onEdt(() -> {
			area.requestFocusInWindow();
			// All but the last character are set directly, and the last one is delivered as a
			// KEY_TYPED event, so the area also sees a typed key. The text must not be empty, or
			// substring throws.
			area.setText(text.substring(0, text.length() - 1));
			area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, text.charAt(text.length() - 1)));
			return null;
		});
	}

	/** Selects the console's tree node of this panel, which loads it, and waits for the load. */
	private static void show(SysConsoleDeskFrame frame, String panel) throws Exception {
		JTree tree = field(frame, "menuTree");
		onEdt(() -> {
			// Walks every node depth first. A user object that is not a CodeValue would throw a
			// ClassCastException.
			Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
				if (panel.equals(((CodeValue) node.getUserObject()).code)) {
					// Clearing the selection first makes selecting a node that is already selected
					// a new selection, so the panel is reloaded. The data source panel is shown
					// twice in a row and relies on this.
					tree.clearSelection();
					tree.setSelectionPath(new TreePath(node.getPath()));
				}
			}
			return null;
		});
		// Waits until the load started by the selection has finished.
		idle(frame);
	}

	private static String sorted(String lines) {
		// split drops the trailing empty string. For example, "SA@HQ\nCLERK1@HQ\nSA@HQ\n" sorts to
		// "CLERK1@HQ\nSA@HQ\nSA@HQ\n", with the final newline added back.
		String[] list = lines.split("\n");
		java.util.Arrays.sort(list);
		return String.join("\n", list) + "\n";
	}
}
