/*
 * Drives the machine screen as a user would, through the Screens helper: each test starts its own
 * named session, opens the frame, refreshes, edits the frame's data set, fires actions or buttons
 * by name, waits with idle and then reads the database with s.value or s.count. The first test
 * takes machines through a missing-name refusal, a two-row save, a check code that is not
 * produced, a remark change, a per-machine parameter and a deletion. The second checks that
 * editing the key of a saved row and then deleting it deletes and audits the row under its saved
 * key.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.perform;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does it: machines added, changed and deleted with their parameters;
 * check-code generation stays refused without a licence.
 */
public class SysMachineFrameTest {

	@Test
	public void machinesAreAddedChangedAndDeleted() throws Exception {
		try (Screens s = Screens.start("machines")) {
			// Marks DEFAULT_MAX_ROWS with MACH_ENABLED = 'T'; the parameters step further down
			// locates that row in the frame's parameter data set and saves a machine value for it.
			s.server.execute("UPDATE SYS_PARAMETER SET MACH_ENABLED = 'T' WHERE PARM_ID = ?", "DEFAULT_MAX_ROWS");
			SysMachineFrame frame = s.open(SysMachineFrame::new);
			DataSet machines = field(frame, "dataSet");
			// Each action that loads or saves is followed by idle before the data set or the
			// tables are read.
			perform(frame, "refreshAction");
			idle(frame);

			perform(frame, "newAction");
			// Every direct edit of a data set in these tests goes through run.
			run(() -> {
				machines.setString("MACH_ID", "M01");
				machines.setString("MACH_STR", "STR-M01");
			});
			// MACH_NAME is still empty, so the save is refused; answer closes the dialog with OK
			// and returns its text, which names the missing field.
			perform(frame, "saveAction");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Machine name"));
			// The name goes into the same unsaved M01 row, so the next save stores both M01 and
			// M02.
			run(() -> machines.setString("MACH_NAME", "Front desk"));
			perform(frame, "newAction");
			run(() -> {
				machines.setString("MACH_ID", "M02");
				machines.setString("MACH_NAME", "Back office");
			});
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Front desk", s.value("SELECT MACH_NAME FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));
			// M02 is given no status here, yet it is stored as 'A'.
			assertEquals("A", s.value("SELECT MACH_STATUS FROM SYS_MACHINE WHERE MACH_ID = 'M02'"));

			// The service has no licence: no check code is made.
			assertTrue(locate(machines, "MACH_ID", "M01"));
			// idle follows each locate so that whatever the row change starts is finished before
			// the next step.
			idle(frame);
			press(frame, "generateCkcButton");
			// The message shown after the button is pressed is dismissed; the current row's
			// MACH_CKC stays null.
			answer(JOptionPane.OK_OPTION);
			assertTrue(machines.isNull("MACH_CKC"));

			run(() -> machines.setString("REMARKS", "Reception"));
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Reception", s.value("SELECT REMARKS FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));
			// The remark is saved, and the stored check code is still null.
			assertNull(s.value("SELECT MACH_CKC FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));

			// Parameters of the current machine.
			press(frame, "machPfToggleButton");
			// With the parameter panel now shown, the cursor moves to M02 and back, so M01 becomes
			// current again while the panel is visible before its parameters are read.
			assertTrue(locate(machines, "MACH_ID", "M02"));
			idle(frame);
			assertTrue(locate(machines, "MACH_ID", "M01"));
			idle(frame);
			DataSet parameters = field(frame, "inletDataSet");
			assertTrue(locate(parameters, "PARM_ID", "DEFAULT_MAX_ROWS"));
			run(() -> {
				parameters.setString("MACH_PARM_VAL", "300");
				// post commits the edit in the parameter data set before MachPfSaveAction stores
				// it.
				parameters.post();
			});
			perform(frame, "MachPfSaveAction");
			idle(frame);
			assertEquals("300", s.value("SELECT PARM_VAL FROM SYS_MACH_PF WHERE MACH_ID = 'M01' AND PARM_ID = 'DEFAULT_MAX_ROWS'"));

			assertTrue(locate(machines, "MACH_ID", "M02"));
			idle(frame);
			// Delete and save act on M02, the current row.
			perform(frame, "deleteAction");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_MACHINE WHERE MACH_ID = 'M02'"));
		}
	}

	@Test
	public void deletingAMachineWhoseIdWasChangedAuditsTheDeletedOne() throws Exception {
		try (Screens s = Screens.start("machineDeleteAudit")) {
			// M_OLD is inserted straight into the table, so it is already a saved row when the
			// screen loads it.
			s.server.execute("INSERT INTO SYS_MACHINE (MACH_ID, MACH_NAME, MACH_STATUS, CTRL_UNIT_ID) VALUES (?, ?, 'A', 1)",
					"M_OLD", "Old desk");
			SysMachineFrame frame = s.open(SysMachineFrame::new);
			DataSet machines = field(frame, "dataSet");
			perform(frame, "refreshAction");
			idle(frame);
			assertTrue(locate(machines, "MACH_ID", "M_OLD"));
			idle(frame);
			// The saved M_OLD is renamed to M_NEW, then deleted: the machine deleted is M_OLD.
			cell(table(frame, "listTable"), onEdt(machines::getRow), "MACH_ID", "M_NEW");
			perform(frame, "deleteAction");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_MACHINE WHERE MACH_ID = 'M_OLD'"));
			// The audit text names M_OLD, the key as saved, not the edited M_NEW.
			assertEquals("Delete machine: M_OLD", s.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = 'SYS_MACHINE_DELETE'"));
		}
	}
}
