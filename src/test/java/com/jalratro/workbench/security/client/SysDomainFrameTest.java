/*
 * Two tests drive SysDomainFrame against its stored rows. The first adds two domains, checks that
 * a save without a unit name is refused, renames one domain and deletes the other, reading back
 * the unit, the domain's administrator user and their status. The second opens the unit privilege
 * dialog from the HQ domain, moves privileges and a role between tables, saves, reads the grant
 * log and cancels an unsaved move. It then saves a privilege date formula through its own dialog.
 * Each step waits with idle on the frame or dialog it acted on before checking the database.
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

import com.borland.dx.dataset.DataSet;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * As the administrator does them in the domain screen: domains added, changed
 * and deleted, and privileges and roles granted to a domain unit with its privilege date formula.
 */
public class SysDomainFrameTest {

	@Test
	public void domainsAreAddedChangedAndDeleted() throws Exception {
		try (Screens s = Screens.start("domains")) {
			SysDomainFrame frame = s.open(SysDomainFrame::new);
			DataSet domains = field(frame, "masterDataSet");
			perform(frame, "refreshAction");
			idle(frame);
			// The starting data holds one domain, HQ, which the second test reads as UNIT_ID 1.
			assertEquals(1, domains.getRowCount());

			// A new unit code makes a new unit, which needs a name.
			perform(frame, "newAction");
			type(frame, "unitCodeField", "BR1");
			// The unit code typed with Enter also shows in domainIdField at once.
			assertEquals("BR1", ((JTextField) field(frame, "domainIdField")).getText());
			perform(frame, "saveAction");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Unit name"));
			type(frame, "unitNameField", "Branch One");
			perform(frame, "saveAction");
			idle(frame);
			// The second domain gets both its code and its name before its save, so it saves
			// without a message.
			perform(frame, "newAction");
			type(frame, "unitCodeField", "BR2");
			type(frame, "unitNameField", "Branch Two");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Branch One", s.value("SELECT U.UNIT_NAME FROM SYS_DOMAIN D JOIN SYS_UNIT U ON U.UNIT_ID = D.UNIT_ID WHERE D.DOMAIN_ID = 'BR1'"));
			// Each domain gets its own administrator, user <unit code>SA of the new unit.
			assertEquals("A", s.value("SELECT U.USER_STATUS FROM SYS_DOMAIN D JOIN SYS_USER U ON U.USER_ID = D.SA_ID AND U.OWNER_ID = D.UNIT_ID WHERE D.DOMAIN_ID = 'BR2'"));

			assertTrue(locate(domains, "UNIT_CODE", "BR1"));
			// Moving the current row can start work in the screen, so the test waits before typing
			// into it.
			idle(frame);
			type(frame, "unitNameField", "Branch One North");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("Branch One North", s.value("SELECT U.UNIT_NAME FROM SYS_DOMAIN D JOIN SYS_UNIT U ON U.UNIT_ID = D.UNIT_ID WHERE D.DOMAIN_ID = 'BR1'"));

			// Deleting marks the domain and its administrator deleted.
			assertTrue(locate(domains, "UNIT_CODE", "BR2"));
			idle(frame);
			perform(frame, "deleteAction");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// One starting domain plus BR1 and BR2 makes 3 rows; deleting BR2 leaves 2 in the
			// list, while its stored row only gets status D.
			assertEquals(2, domains.getRowCount());
			assertEquals("D", s.value("SELECT DOMAIN_STATUS FROM SYS_DOMAIN WHERE DOMAIN_ID = 'BR2'"));
			assertEquals("D", s.value("SELECT U.USER_STATUS FROM SYS_DOMAIN D JOIN SYS_USER U ON U.USER_ID = D.SA_ID AND U.OWNER_ID = D.UNIT_ID WHERE D.DOMAIN_ID = 'BR2'"));
		}
	}

	@Test
	public void privilegesAndRolesAreGrantedToADomainUnit() throws Exception {
		try (Screens s = Screens.start("unitPrivileges")) {
			// Inserted before the screen opens, so the dialog can list CLERK among the roles that
			// are still free.
			s.server.execute("INSERT INTO SYS_ROLE (ROLE_ID, DESCRIPTION) VALUES (?, ?)", "CLERK", "Clerk");
			SysDomainFrame frame = s.open(SysDomainFrame::new);
			perform(frame, "refreshAction");
			idle(frame);
			assertTrue(locate(field(frame, "masterDataSet"), "UNIT_CODE", "HQ"));
			idle(frame);

			perform(frame, "PrivilegeAction");
			// The dialog is found among the showing windows, and idle then waits on the dialog's
			// own worker.
			SysUnitPaDialog dialog = window(SysUnitPaDialog.class);
			idle(dialog);
			select(dialog, "availPrivTable", "PRIV_ID", "SYS_USER_VIEW");
			press(dialog, "addPrivButton");
			select(dialog, "availPrivTable", "PRIV_ID", "SYS_ROLE_VIEW");
			press(dialog, "addPrivButton");
			select(dialog, "availRoleTable", "ROLE_ID", "CLERK");
			press(dialog, "addRoleButton");
			press(dialog, "saveButton");
			idle(dialog);
			// Two privileges were added, so two rows are stored for unit 1.
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_UNIT_PRIV WHERE UNIT_ID = 1"));
			assertEquals("CLERK", s.value("SELECT ROLE_ID FROM SYS_UNIT_ROLE WHERE UNIT_ID = 1"));

			select(dialog, "selPrivTable", "PRIV_ID", "SYS_ROLE_VIEW");
			press(dialog, "removePrivButton");
			press(dialog, "saveButton");
			idle(dialog);
			assertEquals("SYS_USER_VIEW", s.value("SELECT PRIV_ID FROM SYS_UNIT_PRIV WHERE UNIT_ID = 1"));

			// Every grant and revoke is in the log.
			JTabbedPane tabs = field(dialog, "mainTabbedPane");
			run(() -> tabs.setSelectedComponent((Component) field(dialog, "logPanel")));
			press(dialog, "refreshButton");
			idle(dialog);
			// Four log rows: two privilege grants, one role grant and the revoke of SYS_ROLE_VIEW.
			// Only the revoke carries GR_RV 'R'.
			assertEquals(4, ((DataSet) field(dialog, "logDataSet")).getRowCount());
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_UNIT_PA WHERE UNIT_ID = 1 AND GR_RV = 'R'"));

			// Closing with an unsaved move asks first; "No" drops it.
			run(() -> tabs.setSelectedIndex(0));
			select(dialog, "availPrivTable", "PRIV_ID", "SYS_ROLE_VIEW");
			press(dialog, "addPrivButton");
			press(dialog, "closeButton");
			assertTrue(answer(JOptionPane.NO_OPTION).contains("unsaved"));
			// Answering No drops the unsaved add, so unit 1 keeps one privilege.
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_UNIT_PRIV WHERE UNIT_ID = 1"));

			perform(frame, "PrivDateFmlAction");
			SysUnitPrivilegeDateDialog dates = window(SysUnitPrivilegeDateDialog.class);
			idle(dates);
			JTextField formula = field(dates, "dateFormulaField");
			run(() -> {
				formula.setText("3M");
				// setText alone fires no key listeners, so a KEY_PRESSED event is also sent to the
				// field as typing would. The saved value is then checked as "3M".
				formula.dispatchEvent(new KeyEvent(formula, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_M, 'M'));
			});
			press(dates, "saveButton");
			idle(dates);
			assertEquals("3M", s.value("SELECT PRIV_DATE_FML FROM SYS_DOMAIN WHERE UNIT_ID = 1"));
		}
	}
}
