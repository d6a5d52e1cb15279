/*
 * Exercises the connection editor through its real dialog. Each test points the launch.directory
 * property at a fresh temporary folder and opens the dialog on the event thread. It adds a row
 * with New and types into the table cells before pressing Save. Results are checked on disk, where
 * a saved connection is a properties file with host and port keys. The finally block closes the
 * owner window and restores the previous launch directory, so later tests see their own setting.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.desktopWindow;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static com.jalratro.workbench.desktop.ToolWindows.type;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.borland.dbswing.JdbTable;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * The connections kept by ConnectionDialog as "name.con" files in the launch directory.
 */
class ConnectionDialogTest {

	@Test
	void aRowStillInEditIsCheckedAndSaved() throws Exception {
		assumeDisplay();
		// Kept before the property is overwritten so the finally block can put it back.
		String oldDirectory = System.getProperty("launch.directory");
		Path directory = Files.createTempDirectory("connections");
		System.setProperty("launch.directory", directory.toString());
		JFrame owner = desktopWindow("connections", 400, 300);
		try {
			// Queued with later so the test thread goes on to find the dialog with window instead
			// of waiting inside edit.
			later(() -> ConnectionDialog.edit(owner));
			ConnectionDialog dialog = window(ConnectionDialog.class);
			JdbTable table = find(dialog, JdbTable.class).get(0);
			press(button(dialog, "New"));
			// A fresh row has no name yet, so a null in column 0 shows the New press has taken
			// effect.
			waitFor("the new row", () -> table.getValueAt(0, 0) == null);

			// Saved while the typed row is still in edit: without a name it is refused.
			type(table, 2, "127.0.0.1");
			type(table, 3, "7001");
			press(button(dialog, "Save"));
			// answer dismisses the message box with OK and returns its text. The directory must
			// stay empty, so a refused row writes no file.
			assertEquals("A value is required for Connection name.", answer("OK"));
			assertArrayEquals(new String[0], directory.toFile().list());

			// Once the name is typed, the same Save succeeds. The Save button turning disabled
			// marks the end of the save, and the file named after the connection is then read
			// back.
			type(table, 0, "branch");
			press(button(dialog, "Save"));
			waitFor("the save", () -> !button(dialog, "Save").isEnabled());
			Properties connection = new Properties();
			try (InputStream in = new FileInputStream(directory.resolve("branch.con").toFile())) {
				connection.load(in);
			}
			assertEquals("127.0.0.1", connection.getProperty("host"));
			assertEquals("7001", connection.getProperty("port"));
			// Only branch.con exists, so the refused first attempt left nothing behind.
			assertArrayEquals(new String[] { "branch.con" }, directory.toFile().list());
			press(button(dialog, "Close"));
			waitFor("the dialog to close", () -> !dialog.isShowing());
		} finally {
			close(owner);
			ToolWindows.launchDirectory(oldDirectory);
		}
	}

	@Test
	void aFailedSaveCanBeRetried() throws Exception {
		assumeDisplay();
		String oldDirectory = System.getProperty("launch.directory");
		Path directory = Files.createTempDirectory("connections");
		System.setProperty("launch.directory", directory.toString());
		JFrame owner = desktopWindow("connections", 400, 300);
		try {
			later(() -> ConnectionDialog.edit(owner));
			ConnectionDialog dialog = window(ConnectionDialog.class);
			JdbTable table = find(dialog, JdbTable.class).get(0);
			press(button(dialog, "New"));
			waitFor("the new row", () -> table.getValueAt(0, 0) == null);
			// The row is complete here, so the only thing that can stop the write is the folder
			// made below.
			type(table, 0, "branch");
			type(table, 2, "127.0.0.1");
			type(table, 3, "7001");
			// A folder of that name keeps the file from being written.
			Path file = Files.createDirectory(directory.resolve("branch.con"));
			press(button(dialog, "Save"));
			// The error message for the failed write is dismissed; its wording is not checked.
			answer("OK");
			// With the folder gone, a second Save on the same row must write a regular file at
			// that path. This shows the failed attempt left the row saveable.
			Files.delete(file);
			press(button(dialog, "Save"));
			waitFor("the save", () -> Files.isRegularFile(file));
			press(button(dialog, "Close"));
			waitFor("the dialog to close", () -> !dialog.isShowing());
		} finally {
			close(owner);
			ToolWindows.launchDirectory(oldDirectory);
		}
	}
}
