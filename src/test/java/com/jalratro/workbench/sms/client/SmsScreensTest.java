/*
 * Drives the SMS screens in a fixed order against one server, whose licence includes SYSTEM.SMS,
 * shared by all tests through a static MessagingScreens. State carries from test to test. The unit
 * quota is granted to HQ, unit 1; the user quota to SA, user 1 of that unit. Both sends then draw
 * on these quotas, the history counts their log rows, and the last tests delete quotas after
 * switching their unit or user. Sent messages are checked by reading the file the test gateway
 * writes, one "number:content" line per message. A test run alone, or out of order, lacks the rows
 * the earlier tests save.
 */
package com.jalratro.workbench.sms.client;

import static com.jalratro.workbench.message.MessagingScreens.answer;
import static com.jalratro.workbench.message.MessagingScreens.cell;
import static com.jalratro.workbench.message.MessagingScreens.edit;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.message.MessagingScreens.idle;
import static com.jalratro.workbench.message.MessagingScreens.onEdt;
import static com.jalratro.workbench.message.MessagingScreens.press;
import static com.jalratro.workbench.message.MessagingScreens.rows;
import static com.jalratro.workbench.message.MessagingScreens.table;
import static com.jalratro.workbench.message.MessagingScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.message.MessagingScreens;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The SMS screens as the administrator runs them, behind the licence check (this test puts
 * SYSTEM.SMS into its own server's licence): the unit's quota and the user's quota,
 * composing and sending, sending to the rows of a data set and the history.
 * Messages go through the file gateway testsmsjobs.sms (target/sms-jobs/SMS_SEND.txt).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SmsScreensTest {

	/**
	 * The file the testsmsjobs gateway writes; each sent message appears in it as a
	 * "number:content" line.
	 */
	static final Path SENT = Paths.get("target", "sms-jobs", "SMS_SEND.txt");

	/**
	 * Shared by every test; start assigns it, and stop checks for null because start can end
	 * before the assignment.
	 */
	private static MessagingScreens screens;

	@BeforeAll
	static void start() throws Exception {
		MessagingScreens.assumeDisplay();
		TestServer server = new TestServer("smsscreens").license("SYSTEM.SMS").signIn();
		// The gateway parameter is set before MessagingScreens.start.
		server.setParameter("SMS_GATEWAY", "testsmsjobs");
		screens = MessagingScreens.start(server);
	}

	@AfterAll
	static void stop() throws Exception {
		if (screens != null) {
			screens.close();
		}
	}

	@Test
	@Order(1)
	void grantTheUnitAQuota() throws Exception {
		SmsUnitControlFrame frame = screens.open(SmsUnitControlFrame.class);
		press(frame, "Refresh");
		idle(frame);
		press(frame, "New");
		JTable list = table(frame, "listTable");
		edit(list, 0, "UNIT_CODE", "HQ");
		// After the code is entered, the new row's name column reads UNTITLED.
		assertEquals("UNTITLED", cell(list, 0, "UNIT_NAME"));
		// The used quantity of a new quota is 0, so a grant of -5 is below it and the save is
		// refused with the message checked below.
		edit(list, 0, "GR_QTY", "-5");
		press(frame, "Save");
		assertEquals("The granted quantity of the unit can not be less than the used quantity.", answer());
		edit(list, 0, "GR_QTY", "100");
		press(frame, "Save");
		idle(frame);
		// HQ is stored under UNIT_ID 1 with USED_QTY 0, and the grant of 100 is journalled in
		// SMS_UNIT_SA.
		assertEquals("100", screens.value("SELECT GR_QTY FROM SMS_UNIT_CTRL WHERE UNIT_ID = 1"));
		assertEquals("0", screens.value("SELECT USED_QTY FROM SMS_UNIT_CTRL WHERE UNIT_ID = 1"));
		// The grant is journalled.
		assertEquals("100", screens.value("SELECT SUM(ALLOC_QTY) FROM SMS_UNIT_SA WHERE UNIT_ID = 1"));
	}

	@Test
	@Order(2)
	void grantTheUserAQuota() throws Exception {
		SmsUserControlFrame frame = screens.open(SmsUserControlFrame.class);
		press(frame, "Refresh");
		idle(frame);
		press(frame, "New");
		JTable list = table(frame, "listTable");
		edit(list, 0, "USER_CODE", "SA");
		assertEquals("UNTITLED", cell(list, 0, "USER_NAME"));
		edit(list, 0, "GR_QTY", "10");
		press(frame, "Save");
		idle(frame);
		// SA is stored as user 1 of unit 1, the unit granted a quota in the previous test, and the
		// grant of 10 is journalled in SMS_USER_SA.
		assertEquals("10", screens.value("SELECT GR_QTY FROM SMS_USER_CTRL WHERE UNIT_ID = 1 AND USER_ID = 1"));
		assertEquals("10", screens.value("SELECT SUM(ALLOC_QTY) FROM SMS_USER_SA WHERE UNIT_ID = 1 AND USER_ID = 1"));
	}

	@Test
	@Order(3)
	void composeAndSend() throws Exception {
		SmsSendFrame frame = screens.open(SmsSendFrame.class);
		type(field(frame, "toNumField"), "13800138000;13900139000");
		// The content typed and Send clicked at once: the press takes the focus from the box, whose
		// focus-lost event comes only after the click.
		JTextComponent content = field(frame, "contentArea");
		AbstractButton send = field(frame, "sendButton");
		// Focus is moved into the content box first, and the test waits until the box owns it, so
		// that moving focus to the button later produces a focus-lost event on the box.
		onEdt(content::requestFocusInWindow);
		waitFor(() -> onEdt(content::isFocusOwner));
		// One event-thread task sets the text, moves focus and clicks. doClick fires the button's
		// action within this task, so the send runs before the queued focus-lost event of the box
		// is handled.
		SwingUtilities.invokeLater(() -> {
			content.setText("Your parcel 4711 has arrived.");
			send.requestFocusInWindow();
			send.doClick();
		});
		// The two numbers separated by ';' count as two messages.
		assertEquals("Short messages sent: 2 succeeded, 0 failed.", answer());
		List<String> lines = Files.readAllLines(SENT, Charset.defaultCharset());
		assertTrue(lines.contains("13800138000:Your parcel 4711 has arrived."), lines.toString());
		assertTrue(lines.contains("13900139000:Your parcel 4711 has arrived."), lines.toString());
		assertEquals("T", screens.value("SELECT SENT FROM SMS_LOG WHERE CONTENT = ?", "Your parcel 4711 has arrived."));
		// Each number sent uses one unit of quota, so both the user's and the unit's USED_QTY go
		// from 0 to 2.
		assertEquals("2", screens.value("SELECT USED_QTY FROM SMS_USER_CTRL WHERE USER_ID = 1"));
		assertEquals("2", screens.value("SELECT USED_QTY FROM SMS_UNIT_CTRL WHERE UNIT_ID = 1"));
	}

	@Test
	@Order(4)
	void sendToTheRowsOfADataSet() throws Exception {
		// A business screen's data set: customers with their mobile numbers.
		StorageDataSet customers = new StorageDataSet();
		customers.setColumns(new Column[] { new Column("NAME", "Name", Variant.STRING),
				new Column("MOBILE", "Mobile", Variant.STRING) });
		customers.open();
		for (String[] row : new String[][] { { "Li", "13700000001" }, { "Wang", "13700000002" } }) {
			customers.insertRow(false);
			customers.setString("NAME", row[0]);
			customers.setString("MOBILE", row[1]);
			customers.post();
		}
		// send is called on the event thread, and the frame it opens is then found by scanning the
		// desktop work area.
		SwingUtilities.invokeLater(() -> SmsGenerateFrame.send(customers, "MOBILE"));
		AtomicReference<SmsGenerateFrame> opened = new AtomicReference<SmsGenerateFrame>();
		waitFor(() -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (f instanceof SmsGenerateFrame) {
					opened.set((SmsGenerateFrame) f);
				}
			}
			return opened.get() != null;
		});
		SmsGenerateFrame frame = opened.get();
		idle(frame);
		// The list holds one row for each of the two customer rows.
		assertEquals(2, rows(field(frame, "listTable")));

		// {CUSTOMER} names no column of the data set, so the send is refused; {NAME} does, and it
		// is filled in from each row, giving for example "Dear Li, your parcel is here." for
		// 13700000001.
		type(field(frame, "contentArea"), "Dear {CUSTOMER}, your parcel is here.");
		press(field(frame, "sendButton"));
		assertEquals("The template parameter CUSTOMER was not found in the receivers.", answer());
		type(field(frame, "contentArea"), "Dear {NAME}, your parcel is here.");
		press(field(frame, "sendButton"));
		assertEquals("Short messages sent: 2 succeeded, 0 failed.", answer());
		List<String> lines = Files.readAllLines(SENT, Charset.defaultCharset());
		assertTrue(lines.contains("13700000001:Dear Li, your parcel is here."), lines.toString());
		assertTrue(lines.contains("13700000002:Dear Wang, your parcel is here."), lines.toString());
	}

	@Test
	@Order(5)
	void readTheHistory() throws Exception {
		SmsHistoryFrame frame = screens.open(SmsHistoryFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// Three log rows: the one from composeAndSend, whose TO_NUM and SUCCESS_NUM both list both
		// numbers, and the rest from the data-set send.
		assertEquals(3, rows(list));
		assertEquals("13800138000;13900139000", cell(list, 0, "TO_NUM"));
		assertEquals("13800138000;13900139000", cell(list, 0, "SUCCESS_NUM"));
	}

	@Test
	@Order(6)
	void deleteAUnitQuotaWhoseUnitWasChanged() throws Exception {
		// Units 2 (BR) and 3 (SH) are added, so the quota row can be saved for BR and then
		// switched to SH.
		for (String[] unit : new String[][] { { "2", "BR" }, { "3", "SH" } }) {
			screens.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID,"
					+ " RECRUITABLE, UNIT_STATUS) VALUES (?, ?, ?, 'T', 1, 'F', 'A')", Integer.valueOf(unit[0]), unit[1], unit[1]);
		}
		SmsUnitControlFrame frame = screens.open(SmsUnitControlFrame.class);
		JTable list = addAndReload(frame, "UNIT_CODE", "BR", "30");
		// The saved row of BR is switched to SH, then deleted: the row deleted is BR's.
		edit(list, 0, "UNIT_CODE", "SH");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// The count is for unit 2, BR, the unit the row had when it was saved.
		assertEquals("0", screens.value("SELECT COUNT(*) FROM SMS_UNIT_CTRL WHERE UNIT_ID = 2"));
		assertEquals("Delete SMS unit control: BR",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE OP_CNT LIKE 'Delete SMS unit control%'"));
	}

	@Test
	@Order(7)
	void deleteAUserQuota() throws Exception {
		screens.server.addUser(5, "LI", "Li", "li");
		SmsUserControlFrame frame = screens.open(SmsUserControlFrame.class);
		// LI is user 5 and gets a quota of 5.
		JTable list = addAndReload(frame, "USER_CODE", "LI", "5");
		// Row 0 is selected, the saved LI row according to addAndReload's check, so that Delete
		// acts on it.
		onEdt(() -> {
			list.changeSelection(0, 0, false, false);
			return null;
		});
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		assertEquals("0", screens.value("SELECT COUNT(*) FROM SMS_USER_CTRL WHERE USER_ID = 5"));
		// The grant of 5 and its withdrawal, both journalled under the unit.
		assertEquals("0", screens.value("SELECT SUM(ALLOC_QTY) FROM SMS_USER_SA WHERE UNIT_ID = 1 AND USER_ID = 5"));
	}

	@Test
	@Order(8)
	void deleteAUserQuotaWhoseUserWasChanged() throws Exception {
		// Users 6 (AN) and 7 (BO) are added so that the saved row can be switched from one to the
		// other.
		screens.server.addUser(6, "AN", "An", "an");
		screens.server.addUser(7, "BO", "Bo", "bo");
		// The administrator has the audit entry name the user too (Monitoring > Checkpoints).
		screens.server.execute("UPDATE SYS_CKP SET DESCRIPTION = ? WHERE CKP_ID = ?",
				"Delete SMS user control: {1}@{0}", "SMS_USER_CONTROL_DELETE");
		SmsUserControlFrame frame = screens.open(SmsUserControlFrame.class);
		JTable list = addAndReload(frame, "USER_CODE", "AN", "5");
		// The saved row of AN is switched to BO, then deleted: the row deleted is AN's.
		edit(list, 0, "USER_CODE", "BO");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// User 6, AN, is the one whose quota row is gone.
		assertEquals("0", screens.value("SELECT COUNT(*) FROM SMS_USER_CTRL WHERE USER_ID = 6"));
		assertEquals("Delete SMS user control: AN@HQ",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE OP_CNT LIKE 'Delete SMS user control: %@%'"));
	}

	/** Adds a quota row for code with quantity, saves it and lists the saved rows again. */
	private static JTable addAndReload(JInternalFrame frame, String codeColumn, String code, String quantity)
			throws Exception {
		press(frame, "Refresh");
		idle(frame);
		press(frame, "New");
		JTable list = table(frame, "listTable");
		// The added row is taken from the table's selection after New, not assumed to be row 0.
		int added = onEdt(list::getSelectedRow);
		edit(list, added, codeColumn, code);
		edit(list, added, "GR_QTY", quantity);
		press(frame, "Save");
		idle(frame);
		// After the save the list is loaded again, and row 0 must hold the new code; callers rely
		// on this when they edit or delete row 0 as the saved row.
		press(frame, "Refresh");
		idle(frame);
		assertEquals(code, cell(list, 0, codeColumn));
		return list;
	}
}
