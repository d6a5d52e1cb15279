/*
 * Drives the role screen: two roles are created, one gets two privileges and a message template
 * through its side panels, the other is renamed, and the first is deleted. A selection is made by
 * locating a row in an unselected DataSet and performing the select action, then performing that
 * panel's own save action; the tables are counted only after idle.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does it: roles added, changed and deleted, with their privileges
 * and message templates.
 */
public class SysRoleFrameTest {

	@Test
	public void rolesAreAddedChangedAndDeleted() throws Exception {
		try (Screens s = Screens.start("roles")) {
			SysRoleFrame frame = s.open(SysRoleFrame::new);
			DataSet roles = field(frame, "dataSet");
			perform(frame, "refreshAction");
			idle(frame);

			perform(frame, "newAction");
			run(() -> roles.setString("DESCRIPTION", "Clerk"));
			perform(frame, "saveAction");
			// A role with only a description is refused with a message naming the role id.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Role id"));
			// The id goes onto the refused row, which is saved together with the next new row, so
			// the table then counts 2.
			run(() -> roles.setString("ROLE_ID", "CLERK"));
			perform(frame, "newAction");
			run(() -> {
				roles.setString("ROLE_ID", "AUDITOR");
				roles.setString("DESCRIPTION", "Auditor");
			});
			perform(frame, "saveAction");
			idle(frame);
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_ROLE"));

			// Privileges and message templates of the clerk.
			assertTrue(locate(roles, "ROLE_ID", "CLERK"));
			idle(frame);
			press(frame, "privToggle");
			idle(frame);
			DataSet selectable = field(frame, "unselectedPrivSet");
			// Each privilege is located in the unselected set and moved by SelectOneAction, so the
			// two moves give two grant rows for the role.
			for (String privilege : new String[] { "SYS_USER_VIEW", "SYS_OTA_APPROVE" }) {
				assertTrue(locate(selectable, "PRIV_ID", privilege));
				perform(frame, "SelectOneAction");
			}
			perform(frame, "SavePrivAction");
			idle(frame);
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_ROLE_PRIV WHERE ROLE_ID = 'CLERK'"));
			press(frame, "messageToggle");
			idle(frame);
			assertTrue(locate(field(frame, "unselectedMessageSet"), "MTP_ID", "SYS_OTA_APPLIED"));
			perform(frame, "SelectOneMessageAction");
			perform(frame, "SaveMessageAction");
			idle(frame);
			assertEquals("SYS_OTA_APPLIED", s.value("SELECT MTP_ID FROM SYS_ROLE_MTP WHERE ROLE_ID = 'CLERK'"));

			assertTrue(locate(roles, "ROLE_ID", "AUDITOR"));
			idle(frame);
			run(() -> roles.setString("DESCRIPTION", "Internal auditor"));
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Internal auditor", s.value("SELECT DESCRIPTION FROM SYS_ROLE WHERE ROLE_ID = 'AUDITOR'"));

			// Deleting the clerk takes its privilege grants with it.
			assertTrue(locate(roles, "ROLE_ID", "CLERK"));
			idle(frame);
			perform(frame, "deleteAction");
			perform(frame, "saveAction");
			idle(frame);
			// Reading ROLE_ID from the whole table yields the auditor only because it is the sole
			// role left.
			assertEquals("AUDITOR", s.value("SELECT ROLE_ID FROM SYS_ROLE"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_ROLE_PRIV WHERE ROLE_ID = 'CLERK'"));
		}
	}
}
