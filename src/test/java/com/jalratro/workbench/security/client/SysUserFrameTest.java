/*
 * Drives the user screen, its privilege dialogs and the bulk-load screen as an administrator
 * would, then checks the user and personnel tables. Fields on the user screen are typed by name
 * and saved through the frame's actions, and confirmations and messages are answered in the order
 * the screen raises them. The grant test moves rows between the available and selected tables of
 * SysUserPaDialog, found with window after the action opens it, and handles the date dialog the
 * same way. The bulk test fills listDataSet rows and generates users from them, after which the
 * list is empty.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.perform;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static com.jalratro.workbench.security.client.Screens.select;
import static com.jalratro.workbench.security.client.Screens.type;
import static com.jalratro.workbench.security.client.Screens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does them: users added, changed and deleted in the user
 * screen, privileges and roles granted to a user with a privilege date formula, and users created
 * in bulk.
 */
public class SysUserFrameTest {

	/**
	 * String.format fills the %s with a personnel column, and the ? is bound to the personnel
	 * number; the join through the owner table finds the person by that number.
	 */
	private static final String PERSON = "SELECT P.%s FROM SYS_PRSNL P JOIN SYS_PRSNL_OWNER O ON O.PRSNL_ID = P.PRSNL_ID WHERE O.PRSNL_NUM = ?";

	@Test
	public void usersAreAddedChangedAndDeleted() throws Exception {
		try (Screens s = Screens.start("users")) {
			SysUserFrame frame = s.open(SysUserFrame::new);
			DataSet users = field(frame, "masterDataSet");
			perform(frame, "refreshAction");
			idle(frame);

			perform(frame, "newAction");
			type(frame, "userCodeField", "U001");
			// Typing the user code fills the user number field with the same text.
			assertEquals("U001", ((JTextField) field(frame, "userNumField")).getText());
			perform(frame, "saveAction");
			// Without a user name the save is refused with a message naming that field.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("User name"));
			type(frame, "userNameField", "Alice Smith");
			type(frame, "mobileNumField", "13900000001");
			perform(frame, "saveAction");
			idle(frame);
			perform(frame, "newAction");
			type(frame, "userCodeField", "U002");
			type(frame, "userNameField", "Bob Jones");
			perform(frame, "saveAction");
			idle(frame);
			// The personnel fields of the screen are the user's personnel record.
			assertEquals("13900000001", s.value(String.format(PERSON, "MOBILE_NUM"), "U001"));
			// The second user's personnel status is A, although the test never set it.
			assertEquals("A", s.value(String.format(PERSON, "PRSNL_STATUS"), "U002"));

			assertTrue(locate(users, "USER_CODE", "U001"));
			idle(frame);
			type(frame, "mobileNumField", "13900000011");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("13900000011", s.value(String.format(PERSON, "MOBILE_NUM"), "U001"));

			assertTrue(locate(users, "USER_CODE", "U002"));
			idle(frame);
			perform(frame, "deleteAction");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Deleting leaves the user row in place with status D; the join matches personnel id
			// to user id so the row can be found by number.
			assertEquals("D", s.value("SELECT U.USER_STATUS FROM SYS_USER U JOIN SYS_PRSNL_OWNER O ON O.PRSNL_ID = U.USER_ID WHERE O.PRSNL_NUM = 'U002'"));

			// The administrator of the domain stays.
			assertTrue(locate(users, "USER_CODE", "SA"));
			idle(frame);
			perform(frame, "deleteAction");
			answer(JOptionPane.YES_OPTION);
			// The confirmation is answered yes, then the refusal saying the user can not be
			// deleted is answered OK, and the status stays A.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("can not be deleted"));
			idle(frame);
			assertEquals("A", s.value("SELECT USER_STATUS FROM SYS_USER WHERE USER_ID = 1"));
		}
	}

	@Test
	public void privilegesAndRolesAreGrantedToAUser() throws Exception {
		try (Screens s = Screens.start("userPrivileges")) {
			s.server.addUser(10, "U010", "Tom Grant", "secret");
			s.server.execute("INSERT INTO SYS_ROLE (ROLE_ID, DESCRIPTION) VALUES (?, ?)", "CLERK", "Clerk");
			SysUserFrame frame = s.open(SysUserFrame::new);
			perform(frame, "refreshAction");
			idle(frame);
			assertTrue(locate(field(frame, "masterDataSet"), "USER_CODE", "U010"));
			idle(frame);

			perform(frame, "PrivilegeAction");
			SysUserPaDialog dialog = window(SysUserPaDialog.class);
			idle(dialog);
			select(dialog, "availPrivTable", "PRIV_ID", "SYS_MACHINE_VIEW");
			press(dialog, "privMoveLeftButton");
			JTabbedPane tabs = field(dialog, "tabbedPane");
			run(() -> tabs.setSelectedComponent((Component) field(dialog, "rolePanel")));
			select(dialog, "availRoleTable", "ROLE_ID", "CLERK");
			press(dialog, "roleMoveLeftButton");
			press(dialog, "saveButton");
			idle(dialog);
			// The privilege moved left is stored with UNLIMITED set to T.
			assertEquals("T", s.value("SELECT UNLIMITED FROM SYS_USER_PRIV WHERE USER_ID = 10 AND PRIV_ID = 'SYS_MACHINE_VIEW'"));
			assertEquals("CLERK", s.value("SELECT ROLE_ID FROM SYS_USER_ROLE WHERE USER_ID = 10"));

			select(dialog, "selRoleTable", "ROLE_ID", "CLERK");
			press(dialog, "roleMoveRightButton");
			press(dialog, "saveButton");
			idle(dialog);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_USER_ROLE WHERE USER_ID = 10"));
			// After one privilege grant, one role grant and one role removal, the user has three
			// rows in SYS_USER_PA.
			assertEquals(3, s.count("SELECT COUNT(*) FROM SYS_USER_PA WHERE USER_ID = 10"));

			// Two units moved at once are the two selected ones.
			run(() -> tabs.setSelectedComponent((Component) field(dialog, "privilegePanel")));
			for (int u = 2; u <= 4; u++) {
				// Units 2 to 4 get codes U02 to U04, all shared and controlled by unit 1, so after
				// the refresh three units are unselected.
				s.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, UNIT_STATUS) VALUES (?, ?, ?, 'T', 1, 'A')", u, "U0" + u, "Unit " + u);
				s.server.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (?, 1, ?, 'F')", u, "U0" + u);
			}
			press(dialog, "refreshButton");
			idle(dialog);
			JdbTable units = field(dialog, "unselPrivUnitTable");
			run(() -> {
				// Rows 0 and 2 are selected and moved together; the one left is U03, the middle of
				// the three.
				units.setRowSelectionInterval(0, 0);
				units.addRowSelectionInterval(2, 2);
			});
			press(dialog, "privUnitMoveLeftButton");
			assertEquals(1, units.getDataSet().getRowCount());
			assertTrue(locate(units.getDataSet(), "UNIT_CODE", "U03"));
			press(dialog, "closeButton");

			perform(frame, "PrivDateFmlAction");
			SysUserPrivilegeDateDialog dates = window(SysUserPrivilegeDateDialog.class);
			idle(dates);
			JTextField formula = field(dates, "privDateFmlField");
			run(() -> {
				formula.setText("20261201");
				// setText fires no key event, so one key press is dispatched the way typing would
				// send it.
				formula.dispatchEvent(new KeyEvent(formula, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_1, '1'));
			});
			press(dates, "saveButton");
			idle(dates);
			assertEquals("20261201", s.value("SELECT PRIV_DATE_FML FROM SYS_USER WHERE USER_ID = 10"));
		}
	}

	@Test
	public void usersAreCreatedInBulk() throws Exception {
		try (Screens s = Screens.start("userLoad")) {
			SysUserLoadFrame frame = s.open(SysUserLoadFrame::new);
			DataSet rows = field(frame, "listDataSet");
			perform(frame, "NewAction");
			run(() -> rows.setString("USER_CODE", "U020"));
			perform(frame, "GenerateAction");
			// The first row has no user number, so generation is refused with a message naming it.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("User number"));
			run(() -> {
				rows.setString("USER_NUM", "U020");
				rows.setString("USER_NAME", "Dave Load");
				rows.post();
			});
			perform(frame, "NewAction");
			run(() -> {
				rows.setString("USER_CODE", "U021");
				rows.setString("USER_NUM", "U021");
				rows.setString("USER_NAME", "Erin Load");
				rows.setString("MENU_ID", "DEFAULT");
				rows.post();
			});
			perform(frame, "GenerateAction");
			answer(JOptionPane.OK_OPTION);
			idle(frame);
			// After generation the list is empty, and each row has become a user with a personnel
			// record; the second row's menu id is kept.
			assertEquals(0, rows.getRowCount());
			assertEquals("Dave Load", s.value(String.format(PERSON, "FULL_NAME"), "U020"));
			assertEquals("DEFAULT", s.value("SELECT U.MENU_ID FROM SYS_USER U JOIN SYS_PRSNL_OWNER O ON O.PRSNL_ID = U.USER_ID WHERE O.PRSNL_NUM = 'U021'"));
		}
	}
}
