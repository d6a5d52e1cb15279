/*
 * Signs a ClientFrame in as a user without the privileges while every service control parameter is
 * on, then checks the static defaults that the sign-in sets. The parameters and the user are
 * stored on the server first. The connection and sign-in arguments go into Workbench.argTable, and
 * the frame signs itself in once it is shown. The finally block resets every static the sign-in
 * may have touched, because those statics are shared by all later tests in the JVM.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.ChartPanel;
import com.jalratro.workbench.panelbase.MdTablePanel;
import com.jalratro.workbench.reportservice.client.SysReportStation;

import org.junit.jupiter.api.Test;

/**
 * The services as a sign-in switches them on: ClientFrame's post-sign-in worker reads the
 * control parameters and the user's privileges into the grids' export/import and pipeline flags,
 * the pivot and chart panels' export/store flags, the grids' default file type, the address
 * editor's formula, and opens the report station. A user without the privileges loses them.
 */
class ServiceSwitchesTest {

	@Test
	void controlParametersNeedThePrivileges() throws Exception {
		assumeDisplay();
		String oldDirectory = System.getProperty("launch.directory");
		ClientFrame frame = null;
		try (TestServer wb = new TestServer("switches")) {
			// CLERK is the user without the privileges, so each enabled control must still leave
			// its flag off.
			wb.addUser(2, "CLERK", "Clerk", "clerk1");
			for (String id : new String[] { "GRID_EXPORT_CONTROL_ENABLED", "GRID_IMPORT_CONTROL_ENABLED",
					"DATA_PIPELINE_CONTROL_ENABLED", "MD_TABLE_EXPORT_CONTROL_ENABLED", "CHART_EXPORT_CONTROL_ENABLED",
					"REPORT_SERVICE_ENABLED" }) {
				wb.setParameter(id, "T");
			}
			// The suffix and the formula are asserted as stored, whatever the user's privileges.
			wb.setParameter("GRID_EXPORT_DEFAULT_SUFFIX", "xlsx");
			wb.setParameter("ADDRESS_EDITOR_FORMULA", "FIELDS=CITY+ADDRESS;CAPTIONS=City+Street");

			// The sign-in dialog signs in through a connection file of the launch directory.
			ToolWindows.connectionTo(wb);
			Workbench.argTable.clear();
			Workbench.argTable.setProperty("connection", "test");
			Workbench.argTable.setProperty("domainId", "HQ");
			Workbench.argTable.setProperty("userNumber", "CLERK");
			Workbench.argTable.setProperty("userPassword", "clerk1");
			Workbench.argTable.setProperty("autoSignIn", "T");
			BufferPool.clearBuffer();

			ClientFrame signedIn = onEdt(() -> {
				ClientFrame f = new ClientFrame();
				f.setSize(400, 300);
				f.setVisible(true);
				return f;
			});
			frame = signedIn;
			// Waiting on the formula as well as signedIn makes sure the post-sign-in settings have
			// been read, not just the sign-in done.
			waitFor("the sign-in and its settings", () -> signedIn.signedIn
					&& AddressEditor.formula.equals("FIELDS=CITY+ADDRESS;CAPTIONS=City+Street"));

			assertEquals("CLERK", Consumer.getDefaultConsumer().getEnv("USER_NUMBER"));
			assertFalse(JdbTable.defaultExportable);
			assertFalse(JdbTable.defaultImportable);
			assertFalse(JdbTable.defaultPipeOutputable);
			assertFalse(JdbTable.defaultPipeInputable);
			assertFalse(MdTablePanel.defaultExportable);
			assertFalse(MdTablePanel.defaultStorable);
			assertFalse(ChartPanel.defaultExportable);
			assertFalse(ChartPanel.defaultStorable);
			assertEquals("xlsx", JdbTable.defaultExportFileSuffix);
			// The report station is expected open even for this user.
			assertEquals(true, SysReportStation.defaultInstance.isOpen());
		} finally {
			if (frame != null) {
				ToolWindows.closeClient(frame);
			}
			// Restores the values given here, true for the flags, null for file settings and the
			// column setter, an empty formula and zero max rows; some of these fields the test
			// never asserts, so they are reset as well.
			SysReportStation.defaultInstance.close();
			JdbTable.defaultExportable = true;
			JdbTable.defaultImportable = true;
			JdbTable.defaultPipeOutputable = true;
			JdbTable.defaultPipeInputable = true;
			JdbTable.defaultPipeOutMapEditable = true;
			JdbTable.defaultPipeInMapEditable = true;
			JdbTable.defaultExportFileSuffix = null;
			JdbTable.defaultImportFileSuffix = null;
			JdbTable.defaultExportDirectory = null;
			JdbTable.defaultImportDirectory = null;
			JdbTable.columnConditionSetter = null;
			MdTablePanel.defaultExportable = true;
			MdTablePanel.defaultStorable = true;
			ChartPanel.defaultExportable = true;
			ChartPanel.defaultStorable = true;
			AddressEditor.formula = "";
			MasterDetailFrame.DEFAULT_MAX_ROWS = 0;
			SingleDataSetFrame.DEFAULT_MAX_ROWS = 0;
			Workbench.argTable.clear();
			BufferPool.clearBuffer();
			ToolWindows.launchDirectory(oldDirectory);
		}
	}
}
