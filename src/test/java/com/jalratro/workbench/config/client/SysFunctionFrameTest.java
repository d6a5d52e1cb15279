/*
 * Tests the function screen through MasterScreens. A function row is added, its privilege is
 * picked in a dialog, and the row is saved, changed and deleted, with SYS_FUNCTION read back by
 * SQL. The row count is taken after REFRESH, so the check after saving expects exactly one more
 * row. The privilege dialog is the open JDialog, and its list is found by largest. The pick is
 * committed by ending the cell edit before the row is read.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.pick;
import static com.jalratro.workbench.document.client.MasterScreens.press;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.document.client.MasterScreens;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The function screen: a menu function added with the privilege it asks for picked in
 * the privilege screen, changed, and deleted.
 */
public class SysFunctionFrameTest {

	@Test
	public void functionsAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("functions")) {
			SysFunctionFrame frame = s.launch(SysFunctionFrame.class, null, null);
			DataSet functions = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");
			tool(frame, "REFRESH");
			idle(frame);
			int seeded = functions.getRowCount();

			tool(frame, "NEW");
			// NEW may place the row anywhere in the list, so its index is read from the data set
			// on the event thread rather than assumed to be last.
			int added = onEdt(functions::getRow);
			cell(table, added, "FUNC_ID", "MY_UNITS");
			cell(table, added, "DESCRIPTION", "My units");
			cell(table, added, "MODULE", "com.jalratro.workbench.document.client.SysUnitFrame");
			tool(frame, "SAVE");
			// A function without the self-check flag is refused, and the message names it.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Privilege self"));
			cell(table, added, "PRIV_SELF_CHK_DESC", "No");

			// The privilege is picked in the privilege screen.
			pick(table, added, "PRIV_ID");
			JDialog picker = window(JDialog.class);
			// The dialog's tables are searched on the event thread, and the one with the most
			// columns is taken as the privilege list.
			JdbTable privileges = onEdt(() -> largest(picker, null));
			// The list fills after the dialog opens. The test waits until it holds more than 100
			// rows before moving to SYS_UNIT_VIEW.
			waitFor(() -> privileges.getRowCount() > 100);
			go(privileges.getDataSet(), "PRIV_ID", "SYS_UNIT_VIEW");
			// The button is found by its caption from the data model, so the test follows whatever
			// caption is in use.
			press(picker, DataModel.getDefault().getCaption("SELECT"));
			waitFor(() -> !picker.isShowing());
			// A still-active edit is stopped so the picked privilege is written to the row before
			// PRIV_NAME is read. When no edit is active, nothing is called.
			onEdt(() -> table.isEditing() && table.getCellEditor().stopCellEditing());
			assertEquals("View unit", onEdt(() -> functions.getString("PRIV_NAME")));
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("MY_UNITS|SYS_UNIT_VIEW|F|com.jalratro.workbench.document.client.SysUnitFrame", s.rows(
					"SELECT FUNC_ID, PRIV_ID, PRIV_SELF_CHK, MODULE FROM SYS_FUNCTION WHERE FUNC_ID = 'MY_UNITS'").trim());
			// Saving leaves the new row in the screen's list, one more than the count taken after
			// refresh.
			assertEquals(seeded + 1, functions.getRowCount());

			cell(table, row(functions, "FUNC_ID", "MY_UNITS"), "DESCRIPTION", "Units of my shop");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Units of my shop", s.value("SELECT DESCRIPTION FROM SYS_FUNCTION WHERE FUNC_ID = 'MY_UNITS'"));

			// Navigation makes MY_UNITS current so DELETE removes it. The delete reaches the
			// database only on SAVE.
			go(functions, "FUNC_ID", "MY_UNITS");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_FUNCTION WHERE FUNC_ID = 'MY_UNITS'"));
		}
	}

	/** The table of the dialog with the most columns (the picker's list). */
	private static JdbTable largest(Container root, JdbTable best) {
		// Depth-first search: each child is compared before its own children are searched, and
		// best is passed through the recursion.
		for (Component c : root.getComponents()) {
			// The strict greater-than keeps the first table found on a tie. If there is no table
			// anywhere, null is returned.
			if (c instanceof JdbTable && (best == null || ((JdbTable) c).getColumnCount() > best.getColumnCount())) {
				best = (JdbTable) c;
			}
			if (c instanceof Container) {
				best = largest((Container) c, best);
			}
		}
		return best;
	}
}
