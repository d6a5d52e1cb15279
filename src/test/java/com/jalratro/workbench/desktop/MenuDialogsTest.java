/*
 * Drives the signed-in desktop through a whole menu round trip against a server in this process:
 * it adds menu JOB_2_10, adds an item bound to the SYS_USER function, then deletes the menu. After
 * each step it checks SYS_MENU and SYS_MENU_DTL through the server. Each step starts an action
 * with later, waits for the dialog window, fills its private fields on the event thread, presses
 * buttons, then polls until the desktop's state changes. The finally block closes the client and
 * clears the shared argument table and launch directory so they don't reach later tests.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.field;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.TestServer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * On the signed-in desktop: its Menu actions open MenuAddDialog, NodePropertyDialog (with
 * FunctionSelectDialog) and MenuDeleteDialog, and SYS_MENU / SYS_MENU_DTL follow.
 */
class MenuDialogsTest {

	private static final String MENU = "JOB_2_10";

	/** A menu and an item with a function added through the dialogs are saved; deleting the menu removes both. */
	@Test
	void addsAMenuWithAnItemAndDeletesIt() throws Exception {
		assumeDisplay();
		// Read before connectionTo replaces it, so the finally block can put it back; null there
		// clears the property.
		String oldDirectory = System.getProperty("launch.directory");
		// Declared outside the try so the finally block can close the client even when an
		// assertion fails partway.
		DesktopFrame frame = null;
		try (TestServer wb = new TestServer("menus")) {
			// The desktop signs in itself, through a connection file of the launch directory.
			ToolWindows.connectionTo(wb);
			Workbench.main(new String[] { "connection=test", "domainId=HQ", "userNumber=SA", "userPassword=admin",
					"autoSignIn=T" });
			waitFor(() -> Workbench.desktopFrame != null);
			DesktopFrame desktop = (DesktopFrame) Workbench.desktopFrame;
			frame = desktop;
			// Once signed in, the desktop shows the user's DEFAULT menu; the add action is used
			// only after it has become enabled.
			waitFor(() -> "DEFAULT".equals(field(desktop, "menuId")) && desktop.addMenuAction.isEnabled());

			later(() -> desktop.addMenuAction.actionPerformed(null));
			MenuAddDialog add = window(MenuAddDialog.class);
			// Waits until the combo holds more than one item, so the list from the server has
			// arrived before the form is filled.
			waitFor("the source menus", () -> ((JComboBox<?>) field(add, "sourceComboBox")).getItemCount() > 1);
			onEdt(() -> {
				((JTextField) field(add, "menuIdField")).setText(MENU);
				((JTextField) field(add, "descriptionField")).setText("Added menu");
				// onEdt takes a Callable, so the lambda returns null.
				return null;
			});
			press(field(add, "addButton"));
			waitFor(() -> MENU.equals(field(desktop, "menuId")) && desktop.newItemAction.isEnabled());
			assertEquals("Added menu", wb.queryString("SELECT DESCRIPTION FROM SYS_MENU WHERE MENU_ID = ?", MENU));

			later(() -> desktop.newItemAction.actionPerformed(null));
			NodePropertyDialog node = window(NodePropertyDialog.class);
			press(field(node, "functionButton"));
			FunctionSelectDialog functions = window(FunctionSelectDialog.class);
			waitFor("the functions", () -> ((AbstractButton) field(functions, "selectButton")).isEnabled());
			onEdt(() -> select(field(functions, "listTable"), "SYS_USER"));
			press(field(functions, "selectButton"));
			waitFor("the function", () -> "SYS_USER".equals(((JTextField) field(node, "funcIdField")).getText()));
			press(field(node, "confirmButton"));
			// The item counts as saved once the property dialog has closed and the desktop's node
			// set holds exactly one record.
			waitFor(() -> !node.isShowing() && ((RecordSet) field(desktop, "nodeSet")).recordCount() == 1);
			// One concatenated query checks description, IS_PATH and FUNC_ID together; the test
			// types no description, so "Users" comes from the dialogs.
			assertEquals("Users|F|SYS_USER", wb.queryString(
					"SELECT DESCRIPTION || '|' || IS_PATH || '|' || FUNC_ID FROM SYS_MENU_DTL WHERE MENU_ID = ?", MENU));

			later(() -> desktop.deleteMenuAction.actionPerformed(null));
			MenuDeleteDialog delete = window(MenuDeleteDialog.class);
			StorageDataSet menus = field(delete, "dataSet");
			// Two rows, the new menu among them, before the delete; one row after it.
			waitFor("the menus", () -> menus.getRowCount() == 2);
			onEdt(() -> select(field(delete, "table"), MENU));
			press(field(delete, "deleteButton"));
			waitFor(() -> menus.getRowCount() == 1);
			press(field(delete, "cancelButton"));
			// The deleted menu was shown; the desktop shows the user's own again.
			waitFor(() -> !delete.isShowing() && "DEFAULT".equals(field(desktop, "menuId")));
			assertEquals("0", wb.queryString("SELECT COUNT(*) FROM SYS_MENU WHERE MENU_ID = ?", MENU));
			assertEquals("0", wb.queryString("SELECT COUNT(*) FROM SYS_MENU_DTL WHERE MENU_ID = ?", MENU));
		} finally {
			if (frame != null) {
				ToolWindows.closeClient(frame);
			}
			// Workbench.main fills the static argTable; clearing it keeps these sign-in arguments
			// out of later tests.
			Workbench.argTable.clear();
			ToolWindows.launchDirectory(oldDirectory);
		}
	}

	/** Selects, as a click does, the table row whose first column shows the value. */
	private static Void select(JTable table, String value) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (value.equals(String.valueOf(table.getValueAt(row, 0)))) {
				table.changeSelection(row, 0, false, false);
				return null;
			}
		}
		throw new AssertionError(value + " is not listed");
	}
}
