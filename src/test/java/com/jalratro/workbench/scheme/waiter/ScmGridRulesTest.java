/*
 * Checks the rules under the grid scheme screens using a signed-in test server. It checks which
 * level a load returns, where JdbTable.schemeStore saves, what renaming or deleting a grid through
 * the ScmGrid stub does to its overrides, and which rights ScmUnitGrid flush checks. Levels are
 * switched on with system parameters, and rows are seeded by SQL. The scheme helper clears
 * BufferPool before each load, so every result reflects the rows and parameters as they stand.
 */
package com.jalratro.workbench.scheme.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.scheme.client.ScmGridHelper;
import com.jalratro.workbench.scheme.intf.ScmGrid;
import com.jalratro.workbench.scheme.intf.ScmUnitGrid;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The rules beneath the grid scheme screens: which level's scheme a grid shows
 * (machine over personnel over unit over the grid's own, only for the levels switched on), where a
 * scheme saved from a grid goes, what a grid scheme's deletion takes with it, and the rights each
 * kind of change needs.
 */
public class ScmGridRulesTest {

	/**
	 * All seeded rows and every load use this one grid id.
	 */
	private static final String GRID = "SYSCODEFRAME.LISTTABLE";

	@Test
	public void theMostSpecificLevelSwitchedOnWins() throws Exception {
		try (TestServer wb = new TestServer("schemeLevels").signIn()) {
			Class.forName(ScmGridHelper.class.getName());
			// One row per level, each marked by its own colour and layout value, so every result
			// shows which level each field came from.
			wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_FG, ROW_BG, LAYOUT) VALUES (?, '#000001:A', '#000002:A', 'CODE:10')", GRID);
			wb.execute("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, ROW_FG, LAYOUT) VALUES (?, 1, '#000011:U', 'CODE:20')", GRID);
			// An empty colour falls through to the next level; an empty layout does not.
			wb.execute("INSERT INTO SCM_PRSNL_GRID (GRID_ID, PRSNL_ID, ROW_FG, LAYOUT) VALUES (?, 1, '', '')", GRID);
			// The machine row is keyed by this client's machine id, so it matches the session that
			// loads the scheme.
			wb.execute("INSERT INTO SCM_MACH_GRID (GRID_ID, MACH_ID, ROW_BG) VALUES (?, ?, '#000044:M')", GRID, ClientInformation.getMachineId());

			// With no level switched on, only the grid's own row counts.
			assertEquals("#000001:A|#000002:A|CODE:10", scheme());
			wb.setParameter("SCHEME_UNIT_CONTROL_ENABLED", "T");
			// The unit level supplies ROW_FG and LAYOUT, and ROW_BG, which the unit row leaves
			// null, comes from the grid.
			assertEquals("#000011:U|#000002:A|CODE:20", scheme());
			wb.setParameter("SCHEME_PERSONNEL_CONTROL_ENABLED", "T");
			// The person's empty ROW_FG gives way to the unit's, but the person's empty LAYOUT
			// wins. It prints as "" rather than "null".
			assertEquals("#000011:U|#000002:A|", scheme());
			wb.setParameter("SCHEME_MACHINE_CONTROL_ENABLED", "T");
			// The machine row supplies only ROW_BG, so ROW_FG and LAYOUT still come from the lower
			// levels.
			assertEquals("#000011:U|#000044:M|", scheme());
			// Another unit's scheme is not this session's.
			wb.execute("UPDATE SCM_UNIT_GRID SET UNIT_ID = 2");
			// With the unit row moved to unit 2, the unit level no longer matches, and ROW_FG
			// falls back to the grid's own.
			assertEquals("#000001:A|#000044:M|", scheme());
			BufferPool.clearBuffer();
		}
	}

	@Test
	public void aSavedSchemeGoesToTheMostSpecificLevelAndAnEmptyOneFallsBack() throws Exception {
		try (TestServer wb = new TestServer("schemeSaving").signIn()) {
			Class.forName(ScmGridHelper.class.getName());
			// Clears any scheme cached by an earlier test before saving.
			BufferPool.clearBuffer();
			wb.setParameter("SCHEME_PERSONNEL_CONTROL_ENABLED", "T");
			wb.setParameter("SCHEME_MACHINE_CONTROL_ENABLED", "T");
			wb.execute("INSERT INTO SCM_PRSNL_GRID (GRID_ID, PRSNL_ID, LAYOUT) VALUES (?, 1, 'CODE:30')", GRID);

			// Two colour rules, one per line, as a grid's row colour dialog saves them.
			String rules = "#0000FF:CODE_TYPE LL 'SYS'\n#00AA00:CODE_TYPE LL 'SMS'";
			// With the machine level on, the save goes to the machine row and not to the person
			// row seeded above.
			JdbTable.schemeStore.save(GRID, map(rules, "", "CODE:40"));
			// The grid had no scheme of its own: an empty one is made for the machine's to be read.
			assertEquals(1, wb.queryInt("SELECT COUNT(*) FROM SCM_GRID WHERE ROW_FG IS NULL AND ROW_BG IS NULL AND LAYOUT IS NULL"));
			// Both rules stay in one ROW_FG value, newline included.
			assertEquals(rules, wb.queryString("SELECT ROW_FG FROM SCM_MACH_GRID WHERE GRID_ID = ? AND MACH_ID = ?", GRID,
					ClientInformation.getMachineId()));
			// The person's layout is left as it was.
			assertEquals("CODE:30", wb.queryString("SELECT LAYOUT FROM SCM_PRSNL_GRID WHERE GRID_ID = ?", GRID));
			BufferPool.clearBuffer();
			// The load returns the machine's rules and layout, and ROW_BG comes back as the empty
			// string.
			assertEquals(rules + "||CODE:40", scheme());

			// Saving an empty scheme removes the machine's, and the person's shows again.
			JdbTable.schemeStore.save(GRID, map("", "", ""));
			// An all-empty save deletes the machine's row rather than keeping a blank one.
			assertEquals(0, wb.queryInt("SELECT COUNT(*) FROM SCM_MACH_GRID"));
			BufferPool.clearBuffer();
			// With the machine row gone, the person's layout CODE:30 shows again.
			assertEquals("||CODE:30", scheme());
			BufferPool.clearBuffer();
		}
	}

	@Test
	public void aGridSchemeTakesItsOverridesAlong() throws Exception {
		try (TestServer wb = new TestServer("schemeOverrides").signIn()) {
			// The grid row plus one override at each level: unit, person and machine.
			wb.execute("INSERT INTO SCM_GRID (GRID_ID, ROW_FG) VALUES (?, '#000001:A')", GRID);
			wb.execute("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, LAYOUT) VALUES (?, 1, 'CODE:20')", GRID);
			wb.execute("INSERT INTO SCM_PRSNL_GRID (GRID_ID, PRSNL_ID, LAYOUT) VALUES (?, 1, 'CODE:30')", GRID);
			wb.execute("INSERT INTO SCM_MACH_GRID (GRID_ID, MACH_ID, LAYOUT) VALUES (?, 'TILL-01', 'CODE:40')", GRID);
			ScmGrid grids = wb.stub(ScmGrid.class);
			VariantHolder<String> error = new VariantHolder<String>();
			RecordSet list = list(grids, error);

			// A renamed grid id is renamed in the overrides too.
			Record renamed = (Record) list.getRecord(0).clone();
			renamed.getField("GRID_ID").setString("SYSCODEFRAME.DETAILTABLE");
			DeltaRecordSet change = new DeltaRecordSet(list.getFormat());
			change.append(0, DeltaRecordSet.STATE_MODIFIED, renamed, list.getRecord(0));
			assertTrue(grids.flush(change, new VariantHolder<Object>(), error), error.value);
			// The outer FROM gives a row only if the renamed grid exists. The three subqueries
			// count every override, so 1+1+1=3 means all of them followed the rename.
			assertEquals(3, wb.queryInt("SELECT (SELECT COUNT(*) FROM SCM_UNIT_GRID) + (SELECT COUNT(*) FROM SCM_PRSNL_GRID)"
					+ " + (SELECT COUNT(*) FROM SCM_MACH_GRID) FROM SCM_GRID WHERE GRID_ID = 'SYSCODEFRAME.DETAILTABLE'"));
			// No unit override is left under the old id.
			assertEquals(0, wb.queryInt("SELECT COUNT(*) FROM SCM_UNIT_GRID WHERE GRID_ID = 'SYSCODEFRAME.LISTTABLE'"));

			// The list is read again so that record 0 is the renamed grid.
			list = list(grids, error);
			DeltaRecordSet deletion = new DeltaRecordSet(list.getFormat());
			deletion.append(0, DeltaRecordSet.STATE_DELETED, list.getRecord(0), list.getRecord(0));
			assertTrue(grids.flush(deletion, new VariantHolder<Object>(), error), error.value);
			// Deleting the grid takes its overrides with it, so all four tables are empty.
			assertEquals(0, wb.queryInt("SELECT (SELECT COUNT(*) FROM SCM_UNIT_GRID) + (SELECT COUNT(*) FROM SCM_PRSNL_GRID)"
					+ " + (SELECT COUNT(*) FROM SCM_MACH_GRID) + (SELECT COUNT(*) FROM SCM_GRID)"));
		}
	}

	@Test
	public void eachKindOfChangeNeedsItsOwnRight() throws Exception {
		try (TestServer wb = new TestServer("schemeRights").signIn()) {
			wb.addUser(2, "CLERK", "Clerk", "clerk1");
			// The clerk may view and add unit schemes but has no right to delete them.
			wb.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (2, 1, 'SCM_UNIT_GRID_VIEW', 'T')");
			wb.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (2, 1, 'SCM_UNIT_GRID_ADD', 'T')");
			wb.execute("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, LAYOUT) VALUES (?, 1, 'CODE:20')", GRID);
			ScmUnitGrid clerk = (ScmUnitGrid) new RMIProxy(wb.signIn("CLERK", "clerk1")).newStub(ScmUnitGrid.class);
			VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
			VariantHolder<String> error = new VariantHolder<String>();
			// A null first argument lists the unit schemes without narrowing them, so the seeded
			// row is record 0.
			assertTrue(clerk.list(null, result, error), error.value);
			RecordSet list = (RecordSet) result.value;
			Record added = new Record(list.getFormat());
			added.getField("GRID_ID").setString("SYSPARAMETERFRAME.LISTTABLE");
			added.getField("UNIT_ID").setNumber(BigDecimal.ONE);

			// One delta holds an add the clerk may make and a delete the clerk may not.
			DeltaRecordSet addAndDelete = new DeltaRecordSet(list.getFormat());
			addAndDelete.append(0, DeltaRecordSet.STATE_ADDED, added, null);
			addAndDelete.append(1, DeltaRecordSet.STATE_DELETED, list.getRecord(0), list.getRecord(0));
			// The whole flush is refused because of the delete, and the error names the right that
			// is lacking.
			assertFalse(clerk.flush(addAndDelete, new VariantHolder<Object>(), error));
			assertTrue(error.value.contains("SCM_UNIT_GRID_DELETE"), error.value);
			// Only the seeded grid id is listed, so the add in the refused flush was not stored
			// either.
			assertEquals("SYSCODEFRAME.LISTTABLE", wb.queryString("SELECT LISTAGG(GRID_ID, ',') FROM SCM_UNIT_GRID"));

			DeltaRecordSet addOnly = new DeltaRecordSet(list.getFormat());
			addOnly.append(0, DeltaRecordSet.STATE_ADDED, added, null);
			// The same add on its own passes, leaving two unit scheme rows.
			assertTrue(clerk.flush(addOnly, new VariantHolder<Object>(), error), error.value);
			assertEquals(2, wb.queryInt("SELECT COUNT(*) FROM SCM_UNIT_GRID"));
		}
	}

	/**
	 * Lists every grid scheme through the stub, failing the test with the server's error if the
	 * call is refused.
	 */
	private static RecordSet list(ScmGrid grids, VariantHolder<String> error) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
		assertTrue(grids.list(null, result, error), error.value);
		return (RecordSet) result.value;
	}

	/** The grid's scheme as a grid loads it: "ROW_FG|ROW_BG|LAYOUT". */
	private static String scheme() {
		// Clears the cache first so each call loads with the current parameters and rows.
		BufferPool.clearBuffer();
		HashMap<String, Object> scheme = JdbTable.schemeStore.load(GRID);
		return scheme.get("ROW_FG") + "|" + scheme.get("ROW_BG") + "|" + scheme.get("LAYOUT");
	}

	/**
	 * Builds a scheme map from the three fields the store saves.
	 */
	private static HashMap<String, Object> map(String rowFg, String rowBg, String layout) {
		HashMap<String, Object> scheme = new HashMap<String, Object>();
		scheme.put("ROW_FG", rowFg);
		scheme.put("ROW_BG", rowBg);
		scheme.put("LAYOUT", layout);
		return scheme;
	}
}
