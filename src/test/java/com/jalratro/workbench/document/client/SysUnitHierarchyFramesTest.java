/*
 * Exercises the four unit hierarchy screens, each on a fresh test server. They cover defining a
 * hierarchy with its unit types, the signed-in unit HQ (id 1) joining and quitting, subordinates
 * recruited into a tree and dismissed, and a tree browsed for one unit type. network seeds a
 * complete SALES hierarchy whose membership rows keep each unit's ancestor path in HIERARCHY: "|"
 * for the root, "|1|" below HQ, and "|1|2|" below U01. labels flattens a JTree's visible rows into
 * one comma-joined string, so a whole tree is compared in one assertion.
 */
package com.jalratro.workbench.document.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.TestServer;

import java.math.BigDecimal;

import javax.swing.JOptionPane;
import javax.swing.JTree;

import org.junit.jupiter.api.Test;

/**
 * The unit hierarchy screens: a hierarchy defined with its unit types, the
 * own unit joining and quitting it, subordinate units recruited and dismissed, and the tree
 * browsed through the menu's run("hierarchy|types").
 */
public class SysUnitHierarchyFramesTest {

	@Test
	public void hierarchiesAreDefined() throws Exception {
		try (MasterScreens s = MasterScreens.start("hierarchies")) {
			unitTypes(s.server);
			SysUnitHierarchyFrame frame = s.launch(SysUnitHierarchyFrame.class, null, null);
			tool(frame, "NEW");
			type(frame, "idField", "SALES");
			tool(frame, "SAVE");
			// The first SAVE has no name yet and is refused. The message, answered with OK, names
			// the missing field.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Unit hierarchy name"));
			type(frame, "nameField", "Sales network");
			perform(frame, "detailNewAction");
			// The type is entered by its description "Shop", and the saved row holds the code
			// SHOP.
			cell(table(frame, "detailTable"), 0, "UNIT_TYPE_DESC", "Shop");
			perform(frame, "detailNewAction");
			cell(table(frame, "detailTable"), 1, "UNIT_TYPE_DESC", "Warehouse");
			tool(frame, "SAVE");
			idle(frame);
			// New hierarchies are visible.
			assertEquals("SALES|Sales network|T\n", s.rows("SELECT UNIT_HIER_ID, UNIT_HIER_NAME, VISIBLE FROM SYS_UNIT_HIER"));
			assertEquals("SHOP\nWH\n", s.rows("SELECT UNIT_TYPE FROM SYS_UNIT_HIER_TYPE ORDER BY 1"));

			type(frame, "descriptionField", "Shops and stores");
			DataSet types = field(frame, "detailDataSet");
			// Row 1 is the Warehouse row, as the remaining SHOP row confirms. detailDeleteAction
			// removes the current row.
			onEdt(() -> types.goToRow(1));
			perform(frame, "detailDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Shops and stores", s.value("SELECT DESCRIPTION FROM SYS_UNIT_HIER"));
			assertEquals("SHOP\n", s.rows("SELECT UNIT_TYPE FROM SYS_UNIT_HIER_TYPE"));

			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Deleting the hierarchy also removes its type rows, so the two counts add up to 0.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_UNIT_HIER") + s.count("SELECT COUNT(*) FROM SYS_UNIT_HIER_TYPE"));
		}
	}

	@Test
	public void theOwnUnitJoinsAndQuits() throws Exception {
		try (MasterScreens s = MasterScreens.start("joining")) {
			s.server.execute("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, VISIBLE) VALUES ('SALES', 'Sales network', 'T')");
			SysUnitHierarchyJoinFrame frame = s.launch(SysUnitHierarchyJoinFrame.class, null, null);
			DataSet joined = field(frame, "joinedDataSet");
			DataSet joinable = field(frame, "unjoinedDataSet");
			idle(frame);
			// Before joining, SALES appears only in the list of hierarchies that can be joined.
			assertEquals("SALES\n", rows(joinable, "UNIT_HIER_ID"));

			// HQ joins the empty hierarchy as its root.
			perform(frame, "joinAction");
			// The confirmation text is only checked to be non-empty before it is answered with
			// YES.
			assertTrue(answer(JOptionPane.YES_OPTION).length() > 0);
			idle(frame);
			assertEquals("SALES\n", rows(joined, "UNIT_HIER_ID"));
			// The root's row has no owner, so OWNER_ID prints as null, and its path is "|".
			assertEquals("SALES|1|null||\n", s.rows("SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL"));

			// Quitting also asks for confirmation and removes HQ's only membership row.
			perform(frame, "quitAction");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(0, joined.getRowCount());
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_UNIT_HIER_DTL"));
		}
	}

	@Test
	public void unitsAreRecruitedAndDismissed() throws Exception {
		try (MasterScreens s = MasterScreens.start("recruiting")) {
			network(s.server);
			// Only network's root row (UNIT_ID 1) is kept. U01 to U03 can then be recruited again
			// while their unit, owner and type rows stay.
			s.server.execute("DELETE FROM SYS_UNIT_HIER_DTL WHERE UNIT_ID <> 1");
			SysUnitHierarchyRecruitFrame frame = s.launch(SysUnitHierarchyRecruitFrame.class, null, null);
			JTree tree = field(frame, "structureTree");
			DataSet recruitable = field(frame, "unrecruitedSet");
			// recruitAction works under the selected node, so the test waits until HQ is both the
			// only row and the selected one.
			waitFor(() -> tree.getRowCount() == 1 && tree.getSelectionCount() == 1);
			idle(frame);
			// HQ's recruitable units of the hierarchy's types.
			assertEquals("U01\nU02\n", rows(recruitable, "UNIT_CODE"));
			// Two calls are needed to take in the two listed units.
			perform(frame, "recruitAction");
			idle(frame);
			perform(frame, "recruitAction");
			idle(frame);
			assertEquals("[HQ] UNTITLED,[U01] Unit U01,[U02] Unit U02", labels(tree));

			// U03 belongs to U01, so it is recruited below U01.
			onEdt(() -> {
				// Row 1 is U01 in the label order asserted just above.
				tree.setSelectionRow(1);
				return null;
			});
			idle(frame);
			assertEquals("U03\n", rows(recruitable, "UNIT_CODE"));
			perform(frame, "recruitAction");
			idle(frame);
			// Each row reads hierarchy|unit|owner|path. U01 (2) and U02 (3) belong to 1 with path
			// "|1|". U03 (4) belongs to 2 with "|1|2|", which is its parent's path followed by the
			// parent's id. The root row is left out by OWNER_ID IS NOT NULL.
			assertEquals("SALES|2|1||1|\nSALES|3|1||1|\nSALES|4|2||1|2|\n", s.rows(
					"SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL WHERE OWNER_ID IS NOT NULL ORDER BY UNIT_ID"));

			// Dismissing U01 takes its branch with it.
			onEdt(() -> {
				tree.setSelectionRow(1);
				return null;
			});
			idle(frame);
			// U03's path contains 2, so U03 goes together with U01 and only units 1 and 3 remain.
			perform(frame, "dismissAction");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals("[HQ] UNTITLED,[U02] Unit U02", labels(tree));
			assertEquals("1\n3\n", s.rows("SELECT UNIT_ID FROM SYS_UNIT_HIER_DTL ORDER BY 1"));
		}
	}

	@Test
	public void theTreeIsBrowsed() throws Exception {
		try (MasterScreens s = MasterScreens.start("browsing")) {
			network(s.server);
			// The argument "SALES|SHOP" gives the hierarchy and the unit type in the form
			// run("hierarchy|types").
			SysUnitHierarchyTreeFrame frame = s.launch(SysUnitHierarchyTreeFrame.class, "run", "SALES|SHOP");
			JTree tree = field(frame, "structureTree");
			waitFor(() -> tree.getRowCount() > 0);
			idle(frame);
			// getRowCount is read on every pass and grows as rows expand, so the loop also reaches
			// nodes revealed by earlier expansions, such as U03 under U01.
			onEdt(() -> {
				for (int i = 0; i < tree.getRowCount(); i++) {
					tree.expandRow(i);
				}
				return null;
			});
			// Only the shops under HQ: the warehouse U02 is left out.
			assertEquals("[HQ] UNTITLED,[U01] Unit U01,[U03] Unit U03", labels(tree));
		}
	}

	/** Unit types SHOP and WH. */
	static void unitTypes(TestServer wb) throws Exception {
		wb.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('UNIT_TYPE', 'SHOP', 'Shop', 1)");
		wb.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('UNIT_TYPE', 'WH', 'Warehouse', 2)");
	}

	/**
	 * The hierarchy SALES (shops and warehouses) with HQ at the root, U01 (shop) and U02
	 * (warehouse) below it and U03 (shop, a unit of U01) below U01.
	 */
	static void network(TestServer wb) throws Exception {
		unitTypes(wb);
		wb.execute("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, VISIBLE) VALUES ('SALES', 'Sales network', 'T')");
		wb.execute("INSERT INTO SYS_UNIT_HIER_TYPE (UNIT_HIER_ID, UNIT_TYPE) VALUES ('SALES', 'SHOP')");
		wb.execute("INSERT INTO SYS_UNIT_HIER_TYPE (UNIT_HIER_ID, UNIT_TYPE) VALUES ('SALES', 'WH')");
		// Each entry holds id, code, owner id, type and path. U03's owner 2 is U01, so its path is
		// "|1|2|".
		Object[][] units = { { 2, "U01", 1, "SHOP", "|1|" }, { 3, "U02", 1, "WH", "|1|" }, { 4, "U03", 2, "SHOP", "|1|2|" } };
		for (Object[] u : units) {
			// The int literals are autoboxed as Integer, which is why the casts to Integer hold
			// before each value is wrapped in a BigDecimal.
			BigDecimal id = new BigDecimal((Integer) u[0]);
			BigDecimal owner = new BigDecimal((Integer) u[2]);
			wb.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')", id, u[1], "Unit " + u[1]);
			wb.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (?, ?, ?, 'F')", id, owner, u[1]);
			wb.execute("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (?, ?, ?)", id, owner, u[3]);
			wb.execute("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('SALES', ?, ?, ?)", id, owner, u[4]);
		}
		// HQ's root row has no owner and the path "|". It is the only row that network gives a
		// null OWNER_ID.
		wb.execute("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('SALES', 1, NULL, '|')");
	}

	private static String labels(JTree tree) throws Exception {
		// The tree is read on the event thread, and onEdt returns the built string to the caller.
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < tree.getRowCount(); i++) {
				// Only rows after row 0 get a comma. append(Object) writes the node's toString,
				// for example "[U01] Unit U01".
				text.append(i == 0 ? "" : ",").append(tree.getPathForRow(i).getLastPathComponent());
			}
			return text.toString();
		});
	}
}
