/*
 * Drives the deputy screen of the signed-in user, whose rows carry USER_ID 1, and the screen
 * listing the users who appointed that user. Lines are edited in listDataSet, saved with the save
 * button and checked in SYS_USER_DPT; the second tab holds a log read back through logDataSet and
 * backed by SYS_USER_DA rows marked G or R. The second test seeds both tables directly with SQL,
 * so the entruster screen is checked against known rows rather than rows it wrote itself.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static com.jalratro.workbench.security.client.Screens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;

import java.sql.Date;
import java.sql.Timestamp;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/**
 * As the signed-in administrator does them: his deputies appointed, changed and
 * removed with their log, and the users who appointed him seen with theirs.
 */
public class SysUserDeputyFrameTest {

	@Test
	public void deputiesAreAppointedChangedAndRemoved() throws Exception {
		try (Screens s = Screens.start("deputies")) {
			s.server.addUser(10, "U010", "Tom Deputy", "pw");
			s.server.addUser(11, "U011", "Ann Deputy", "pw");
			SysUserDeputyFrame frame = s.open(SysUserDeputyFrame::new);
			DataSet deputies = field(frame, "listDataSet");

			press(frame, "newButton");
			// Only users of the domain can be deputies.
			Exception unknown = assertThrows(Exception.class, () -> onEdt(() -> {
				deputies.setString("DEPUTY_CODE", "NOBODY");
				return null;
			}));
			assertTrue(unknown.getMessage().contains("NOBODY"));
			run(() -> {
				deputies.setString("DEPUTY_CODE", "U010");
				deputies.setDate("EFF_DATE", Date.valueOf("2027-01-01"));
				deputies.setDate("EXPD_DATE", Date.valueOf("2027-01-31"));
			});
			// The second line gets no expiry, and both unsaved lines go out with one save, so two
			// rows are counted.
			press(frame, "newButton");
			run(() -> {
				deputies.setString("DEPUTY_CODE", "U011");
				deputies.setDate("EFF_DATE", Date.valueOf("2027-02-01"));
			});
			press(frame, "saveButton");
			idle(frame);
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_USER_DPT WHERE USER_ID = 1"));

			assertTrue(locate(deputies, "DEPUTY_CODE", "U010"));
			// Only the expiry of the first deputy changes, and it is read back through the row
			// with DEPUTY_ID 10.
			run(() -> deputies.setDate("EXPD_DATE", Date.valueOf("2027-02-28")));
			press(frame, "saveButton");
			idle(frame);
			assertEquals("2027-02-28", s.value("SELECT EXPD_DATE FROM SYS_USER_DPT WHERE USER_ID = 1 AND DEPUTY_ID = 10"));

			// A line saved in this sitting is removed again.
			assertTrue(locate(deputies, "DEPUTY_CODE", "U011"));
			press(frame, "deleteButton");
			press(frame, "saveButton");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_USER_DPT WHERE DEPUTY_ID = 11"));

			// Grants (G) and revocations (R), a change being both.
			JTabbedPane tabs = field(frame, "tabbedPane");
			run(() -> tabs.setSelectedIndex(1));
			press(frame, "refreshButton");
			idle(frame);
			// Five log rows: two grants for the two new lines, a revocation and a grant for the
			// changed expiry, and one revocation for the removal, so two of them are revocations.
			assertEquals(5, ((DataSet) field(frame, "logDataSet")).getRowCount());
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_USER_DA WHERE USER_ID = 1 AND GR_RV = 'R'"));
		}
	}

	@Test
	public void theUsersWhoEntrustedMeAreShown() throws Exception {
		try (Screens s = Screens.start("entrusters")) {
			s.server.addUser(10, "U010", "Tom Entruster", "pw");
			s.server.execute("INSERT INTO SYS_USER_DPT (USER_ID, DEPUTY_ID, EFF_DATE, EXPD_DATE) VALUES (10, 1, ?, ?)",
					Date.valueOf("2027-01-01"), Date.valueOf("2027-01-31"));
			s.server.execute("INSERT INTO SYS_USER_DA (USER_DA_ID, USER_ID, GR_RV, DEPUTY_ID, EFF_DATE, EXPD_DATE, OP_TIME) VALUES (1, 10, 'G', 1, ?, ?, ?)",
					Date.valueOf("2027-01-01"), Date.valueOf("2027-01-31"), new Timestamp(System.currentTimeMillis()));
			SysUserEntrusterFrame frame = s.open(SysUserEntrusterFrame::new);
			DataSet entrusters = field(frame, "listDataSet");
			// The list is filled as soon as the frame opens, with no refresh pressed, and shows
			// the appointing user's code.
			assertEquals(1, entrusters.getRowCount());
			assertEquals("U010", entrusters.getString("ENTR_CODE"));

			JTabbedPane tabs = field(frame, "tabbedPane");
			run(() -> tabs.setSelectedIndex(1));
			type(frame, "entrusterCodeField", "U010");
			press(frame, "refreshButton");
			idle(frame);
			DataSet log = field(frame, "logDataSet");
			assertEquals(1, log.getRowCount());
			assertEquals("Tom Entruster", log.getString("ENTR_NAME"));
			// An entruster code that matches no log row gives an empty log after refresh.
			type(frame, "entrusterCodeField", "U099");
			press(frame, "refreshButton");
			idle(frame);
			assertEquals(0, log.getRowCount());
		}
	}
}
