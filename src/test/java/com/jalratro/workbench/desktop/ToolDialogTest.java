/*
 * Covers ToolDialog's editing of the tools file in the launch directory, and
 * EnvironmentExpressionParser's {symbol} expansion for a signed-in session. The first test points
 * launch.directory at a fresh temp directory, adds a tool through the dialog's table, saves and
 * closes, then reads the file back as Properties. It then reopens the dialog to check that a row
 * without a command is refused with a message. The second test needs no display and checks the
 * expanded address one parameter at a time.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static com.jalratro.workbench.desktop.ToolWindows.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.EnvironmentExpressionParser;

import java.awt.Window;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The tools list kept by ToolDialog in Workbench.tls of the launch directory, and the
 * {symbol} expansion that BrowserExecutor applies to a tool's web address.
 */
class ToolDialogTest {

	@Test
	void aToolIsListedOnlyWithItsCommand() throws Exception {
		assumeDisplay();
		String oldDirectory = System.getProperty("launch.directory");
		Path directory = Files.createTempDirectory("tools");
		System.setProperty("launch.directory", directory.toString());
		JFrame owner = onEdt(() -> {
			JFrame f = new JFrame("tools");
			f.setVisible(true);
			return f;
		});
		try {
			AtomicReference<Boolean> saved = new AtomicReference<Boolean>();
			// edit returns only once the dialog closes, so it runs through later; saved stays null
			// until then and receives edit's result.
			later(() -> saved.set(ToolDialog.edit(owner)));
			ToolDialog dialog = window(ToolDialog.class);
			JdbTable table = find(dialog, JdbTable.class).get(0);
			press(button(dialog, "New"));
			waitFor("the new row", () -> table.getRowCount() == 1);
			// Column 0 takes the tool name and column 1 its command; the file stores them as
			// name=command.
			type(table, 0, "Echo");
			type(table, 1, "echo {userId}");
			press(button(dialog, "Save"));
			// Save turning disabled is taken as the save having finished.
			waitFor("the save", () -> !button(dialog, "Save").isEnabled());
			press(button(dialog, "Close"));
			waitFor("the result", () -> saved.get() != null);

			assertTrue(saved.get());
			Properties tools = new Properties();
			try (InputStream in = new FileInputStream(directory.resolve(Workbench.toolsFileName).toFile())) {
				tools.load(in);
			}
			assertEquals("echo {userId}", tools.getProperty("Echo"));
			assertEquals(1, tools.size());

			// A tool without a command is refused.
			later(() -> ToolDialog.edit(owner));
			ToolDialog again = window(ToolDialog.class);
			JdbTable list = find(again, JdbTable.class).get(0);
			// The saved tool is read back, so the new row makes two.
			waitFor("the listed tool", () -> list.getRowCount() == 1);
			press(button(again, "New"));
			waitFor("the new row", () -> list.getRowCount() == 2);
			type(list, 0, "Bad");
			press(button(again, "Save"));
			// The first refusal names the missing Command.
			assertEquals("A value is required for Command.", answer("OK"));
			answerAnyMore();
			press(button(again, "Close"));
			waitFor("the dialog to close", () -> !again.isShowing());
		} finally {
			close(owner);
			ToolWindows.launchDirectory(oldDirectory);
		}
	}

	/** A refused row may be reported once per row move the save makes; all of them are dismissed. */
	private static void answerAnyMore() throws Exception {
		// The first pause lets further messages appear; the loop then answers OK while any showing
		// window holds a JOptionPane, waiting 300 ms between answers.
		Thread.sleep(500);
		while (onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
					return true;
				}
			}
			return false;
		})) {
			answer("OK");
			Thread.sleep(300);
		}
	}

	@Test
	void aToolAddressGetsTheSessionsValues() throws Exception {
		try (TestServer wb = new TestServer("tools").signIn()) {
			String url = EnvironmentExpressionParser.parse(
					"http://intranet/?u={userId}&o={ownerId}&t={sessionToken}&x={unknown}");

			// Splitting on ? and & gives the address first, then one parameter per part in their
			// written order.
			String[] parts = url.split("[?&]");
			assertEquals("u=" + Consumer.getDefaultConsumer().getEnv("USER_ID"), parts[1]);
			assertEquals("o=1", parts[2]);
			// The token must be at least 16 uppercase hexadecimal digits.
			assertTrue(parts[3].matches("t=[0-9A-F]{16,}"), parts[3]);
			// An unknown symbol is left as written.
			assertEquals("x={unknown}", parts[4]);
		}
	}
}
