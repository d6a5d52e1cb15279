/*
 * Drives the two unit group screens end to end against a fresh test server. Each test first seeds
 * code rows and three units owned by HQ (unit 1) through units, then launches a frame and works it
 * through its toolbar, actions, cells and pickers, and finally checks both the frame's data sets
 * and the database rows. The first test takes one group through a refused save, members typed and
 * picked, the owner refused as a member, an edit with a member delete, and a delete. The second
 * seeds a group of another unit type, so the type-bound screen can be seen to list and offer only
 * its own type.
 */
package com.jalratro.workbench.document.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.pick;
import static com.jalratro.workbench.document.client.MasterScreens.press;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Unit groups kept in the unit group screen (members typed in or picked with
 * the unit select dialog, the owner unit refused as a member) and in the screen for the groups of
 * one unit type (members picked from the owner's units of that type).
 */
public class SysUnitGroupFramesTest {

	@Test
	public void unitGroupsAreKept() throws Exception {
		// The try-with-resources makes close run even when an assertion fails, so every test ends
		// with its MasterScreens closed.
		try (MasterScreens s = MasterScreens.start("unitGroups")) {
			// Seeding comes before the launch so that every later lookup by code or description
			// (U01, U02, "Sales area") finds its row.
			units(s.server);
			SysUnitGroupFrame frame = s.launch(SysUnitGroupFrame.class, null, null);
			DataSet groups = field(frame, "masterDataSet");
			DataSet members = field(frame, "detailDataSet");
			JdbTable memberTable = table(frame, "detailTable");

			tool(frame, "NEW");
			type(frame, "ugNumField", "G01");
			type(frame, "ugNameField", "South area");
			tool(frame, "SAVE");
			// This first SAVE is made with no group type chosen, so it is refused. The test
			// answers the message with OK and checks only that it names the missing field before
			// choosing one.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Unit group type"));
			// "Sales area" is the description seeded for code AREA, and AREA is what the saved row
			// holds in UG_TYPE.
			choose(frame, "ugTypeComboBox", "Sales area");
			perform(frame, "detailNewAction");
			// The first member is typed straight into row 0. The second, in row 1, is picked
			// through the dialog.
			cell(memberTable, 0, "MBR_CODE", "U01");
			perform(frame, "detailNewAction");
			// The member's unit code button opens the unit select dialog: its filter's Refresh lists the units
			// whose code starts with the typed text, Select gives the chosen one back.
			pick(memberTable, 1, "MBR_CODE");
			SysUnitSelectDialog picker = window(SysUnitSelectDialog.class);
			idle(picker);
			DataSetFilterPanel filter = field(picker, "filterPanel");
			// The filter row is written on the event thread, as are all the Swing-bound objects
			// here. onEdt hands back the lambda's value, which here is null.
			onEdt(() -> {
				// "U0" is a prefix that all three seeded codes share, so the list shows U01, U02
				// and U03.
				filter.getFilterDataSet().setString("UNIT_CODE", "U0");
				return null;
			});
			press(picker, "Refresh");
			JdbTable units = table(picker, "listTable");
			waitFor(() -> units.getRowCount() > 0);
			assertEquals("U01\nU02\nU03\n", rows(units.getDataSet(), "UNIT_CODE"));
			onEdt(() -> {
				// Row 1 of that list is U02, so U02 becomes member row 1.
				units.changeSelection(1, 0, false, false);
				return null;
			});
			perform(picker, "selectAction");
			// The test waits for the dialog to close so that the chosen code has reached the frame
			// before the next member row is added.
			waitFor(() -> !picker.isShowing());
			// The owner unit itself cannot be a member.
			perform(frame, "detailNewAction");
			// HQ is the owner of the group (OWNER_ID 1 in the saved row), so this value is refused
			// with a message.
			cell(memberTable, 2, "MBR_CODE", "HQ");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("can not be the same unit"));
			// The refused value is still held by the cell editor and by the pending member row.
			// Both are cancelled so that SAVE sees only U01 and U02.
			onEdt(() -> {
				memberTable.getCellEditor().cancelCellEditing();
				members.cancel();
				return null;
			});
			tool(frame, "SAVE");
			idle(frame);
			// The group row holds the code AREA, not the description that was chosen. Members are
			// stored by unit id and are joined back to their codes here.
			assertEquals("G01|South area|AREA|1\n", s.rows("SELECT UG_NUM, UG_NAME, UG_TYPE, OWNER_ID FROM SYS_UG"));
			assertEquals("U01\nU02\n", s.rows("SELECT U.UNIT_CODE FROM SYS_UG_DTL D JOIN SYS_UNIT U ON U.UNIT_ID = D.MBR_ID ORDER BY 1"));

			type(frame, "ugNameField", "South area (2024)");
			// go positions the member data set on U01 first, because detailDeleteAction removes
			// the current row. U02 is left.
			go(members, "MBR_CODE", "U01");
			perform(frame, "detailDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("South area (2024)", s.value("SELECT UG_NAME FROM SYS_UG"));
			assertEquals("U02\n", s.rows("SELECT U.UNIT_CODE FROM SYS_UG_DTL D JOIN SYS_UNIT U ON U.UNIT_ID = D.MBR_ID"));

			// DELETE asks for confirmation. YES removes the group together with its member rows,
			// so the two counts add up to 0.
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(0, groups.getRowCount());
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_UG") + s.count("SELECT COUNT(*) FROM SYS_UG_DTL"));
		}
	}

	@Test
	public void groupsOfOneUnitTypeTakeTheOwnersUnitsOfThatType() throws Exception {
		try (MasterScreens s = MasterScreens.start("typeGroups")) {
			units(s.server);
			// Group 8 has unit type WH, so the SHOP screen must not list it, and the master row
			// count below is 0.
			s.server.execute("INSERT INTO SYS_UG (UG_ID, OWNER_ID, UG_NUM, UG_NAME, UG_TYPE, UNIT_TYPE) VALUES (8, 1, 'W1', 'Stores', 'AREA', 'WH')");
			// Launched with the argument "SHOP". The title asserted next begins with "Shop", the
			// description seeded for that type.
			SysSingleTypeUnitGroupFrame frame = s.launch(SysSingleTypeUnitGroupFrame.class, "config", "SHOP");
			assertEquals("Shop Group", frame.getTitle());
			// REFRESH loads the list and idle waits for it, so the count below reflects the loaded
			// result.
			tool(frame, "REFRESH");
			idle(frame);
			// Only the groups of this unit type are listed.
			assertEquals(0, ((DataSet) field(frame, "masterDataSet")).getRowCount());

			tool(frame, "NEW");
			type(frame, "numField", "S1");
			type(frame, "nameField", "Shops");
			choose(frame, "typeComboBox", "Sales area");
			// The batch button picks among the owner's units of type SHOP.
			perform(frame, "detailBatchAction");
			SysOwnerUnitSelectDialog picker = window(SysOwnerUnitSelectDialog.class);
			idle(picker);
			JdbTable choices = table(picker, "listTable");
			waitFor(() -> choices.getRowCount() > 0);
			// U02 is a warehouse, so only the two SHOP units owned by HQ are offered.
			assertEquals("U01\nU03\n", rows(choices.getDataSet(), "UNIT_CODE"));
			onEdt(() -> {
				// selectAll takes both rows, so one Select adds two members.
				choices.selectAll();
				return null;
			});
			perform(picker, "selectAction");
			waitFor(() -> !picker.isShowing());
			tool(frame, "SAVE");
			idle(frame);
			// UNIT_TYPE is saved as SHOP although no field for it was typed on the screen.
			assertEquals("S1|Shops|SHOP\n", s.rows("SELECT UG_NUM, UG_NAME, UNIT_TYPE FROM SYS_UG WHERE UG_NUM = 'S1'"));
			assertEquals("U01\nU03\n", s.rows("SELECT U.UNIT_CODE FROM SYS_UG_DTL D JOIN SYS_UG G ON G.UG_ID = D.UG_ID"
					+ " JOIN SYS_UNIT U ON U.UNIT_ID = D.MBR_ID WHERE G.UG_NUM = 'S1' ORDER BY 1"));
		}
	}

	/** Group and unit types, and three units of HQ: U01 and U03 shops, U02 a warehouse. */
	private static void units(TestServer wb) throws Exception {
		// Code rows give the descriptions that the screens show and accept: AREA is "Sales area",
		// and the unit types SHOP and WH are "Shop" and "Warehouse".
		wb.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('UG_TYPE', 'AREA', 'Sales area', 1)");
		wb.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('UNIT_TYPE', 'SHOP', 'Shop', 1)");
		wb.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('UNIT_TYPE', 'WH', 'Warehouse', 2)");
		// Each entry holds an id, a code and a type. Ids 2 to 4 leave id 1 to HQ.
		String[][] units = { { "2", "U01", "SHOP" }, { "3", "U02", "WH" }, { "4", "U03", "SHOP" } };
		for (String[] u : units) {
			// Each unit needs three rows: the unit itself, its ownership by unit 1 with UNIT_NUM
			// equal to its code, and its type under that owner. The type row is what lets the SHOP
			// screen offer U01 and U03.
			wb.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')", new java.math.BigDecimal(u[0]), u[1], "Unit " + u[1]);
			wb.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (?, 1, ?, 'F')", new java.math.BigDecimal(u[0]), u[1]);
			wb.execute("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (?, 1, ?)", new java.math.BigDecimal(u[0]), u[2]);
		}
	}
}
