/*
 * Saves and loads a grid's scheme through JdbTable.schemeStore once ScmGridHelper has been loaded,
 * then checks schemes per person. With SCHEME_PERSONNEL_CONTROL_ENABLED set, the administrator's
 * next save reads back for the administrator. A clerk listing through the ScmGridStore stub still
 * sees the earlier grid layout, and the clerk's own store is refused for lack of
 * SCM_PERSONNEL_GRID_MODIFY. BufferPool.clearBuffer precedes each load so that it reads the server
 * and not a cached copy.
 */
package com.jalratro.workbench.scheme.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.scheme.intf.ScmGridStore;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * A grid's layout and row colours saved from the grid ("Save layout", "Row colours")
 * through the store ScmGridHelper installs; with personnel schemes switched on, a user's own
 * scheme overrides the grid's scheme for that user only, and needs its privilege.
 */
class ScmGridHelperTest {

	private static final String GRID = "SYSPARAMETERFRAME.LISTTABLE";

	@Test
	void schemesPerGridAndPerPerson() throws Exception {
		try (TestServer wb = new TestServer("gridschemes").signIn()) {
			wb.addUser(2, "CLERK", "Clerk", "clerk1");
			// Loading this class puts the scheme store in place. Without it, the store calls below
			// would not go through ScmGridHelper.
			Class.forName(ScmGridHelper.class.getName());
			BufferPool.clearBuffer();

			JdbTable.schemeStore.save(GRID, scheme("PARM_ID:200;-SEQ_NUM"));
			BufferPool.clearBuffer();
			HashMap<String, Object> loaded = JdbTable.schemeStore.load(GRID);
			assertEquals("PARM_ID:200;-SEQ_NUM", loaded.get("LAYOUT"));
			assertEquals("#CC0000:PARM_ID LL 'GRID'", loaded.get("ROW_FG"));

			// From here on, saves are kept per person, so the next save does not replace the
			// grid's layout of 200.
			wb.setParameter("SCHEME_PERSONNEL_CONTROL_ENABLED", "T");
			JdbTable.schemeStore.save(GRID, scheme("PARM_ID:300"));
			BufferPool.clearBuffer();
			assertEquals("PARM_ID:300", JdbTable.schemeStore.load(GRID).get("LAYOUT"));

			ScmGridStore clerk = (ScmGridStore) new RMIProxy(wb.signIn("CLERK", "clerk1")).newStub(ScmGridStore.class);
			VariantHolder<Object> schemes = new VariantHolder<Object>(new TransientRecordSet());
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(clerk.list(schemes, error), error.value);
			RecordSet list = (RecordSet) schemes.value;
			// Finds the row whose GRID_ID is the grid, searching from row 0.
			int row = list.locate(0, "GRID_ID", GRID, 0);
			assertEquals("PARM_ID:200;-SEQ_NUM", list.getRecord(row).getField("LAYOUT").getString());

			// The clerk has no privilege rows, so store returns false and the error names the
			// missing right.
			assertFalse(clerk.store(GRID, scheme("PARM_ID:10"), error));
			assertTrue(error.value.contains("SCM_PERSONNEL_GRID_MODIFY"), error.value);
			// Leaves no cached scheme behind for later tests.
			BufferPool.clearBuffer();
		}
	}

	/**
	 * Every scheme built here has the same ROW_FG and an empty ROW_BG; only LAYOUT varies.
	 */
	private static HashMap<String, Object> scheme(String layout) {
		HashMap<String, Object> scheme = new HashMap<String, Object>();
		scheme.put("LAYOUT", layout);
		scheme.put("ROW_FG", "#CC0000:PARM_ID LL 'GRID'");
		scheme.put("ROW_BG", "");
		return scheme;
	}
}
