/*
 * Drives SysMachineFrame through one test. It adds two machines, writing values straight into the
 * data set, and checks that a save without a name is refused. It then checks that check-code
 * generation leaves MACH_CKC null, changes remarks, saves the DEFAULT_MAX_ROWS parameter for M01
 * from the parameter panel and deletes M02. Each check waits with idle before reading the
 * database.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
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
			// Only the machine flag is needed, since this screen edits only machine parameters.
			s.server.execute("UPDATE SYS_PARAMETER SET MACH_ENABLED = 'T' WHERE PARM_ID = ?", "DEFAULT_MAX_ROWS");
			SysMachineFrame frame = s.open(SysMachineFrame::new);
			DataSet machines = field(frame, "dataSet");
			perform(frame, "refreshAction");
			idle(frame);

			perform(frame, "newAction");
			run(() -> {
				machines.setString("MACH_ID", "M01");
				machines.setString("MACH_STR", "STR-M01");
			});
			perform(frame, "saveAction");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Machine name"));
			run(() -> machines.setString("MACH_NAME", "Front desk"));
			// M01 is still unsaved when the second row is started. The single save below writes
			// both, as the next two assertions show.
			perform(frame, "newAction");
			run(() -> {
				machines.setString("MACH_ID", "M02");
				machines.setString("MACH_NAME", "Back office");
			});
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Front desk", s.value("SELECT MACH_NAME FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));
			assertEquals("A", s.value("SELECT MACH_STATUS FROM SYS_MACHINE WHERE MACH_ID = 'M02'"));

			// The service has no licence: no check code is made.
			assertTrue(locate(machines, "MACH_ID", "M01"));
			idle(frame);
			press(frame, "generateCkcButton");
			// The box is only closed, and its text is not checked; the data set and the stored row
			// both keep MACH_CKC null.
			answer(JOptionPane.OK_OPTION);
			assertTrue(machines.isNull("MACH_CKC"));

			run(() -> machines.setString("REMARKS", "Reception"));
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Reception", s.value("SELECT REMARKS FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));
			assertNull(s.value("SELECT MACH_CKC FROM SYS_MACHINE WHERE MACH_ID = 'M01'"));

			// Parameters of the current machine.
			press(frame, "machPfToggleButton");
			assertTrue(locate(machines, "MACH_ID", "M02"));
			idle(frame);
			assertTrue(locate(machines, "MACH_ID", "M01"));
			idle(frame);
			DataSet parameters = field(frame, "inletDataSet");
			assertTrue(locate(parameters, "PARM_ID", "DEFAULT_MAX_ROWS"));
			run(() -> {
				parameters.setString("MACH_PARM_VAL", "300");
				parameters.post();
			});
			perform(frame, "MachPfSaveAction");
			idle(frame);
			assertEquals("300", s.value("SELECT PARM_VAL FROM SYS_MACH_PF WHERE MACH_ID = 'M01' AND PARM_ID = 'DEFAULT_MAX_ROWS'"));

			assertTrue(locate(machines, "MACH_ID", "M02"));
			idle(frame);
			perform(frame, "deleteAction");
			// deleteAction asks nothing here; only the following save removes the row, and the
			// zero count shows it is removed outright rather than marked.
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_MACHINE WHERE MACH_ID = 'M02'"));
		}
	}
}
