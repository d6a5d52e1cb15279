/*
 * Runs the privilege screen the way an administrator does, using the Screens and MasterScreens
 * helpers. Each test opens a fresh session, refreshes the frame, edits its data sets or grid,
 * fires actions and toggles by name, waits with idle and then checks the tables by SQL. The main
 * test saves two privileges in one go after a missing-scope refusal, changes a scope, and adds a
 * dependency and a role grant in side panels. It then lists the privilege's users and deletes the
 * privilege together with its dependencies and grants. Two shorter tests cover the audit of a
 * delete after a key edit, and the side panel staying hidden until a toggle is pressed.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.perform;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does it: privileges added, changed and deleted, with the
 * privileges they depend on and the roles holding them.
 */
public class SysPrivilegeFrameTest {

	@Test
	public void privilegesAreAddedChangedAndDeleted() throws Exception {
		try (Screens s = Screens.start("privileges")) {
			// The CLERK role is seeded so that it appears among the unselected roles in the role
			// panel later on.
			s.server.execute("INSERT INTO SYS_ROLE (ROLE_ID, DESCRIPTION) VALUES (?, ?)", "CLERK", "Clerk");
			SysPrivilegeFrame frame = s.open(SysPrivilegeFrame::new);
			DataSet privileges = field(frame, "dataSet");
			perform(frame, "refreshAction");
			idle(frame);

			perform(frame, "newAction");
			run(() -> {
				privileges.setString("PRIV_ID", "TEST_REPORT_VIEW");
				privileges.setString("DESCRIPTION", "View test reports");
			});
			perform(frame, "saveAction");
			// PRIV_SCP was never set, so the save is refused, and the dialog text names the
			// privilege scope.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Privilege scope"));
			// The scope goes into the pending TEST_REPORT_VIEW row; the second new row then
			// carries its own scope, so one save stores both rows, which the count of 2 confirms.
			run(() -> privileges.setString("PRIV_SCP", "BT"));
			perform(frame, "newAction");
			run(() -> {
				privileges.setString("PRIV_ID", "TEST_REPORT_PRINT");
				privileges.setString("DESCRIPTION", "Print test reports");
				privileges.setString("PRIV_SCP", "OL");
			});
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_PRIVILEGE WHERE PRIV_ID LIKE 'TEST_REPORT_%'"));

			assertTrue(locate(privileges, "PRIV_ID", "TEST_REPORT_PRINT"));
			idle(frame);
			// Changing PRIV_SCP from OL to BT on the located row checks that an update of a saved
			// row is written.
			run(() -> privileges.setString("PRIV_SCP", "BT"));
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("BT", s.value("SELECT PRIV_SCP FROM SYS_PRIVILEGE WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));

			// Printing depends on viewing.
			press(frame, "privDepToggle");
			idle(frame);
			perform(frame, "NewDepAction");
			DataSet dependencies = field(frame, "privDepDataSet");
			run(() -> {
				dependencies.setString("DEP_PRIV_ID", "TEST_REPORT_VIEW");
				// post commits the new dependency row before savePrivDepButton saves it.
				dependencies.post();
			});
			press(frame, "savePrivDepButton");
			idle(frame);
			assertEquals("TEST_REPORT_VIEW", s.value("SELECT DEP_PRIV_ID FROM SYS_PRIV_DEP WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));

			// The role CLERK holds it.
			press(frame, "roleToggle");
			idle(frame);
			// CLERK is made current in the unselected roles before SelOneAction is performed;
			// after saveRoleButton, SYS_ROLE_PRIV holds CLERK for the privilege.
			assertTrue(locate(field(frame, "unselRoleDataSet"), "ROLE_ID", "CLERK"));
			perform(frame, "SelOneAction");
			press(frame, "saveRoleButton");
			idle(frame);
			assertEquals("CLERK", s.value("SELECT ROLE_ID FROM SYS_ROLE_PRIV WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));

			// The users holding it are listed as soon as their panel is shown.
			s.server.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) SELECT USER_ID, OWNER_ID, 'TEST_REPORT_PRINT', 'T' FROM SYS_USER");
			press(frame, "usersToggle");
			idle(frame);
			DataSet users = field(frame, "usersDataSet");
			// The row count is read on the event thread through onEdt.
			assertEquals(1, (int) onEdt(users::getRowCount));

			// Deleting a privilege takes its dependencies and role grants with it.
			perform(frame, "deleteAction");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PRIVILEGE WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PRIV_DEP WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_ROLE_PRIV WHERE PRIV_ID = 'TEST_REPORT_PRINT'"));
		}
	}

	@Test
	public void deletingAPrivilegeWhoseIdWasChangedAuditsTheDeletedOne() throws Exception {
		try (Screens s = Screens.start("privilegeDeleteAudit")) {
			// TEST_OLD is inserted directly, so it is a saved row when the screen loads it.
			s.server.execute("INSERT INTO SYS_PRIVILEGE (PRIV_ID, DESCRIPTION, PRIV_SCP, PRIV_TYPE) VALUES (?, ?, 'BT', 'SYS')",
					"TEST_OLD", "Old right");
			SysPrivilegeFrame frame = s.open(SysPrivilegeFrame::new);
			DataSet privileges = field(frame, "dataSet");
			perform(frame, "refreshAction");
			idle(frame);
			assertTrue(locate(privileges, "PRIV_ID", "TEST_OLD"));
			idle(frame);
			// The saved TEST_OLD is renamed to TEST_NEW, then deleted: the privilege deleted is TEST_OLD.
			cell(table(frame, "listTable"), onEdt(privileges::getRow), "PRIV_ID", "TEST_NEW");
			perform(frame, "deleteAction");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PRIVILEGE WHERE PRIV_ID = 'TEST_OLD'"));
			// The audit entry names TEST_OLD, the key as saved, not TEST_NEW.
			assertEquals("Delete privilege: TEST_OLD", s.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = 'SYS_PRIVILEGE_DELETE'"));
		}
	}

	/** The screen opens without a side panel; a tool-bar toggle shows one. */
	@Test
	public void theSidePanelWaitsForAToggle() throws Exception {
		try (Screens s = Screens.start("privilegePanel")) {
			SysPrivilegeFrame frame = s.open(SysPrivilegeFrame::new);
			JPanel inlet = field(frame, "inletPanel");
			perform(frame, "refreshAction");
			idle(frame);
			// After the refresh no panel has been toggled on, so the inlet panel is not showing;
			// isShowing is read on the event thread.
			assertFalse(onEdt(inlet::isShowing));
			press(frame, "roleToggle");
			idle(frame);
			assertTrue(onEdt(inlet::isShowing));
		}
	}
}
