/*
 * Three tests cover one-time authorisation screens that open a SysOtaFrame in the work area for
 * each request. The apply list creates two requests to user U010, and a request whose approver is
 * the administrator himself is refused; one request is then withdrawn. The approve list refuses
 * and then approves seeded requests, and the log list shows a request's status and privilege.
 * requestsToMe seeds pending requests straight into the tables, and requestWindow finds the
 * request window a list action opened and waits until its worker is idle.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.perform;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static com.jalratro.workbench.security.client.Screens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.desktop.Workbench;

import java.sql.Timestamp;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * As the signed-in administrator does them: one-time authorisations applied for
 * and withdrawn, requests named to him approved and refused, and the log with its detail.
 */
public class SysOtaFramesTest {

	/** The request window the list screens open in the work area. */
	private static SysOtaFrame requestWindow() throws Exception {
		// Waits on the test thread for any visible request window, then fetches it on the event
		// thread. The first visible one wins, so the tests make sure the previous window is hidden
		// or disposed before opening the next.
		waitFor(() -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (f instanceof SysOtaFrame && f.isVisible()) {
					return true;
				}
			}
			return false;
		});
		SysOtaFrame frame = onEdt(() -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (f instanceof SysOtaFrame && f.isVisible()) {
					return (SysOtaFrame) f;
				}
			}
			return null;
		});
		idle(frame);
		return frame;
	}

	/** Requests of U010 to the administrator, as the apply screen stores them. */
	private static void requestsToMe(Screens s, int... ids) throws Exception {
		// User 10 is the applicant. Each id becomes a request with status PG from user 10 to
		// approver 1, with owner 1, the current time as its application time and the single
		// privilege SYS_AUDIT_VIEW.
		s.server.addUser(10, "U010", "Tom Applicant", "pw");
		for (int id : ids) {
			s.server.execute("INSERT INTO SYS_OTA (OTA_ID, APLCT_ID, APVR_ID, OWNER_ID, DESCRIPTION, APP_TIME, OTA_STATUS) VALUES (?, 10, 1, 1, ?, ?, 'PG')",
					id, "Request " + id, new Timestamp(System.currentTimeMillis()));
			s.server.execute("INSERT INTO SYS_OTA_PRIV (OTA_ID, PRIV_ID) VALUES (?, 'SYS_AUDIT_VIEW')", id);
		}
	}

	@Test
	public void oneTimeAuthorisationsAreAppliedForAndWithdrawn() throws Exception {
		try (Screens s = Screens.start("otaApply")) {
			// Here user 10 is the approver the administrator applies to.
			s.server.addUser(10, "U010", "Tom Approver", "pw");
			SysOtaApplyFrame list = s.open(SysOtaApplyFrame::new);
			for (String privilege : new String[] { "SYS_AUDIT_VIEW", "SYS_USER_VIEW" }) {
				perform(list, "ApplyAction");
				SysOtaFrame request = requestWindow();
				// Only the first pass names the administrator himself (SA) as approver, to see
				// that request refused before U010 is typed.
				if (privilege.equals("SYS_AUDIT_VIEW")) {
					type(request, "apvrNumField", "SA");
					press(request, "applyButton");
					assertTrue(answer(JOptionPane.OK_OPTION).contains("can not be the current user"));
				}
				type(request, "apvrNumField", "U010");
				// The add button starts a privilege row, which the test fills and posts directly.
				press(request, "addPrivButton");
				DataSet privileges = field(request, "privDataSet");
				run(() -> {
					privileges.setString("PRIV_ID", privilege);
					privileges.post();
				});
				press(request, "applyButton");
				answer(JOptionPane.OK_OPTION);
				// Applying hides the request window. The wait is needed so the next requestWindow
				// call does not pick this one up again.
				waitFor(() -> !request.isVisible());
			}
			DataSet requests = field(list, "dataSet");
			assertEquals(2, requests.getRowCount());
			// Both requests run from the administrator (user 1) to user 10 and are still pending.
			assertEquals(2, s.count("SELECT COUNT(*) FROM SYS_OTA WHERE APLCT_ID = 1 AND APVR_ID = 10 AND OTA_STATUS = 'PG'"));

			// The request's id is read from the database as a string and used to move the list to
			// it.
			assertTrue(locate(requests, "OTA_ID", s.value("SELECT OTA_ID FROM SYS_OTA_PRIV WHERE PRIV_ID = 'SYS_USER_VIEW'")));
			perform(list, "DetailAction");
			SysOtaFrame request = requestWindow();
			press(request, "withdrawButton");
			answer(JOptionPane.OK_OPTION);
			waitFor(() -> !request.isVisible());
			// Withdrawing removes the request from the list, and the one left in the database
			// holds SYS_AUDIT_VIEW.
			assertEquals(1, requests.getRowCount());
			assertEquals("SYS_AUDIT_VIEW", s.value("SELECT P.PRIV_ID FROM SYS_OTA O JOIN SYS_OTA_PRIV P ON P.OTA_ID = O.OTA_ID"));
		}
	}

	@Test
	public void requestsNamedToMeAreApprovedAndRefused() throws Exception {
		try (Screens s = Screens.start("otaApprove")) {
			requestsToMe(s, 901, 902);
			SysOtaApproveFrame list = s.open(SysOtaApproveFrame::new);
			perform(list, "refreshAction");
			idle(list);
			DataSet requests = field(list, "dataSet");
			assertEquals(2, requests.getRowCount());

			assertTrue(locate(requests, "OTA_ID", "901"));
			perform(list, "DetailAction");
			SysOtaFrame request = requestWindow();
			press(request, "refuseButton");
			answer(JOptionPane.OK_OPTION);
			idle(request);
			// The refusal is written at once as RF, and the same window stays open for the next
			// press.
			assertEquals("RF", s.value("SELECT OTA_STATUS FROM SYS_OTA WHERE OTA_ID = 901"));
			// A refused request may still be approved.
			press(request, "approveButton");
			answer(JOptionPane.OK_OPTION);
			idle(request);
			assertEquals("CK", s.value("SELECT OTA_STATUS FROM SYS_OTA WHERE OTA_ID = 901"));
			assertNotNull(s.value("SELECT EXPD_TIME FROM SYS_OTA WHERE OTA_ID = 901"));
			// After approval the request is CK with an expiry time set, the approve button is
			// disabled, and the list row shows CK too.
			assertFalse(onEdt(((JButton) field(request, "approveButton"))::isEnabled));
			assertEquals("CK", requests.getString("OTA_STATUS"));
			// The window is disposed, so requestWindow finds the next request's window rather than
			// this one.
			run(request::dispose);

			assertTrue(locate(requests, "OTA_ID", "902"));
			perform(list, "DetailAction");
			SysOtaFrame second = requestWindow();
			press(second, "refuseButton");
			answer(JOptionPane.OK_OPTION);
			idle(second);
			assertEquals("RF", s.value("SELECT OTA_STATUS FROM SYS_OTA WHERE OTA_ID = 902"));
		}
	}

	@Test
	public void theLogShowsEachRequestWithItsPrivileges() throws Exception {
		try (Screens s = Screens.start("otaLog")) {
			requestsToMe(s, 901, 902);
			// 902 is set to CK directly, so the log holds one pending and one CK request.
			s.server.execute("UPDATE SYS_OTA SET OTA_STATUS = 'CK' WHERE OTA_ID = 902");
			SysOtaLogFrame log = s.open(SysOtaLogFrame::new);
			perform(log, "refreshAction");
			idle(log);
			DataSet requests = field(log, "dataSet");
			assertEquals(2, requests.getRowCount());
			assertTrue(locate(requests, "OTA_ID", "902"));
			// The list shows the applicant's number, U010, for user 10.
			assertEquals("U010", requests.getString("APLCT_NUM"));

			perform(log, "DetailAction");
			SysOtaFrame request = requestWindow();
			// The detail window reads the same request: its CK status and its single privilege.
			assertEquals("CK", ((DataSet) field(request, "otaDataSet")).getString("OTA_STATUS"));
			assertEquals("SYS_AUDIT_VIEW", ((DataSet) field(request, "privDataSet")).getString("PRIV_ID"));
		}
	}
}
