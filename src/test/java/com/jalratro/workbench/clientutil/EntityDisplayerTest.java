/*
 * Checks EntityDisplayer.defaultDisplayer against a test server: entity type UNIT with key HQ
 * opens a SysUnitFrame in Workbench.workArea whose list holds just that unit. Needs a display; the
 * work area window is closed in finally even after a failed assertion.
 */
package com.jalratro.workbench.clientutil;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.workArea;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysUnitFrame;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;

/**
 * An entity named by type and key (as an OTA log or an analysis row names it) opens in
 * its screen, showing only that row.
 */
class EntityDisplayerTest {

	@Test
	void aUnitOpensByItsCode() throws Exception {
		assumeDisplay();
		JFrame desktop = null;
		try (TestServer wb = new TestServer("entity").signIn()) {
			desktop = workArea();
			assertTrue(onEdt(() -> EntityDisplayer.defaultDisplayer.display(Workbench.workArea, "UNIT", null, "HQ")));

			// The frame is looked up among the work area's internal frames on the event thread; a
			// null result would fail at the find call below.
			SysUnitFrame frame = onEdt(() -> {
				for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
					if (f instanceof SysUnitFrame) {
						return (SysUnitFrame) f;
					}
				}
				return null;
			});
			JdbTable list = ServiceScreens.find(frame, JdbTable.class).get(0);
			// The list fills after display returns, so its row count is polled until exactly one
			// row shows.
			waitFor("the unit", () -> list.getRowCount() == 1);
			assertEquals("HQ", onEdt(() -> list.getDataSet().getString("UNIT_CODE")));

			// An entity type with no screen, ORDER, is expected to give false.
			assertFalse(onEdt(() -> EntityDisplayer.defaultDisplayer.display(Workbench.workArea, "ORDER", null, "HQ")));
		} finally {
			close(desktop);
		}
	}
}
