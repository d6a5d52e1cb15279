/*
 * Drives the four grid scheme screens through the MasterScreens helpers. Each test starts a named
 * session, launches a frame and reaches its DataSet and JdbTable by field name. It then types into
 * cells of the current row, presses toolbar actions and waits for idle before reading rows back
 * with SQL. The first test also opens the parameter screen and checks that its grid takes the
 * saved layout and row colour. The other three check that the unit, person and machine screens
 * refuse an unknown code with a dialog, fill in the matching name, and save, move or delete rows.
 */
package com.jalratro.workbench.scheme.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.pick;
import static com.jalratro.workbench.document.client.MasterScreens.press;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.config.client.SysParameterFrame;
import com.jalratro.workbench.document.client.MasterScreens;

import java.awt.Color;
import java.math.BigDecimal;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * Grid schemes kept in their four screens as the administrator keeps them - a
 * grid's own scheme (kept for two grids, one with two colour rules pasted into its cell, then shown
 * by a screen's grid; adding, changing, deleting
 * and the missing grid id are framebase/SingleDataSetFrameTest's), and a grid's schemes per unit,
 * per person and per machine, each added for two items, changed or deleted, with the mistake each
 * screen checks (an unknown unit, person or machine).
 */
public class ScmGridFramesTest {

	/**
	 * GRID_ID values used in the tests; PARAMETERS is also the grid the first test opens on
	 * SysParameterFrame to see its scheme applied.
	 */
	private static final String PARAMETERS = "SYSPARAMETERFRAME.LISTTABLE";
	private static final String CODES = "SYSCODEFRAME.LISTTABLE";

	@Test
	public void aGridShowsTheSchemeKeptForIt() throws Exception {
		try (MasterScreens s = MasterScreens.start("gridSchemes")) {
			// Cell edits always target current(schemes), because each NEW moves the current row to
			// the record it adds.
			ScmGridFrame frame = s.launch(ScmGridFrame.class, null, null);
			DataSet schemes = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");
			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			cell(table, current(schemes), "ROW_FG", "#CC0000:PARM_ID LL 'SCHEME'");
			cell(table, current(schemes), "LAYOUT", "PARM_ID:220;PARM_VAL:160");
			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", CODES);
			// Two rules, one per line, as pasted into the cell.
			cell(table, current(schemes), "ROW_BG", "#FFFFCC:CODE_TYPE = 'OBJ_TYPE'\n#CCFFFF:CODE_TYPE = 'SMS'");
			// One SAVE stores both new rows, and idle waits for it to finish before the database
			// is read.
			tool(frame, "SAVE");
			idle(frame);
			// ORDER BY GRID_ID puts the CODES row first. Columns never typed read back as null,
			// and the pasted newline stays inside ROW_BG unchanged.
			assertEquals(CODES + "|null|#FFFFCC:CODE_TYPE = 'OBJ_TYPE'\n#CCFFFF:CODE_TYPE = 'SMS'|null\n" + PARAMETERS + "|#CC0000:PARM_ID LL 'SCHEME'|null|PARM_ID:220;PARM_VAL:160\n",
					s.rows("SELECT GRID_ID, ROW_FG, ROW_BG, LAYOUT FROM SCM_GRID ORDER BY GRID_ID"));

			// The client's start (Workbench.alc) loads the helper that serves the grids their schemes;
			// after "Clear Buffer" the parameter screen's grid opens in the kept layout and colours.
			Class.forName(ScmGridHelper.class.getName());
			// Clears cached data so the parameter screen fetches the scheme just saved instead of
			// any earlier copy.
			BufferPool.clearBuffer();
			SysParameterFrame parameters = s.launch(SysParameterFrame.class, null, null);
			DataSet rows = field(parameters, "dataSet");
			JdbTable grid = table(parameters, "listTable");
			// REFRESH loads the parameter rows, and idle waits for them before rows are looked up
			// by PARM_ID.
			tool(parameters, "REFRESH");
			idle(parameters);
			// row gives the index of the row whose PARM_ID matches. The first row is one the saved
			// ROW_FG rule colours; the second is one the rule does not colour.
			int scheme = row(rows, "PARM_ID", "SCHEME_UNIT_CONTROL_ENABLED");
			// The next check reads everything in one event-thread call. Column order and widths
			// must follow LAYOUT "PARM_ID:220;PARM_VAL:160". The matched row's foreground must
			// equal the rule colour, and the other row's foreground must equal the grid's own,
			// with every colour compared as "#RRGGBB".
			int other = row(rows, "PARM_ID", "DEFAULT_MAX_ROWS");
			// A row the rule does not match keeps the grid's own colour.
			assertEquals("PARM_ID 220|PARM_VAL 160|#CC0000|true", onEdt(() -> grid.getColumnModel().getColumn(0).getIdentifier() + " "
					+ grid.getColumnModel().getColumn(0).getWidth() + "|" + grid.getColumnModel().getColumn(1).getIdentifier() + " "
					+ grid.getColumnModel().getColumn(1).getWidth() + "|" + foreground(grid, scheme) + "|"
					+ foreground(grid, other).equals(String.format("#%06X", grid.getForeground().getRGB() & 0xFFFFFF))));
		}
	}

	@Test
	public void unitGridSchemesAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("unitGridSchemes")) {
			// Units 2 and 3 get owner rows whose UNIT_NUM equals their code. Without those rows
			// the screen would refuse U01 and U02 as it refuses X99.
			for (String[] unit : new String[][] { { "2", "U01", "Shop North" }, { "3", "U02", "Shop South" } }) {
				s.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
						+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')", new BigDecimal(unit[0]), unit[1], unit[2]);
				s.server.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (?, 1, ?, 'F')",
						new BigDecimal(unit[0]), unit[1]);
			}
			ScmUnitGridFrame frame = s.launch(ScmUnitGridFrame.class, null, null);
			DataSet schemes = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");

			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			// X99 is in neither table, so the screen shows a message dialog. answer presses OK and
			// returns the dialog's text.
			cell(table, current(schemes), "UNIT_CODE", "X99");
			assertEquals("Unknown Unit: X99", answer(JOptionPane.OK_OPTION));
			// After the dialog is dismissed, the same cell is retyped with a known code on the
			// same row.
			cell(table, current(schemes), "UNIT_CODE", "U01");
			cell(table, current(schemes), "ROW_FG", "#0000CC:PARM_ID LL 'SMS'");
			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			cell(table, current(schemes), "UNIT_CODE", "U02");
			cell(table, current(schemes), "LAYOUT", "PARM_ID:300");
			tool(frame, "SAVE");
			idle(frame);
			// The screen fills UNIT_NAME from the unit once a code is typed.
			assertEquals("U01|Shop North\nU02|Shop South\n", rows(schemes, "UNIT_CODE", "UNIT_NAME"));
			// The saved rows hold UNIT_ID (2 and 3), not the typed code. Each row keeps only the
			// field typed for it, and the other field stays null.
			assertEquals("2|#0000CC:PARM_ID LL 'SMS'|null\n3|null|PARM_ID:300\n",
					s.rows("SELECT UNIT_ID, ROW_FG, LAYOUT FROM SCM_UNIT_GRID WHERE GRID_ID = ? ORDER BY UNIT_ID", PARAMETERS));

			// go makes U01's record current, so DELETE and then SAVE remove only unit 2's row.
			go(schemes, "UNIT_CODE", "U01");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("3\n", s.rows("SELECT UNIT_ID FROM SCM_UNIT_GRID"));
		}
	}

	/** A unit typed by its number in the owner shows with its code, as the saved list shows it. */
	@Test
	public void aUnitTypedByItsNumberShowsItsCode() throws Exception {
		// The unit's code is U01 but its owner number is N01, so the typed text differs from what
		// the row shows.
		try (MasterScreens s = MasterScreens.start("unitNumberGrid")) {
			s.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (2, 'U01', 'Shop North', 'T', 1, 'T', 'A')");
			s.server.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (2, 1, 'N01', 'F')");
			ScmUnitGridFrame frame = s.launch(ScmUnitGridFrame.class, null, null);
			DataSet schemes = field(frame, "dataSet");
			tool(frame, "NEW");
			// Typing the owner number resolves to unit 2, and the row then shows its code and
			// name.
			cell(table(frame, "listTable"), current(schemes), "UNIT_CODE", "N01");
			assertEquals("U01|Shop North\n", rows(schemes, "UNIT_CODE", "UNIT_NAME"));
		}
	}

	@Test
	public void personnelGridSchemesAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("personnelGridSchemes")) {
			// Users 2 and 3 are added so that P01 and P02 resolve to personnel ids 2 and 3.
			s.server.addUser(2, "P01", "Ann Lee", "pw");
			s.server.addUser(3, "P02", "Bob Ma", "pw");
			ScmPersonnelGridFrame frame = s.launch(ScmPersonnelGridFrame.class, null, null);
			DataSet schemes = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");

			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			cell(table, current(schemes), "PRSNL_CODE", "ZZZ");
			assertEquals("Unknown Personnel: ZZZ", answer(JOptionPane.OK_OPTION));
			cell(table, current(schemes), "PRSNL_CODE", "P01");
			cell(table, current(schemes), "ROW_FG", "#008800:PARM_ID LL 'DEFAULT'");
			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			// SA is not added by this test, and the saved list shows it as personnel id 1 named
			// UNTITLED.
			cell(table, current(schemes), "PRSNL_CODE", "SA");
			cell(table, current(schemes), "LAYOUT", "PARM_ID:180");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("P01|Ann Lee\nSA|UNTITLED\n", rows(schemes, "PRSNL_CODE", "PRSNL_NAME"));
			// Ordered by PRSNL_ID, SA's row (id 1) comes before Ann's (id 2).
			assertEquals("1|null|PARM_ID:180\n2|#008800:PARM_ID LL 'DEFAULT'|null\n",
					s.rows("SELECT PRSNL_ID, ROW_FG, LAYOUT FROM SCM_PRSNL_GRID ORDER BY PRSNL_ID"));

			// The scheme passes from Ann to Bob.
			go(schemes, "PRSNL_CODE", "P01");
			// Retyping the code on a saved row moves that row: after SAVE, id 2 has no scheme and
			// id 3 holds Ann's rule.
			cell(table, current(schemes), "PRSNL_CODE", "P02");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("1|null\n3|#008800:PARM_ID LL 'DEFAULT'\n", s.rows("SELECT PRSNL_ID, ROW_FG FROM SCM_PRSNL_GRID ORDER BY PRSNL_ID"));
		}
	}

	@Test
	public void machineGridSchemesAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("machineGridSchemes")) {
			// Machines are keyed by their text MACH_ID. No owner row is needed, unlike units.
			for (String[] machine : new String[][] { { "TILL-01", "Back till" }, { "TILL-02", "Front till" } }) {
				s.server.execute("INSERT INTO SYS_MACHINE (MACH_ID, MACH_NAME, MACH_STATUS, CTRL_UNIT_ID) VALUES (?, ?, 'A', 1)", machine[0], machine[1]);
			}
			ScmMachineGridFrame frame = s.launch(ScmMachineGridFrame.class, null, null);
			DataSet schemes = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");

			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			cell(table, current(schemes), "MACH_ID", "NOPE");
			assertEquals("Unknown machine id: NOPE", answer(JOptionPane.OK_OPTION));
			cell(table, current(schemes), "MACH_ID", "TILL-01");
			cell(table, current(schemes), "ROW_BG", "#DDDDFF:PARM_ID LL 'CLIENT'");
			// The second machine is picked from the machine list.
			tool(frame, "NEW");
			cell(table, current(schemes), "GRID_ID", PARAMETERS);
			// pick opens the lookup dialog for the cell, and window returns the open JDialog.
			pick(table, current(schemes), "MACH_ID");
			JDialog machines = window(JDialog.class);
			AbstractButton refresh = ServiceScreens.button(machines, "Refresh");
			JTable list = find(machines, JTable.class).get(0);
			// Refresh is pressed once the list is ready for it (it is disabled while the list opens).
			waitFor(() -> {
				if (list.getRowCount() < 2 && refresh.isEnabled()) {
					refresh.doClick();
				}
				return list.getRowCount() >= 2;
			});
			// Selects the row whose first column reads TILL-02 on the event thread, because Swing
			// components must be changed there.
			onEdt(() -> {
				for (int r = 0; r < list.getRowCount(); r++) {
					if ("TILL-02".equals(String.valueOf(list.getValueAt(r, 0)))) {
						list.changeSelection(r, 0, false, false);
					}
				}
				return null;
			});
			// Select writes the chosen machine into the current row's MACH_ID. No ROW_BG is typed
			// for this row, so it is saved as null.
			press(machines, "Select");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("TILL-01|Back till\nTILL-02|Front till\n", rows(schemes, "MACH_ID", "MACH_NAME"));
			assertEquals("TILL-01|#DDDDFF:PARM_ID LL 'CLIENT'\nTILL-02|null\n",
					s.rows("SELECT MACH_ID, ROW_BG FROM SCM_MACH_GRID WHERE GRID_ID = ? ORDER BY MACH_ID", PARAMETERS));

			// DELETE removes TILL-01's row and SAVE stores the change, so only TILL-02 is left.
			go(schemes, "MACH_ID", "TILL-01");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("TILL-02\n", s.rows("SELECT MACH_ID FROM SCM_MACH_GRID"));
		}
	}

	/**
	 * Prepares the renderer for the cell at (row, 0) the way painting does, so any colour the
	 * scheme sets for the row shows in the component's foreground. The alpha bits are masked off
	 * before formatting. Example: an opaque colour with getRGB 0xFFCC0000, masked with 0xFFFFFF,
	 * gives 0xCC0000 and so "#CC0000".
	 */
	private static String foreground(JTable grid, int row) {
		Color colour = grid.prepareRenderer(grid.getCellRenderer(row, 0), row, 0).getForeground();
		return String.format("#%06X", colour.getRGB() & 0xFFFFFF);
	}

	/**
	 * Reads the DataSet's current row on the event thread, because the screens move it from there.
	 */
	private static int current(DataSet dataSet) throws Exception {
		return onEdt(dataSet::getRow);
	}
}
