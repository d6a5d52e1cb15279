/*
 * Drives the message screens against one server started once in start, with U1 (Alice) added as
 * user 2, and closed in stop. The tests run in @Order sequence and build on each other: the
 * message sent in the first is what the history lists in the second, MEETING_NOTICE added in the
 * third is subscribed in the fourth and distributed to U1 in the fifth, and the seventh deletes
 * that subscription. Each test opens its screen through screens.open, works it with the
 * MessagingScreens helpers, closes messages with answer and checks the outcome with SQL on the
 * server.
 */
package com.jalratro.workbench.message.client;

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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.message.MessagingScreens;
import com.jalratro.workbench.message.intf.SysMessageReceiver;

import java.util.HashMap;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The message screens as the administrator (HQ/SA) runs them from the menu, with a second user
 * (U1) signed in on another session: compose, save as draft and send a message, read the
 * conversation in the history, maintain templates, subscribe to them and
 * distribute subscriptions to users.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MessageScreensTest {

	/**
	 * Shared by every test; stop closes it only when start got as far as assigning it.
	 */
	private static MessagingScreens screens;

	@BeforeAll
	static void start() throws Exception {
		MessagingScreens.assumeDisplay();
		TestServer server = new TestServer("messagescreens").signIn();
		// U1 gets user id 2, which is the SUBR_ID the later subscription checks look for.
		server.addUser(2, "U1", "Alice", "alice");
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
	void composeSaveAsDraftAndSend() throws Exception {
		SysMessageFrame frame = screens.open(SysMessageFrame.class);
		JTable receivers = table(frame, "receiverTable");

		press(field(frame, "receiverNewButton"));
		edit(receivers, 0, "RCVR_CODE", "SA");
		// Typing the signed-in user's own code as receiver is refused.
		assertEquals("You can not send a message to yourself.", answer());
		edit(receivers, 0, "RCVR_CODE", "U1");
		// The receiver's name is filled in from the code.
		assertEquals("Alice", cell(receivers, 0, "RCVR_NAME"));
		type(field(frame, "titleTextField"), "Meeting at ten");
		type(field(frame, "contentTextArea"), "Please bring the Q3 figures.");

		press(field(frame, "saveButton"));
		idle(frame);
		// Saving keeps the message unsent, as a draft with SENT F.
		assertEquals("F", screens.value("SELECT SENT FROM SYS_MSG WHERE TITLE = ?", "Meeting at ten"));

		// The saved draft is listed, and sending it marks it sent for its receiver.
		press(field(frame, "draftToggleButton"));
		idle(frame);
		JTable drafts = table(frame, "draftTable");
		assertEquals(1, rows(drafts));
		// Sending waits until the listed draft's single receiver is shown in the receiver table.
		waitFor(() -> receivers.getRowCount() == 1);
		press(field(frame, "sendButton"));
		idle(frame);
		assertEquals("T", screens.value("SELECT SENT FROM SYS_MSG WHERE TITLE = ?", "Meeting at ten"));
		JTextComponent conversation = field(frame, "conversationPane");
		// The conversation pane shows the sent message once the send has finished.
		waitFor(() -> conversation.getDocument().getText(0, conversation.getDocument().getLength()).contains("Title: Meeting at ten"));

		// The receiver finds it among his unread messages.
		ClientSession alice = screens.server.signIn("U1", "alice");
		VariantHolder<Object> inbox = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		// Listing goes through the receiver interface on Alice's own session with an empty filter
		// map.
		assertTrue(((SysMessageReceiver) new RMIProxy(alice).newStub(SysMessageReceiver.class))
				.list(new HashMap<String, Object>(), inbox, error), error.value);
		RecordSet messages = (RecordSet) inbox.value;
		assertEquals(1, messages.recordCount());
		assertEquals("Please bring the Q3 figures.", messages.getRecord(0).getField("CONTENT").getString());
		assertEquals("SA", messages.getRecord(0).getField("SNDR_CODE").getString());
		// Listing the inbox leaves the message marked unread.
		assertEquals("F", messages.getRecord(0).getField("READ_MARK").getString());
		// Disposed on the event thread so the next test opens its screens without this one.
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	@Order(2)
	void readTheConversationWithAUser() throws Exception {
		SysMessageHistoryFrame frame = screens.open(SysMessageHistoryFrame.class);
		JTabbedPane tabs = field(frame, "mainTabPane");
		onEdt(() -> {
			// Tab 2 lists the conversation with one dialogist, so a refresh without a dialogist
			// code is refused.
			tabs.setSelectedIndex(2);
			return null;
		});
		press(frame, "Refresh");
		assertEquals("A dialogist is required.", answer());

		type((JTextField) field(frame, "dialogistCodeField"), "U1");
		press(frame, "Refresh");
		idle(frame);
		JTable dialog = field(frame, "dialogListTable");
		assertEquals(1, rows(dialog));
		// The one row is the message sent in the first test, addressed to U1.
		assertEquals("Meeting at ten", cell(dialog, 0, "TITLE"));
		assertEquals("U1", cell(dialog, 0, "RCVR_CODE"));

		// Refreshing the sent list while it holds rows lists it again, with the first message's receivers.
		onEdt(() -> {
			tabs.setSelectedIndex(0);
			return null;
		});
		press(frame, "Refresh");
		idle(frame);
		press(frame, "Refresh");
		idle(frame);
		// No message was raised by the second refresh.
		assertNull(MessagingScreens.message());
		assertEquals("U1", cell(field(frame, "sentReceiverTable"), 0, "RCVR_CODE"));
	}

	@Test
	@Order(3)
	void addAndChangeTemplates() throws Exception {
		SysMessageTemplateFrame frame = screens.open(SysMessageTemplateFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// Two templates are seeded before this test adds one.
		assertEquals(2, rows(list));
		// The seeded templates show their scope through the code list.
		assertEquals("Global", cell(list, 0, "MSG_SCP_DESC"));

		press(frame, "New");
		edit(list, 2, "MTP_ID", "MEETING_NOTICE");
		edit(list, 2, "TITLE", "Meeting notice");
		edit(list, 2, "MSG_FMT", "Meeting {0} at {1}");
		edit(list, 2, "MSG_SCP_DESC", "Unit");
		press(frame, "Save");
		// Unit scope makes the unit dependent field required, so the first save is refused.
		assertEquals("A value is required for Unit dependent rm.", answer());
		edit(list, 2, "IDP_RM_DESC", "Yes");
		press(frame, "Save");
		idle(frame);
		// The chosen descriptions are stored as codes: "Unit" as U and "Yes" as T.
		assertEquals("U", screens.value("SELECT MSG_SCP FROM SYS_MTP WHERE MTP_ID = ?", "MEETING_NOTICE"));
		assertEquals("T", screens.value("SELECT IDP_RM FROM SYS_MTP WHERE MTP_ID = ?", "MEETING_NOTICE"));

		// A loaded template can be changed.
		assertEquals("SYS_OTA_APPLIED", cell(list, 0, "MTP_ID"));
		edit(list, 0, "TITLE", "One-time authorisation requested");
		press(frame, "Save");
		idle(frame);
		assertEquals("One-time authorisation requested", screens.value("SELECT TITLE FROM SYS_MTP WHERE MTP_ID = ?", "SYS_OTA_APPLIED"));
	}

	@Test
	@Order(4)
	void subscribeAndUnsubscribe() throws Exception {
		SysMessageSubscribeFrame frame = screens.open(SysMessageSubscribeFrame.class);
		JTable available = field(frame, "availableTable");
		// Three templates are available: the two seeded and MEETING_NOTICE from the template test.
		waitFor(() -> available.getRowCount() == 3);

		// A sending unit the owner does not have is refused.
		type((JTextField) field(frame, "unitNumField"), "XX");
		assertEquals("Unknown Unit: XX", answer());
		// Clearing the unit number so the subscription is saved without a sending unit.
		type((JTextField) field(frame, "unitNumField"), "");

		onEdt(() -> {
			available.setRowSelectionInterval(0, 0);
			return null;
		});
		assertEquals("MEETING_NOTICE", cell(available, 0, "MTP_ID"));
		press(field(frame, "subscribeButton"));
		press(field(frame, "saveButton"));
		idle(frame);
		// SUBR_ID 1 is the administrator's own subscription.
		assertEquals("0", screens.value("SELECT LSND_UNIT_ID FROM SYS_MSG_SUBS WHERE SUBR_ID = 1 AND MTP_ID = ?", "MEETING_NOTICE"));

		JTable subscribed = field(frame, "subscribedTable");
		onEdt(() -> {
			subscribed.setRowSelectionInterval(0, 0);
			return null;
		});
		press(field(frame, "unsubscribeButton"));
		press(field(frame, "saveButton"));
		idle(frame);
		// After unsubscribing and saving, the administrator has no subscriptions left.
		assertEquals(0, screens.count("SELECT COUNT(*) FROM SYS_MSG_SUBS WHERE SUBR_ID = 1"));
	}

	@Test
	@Order(5)
	void distributeSubscriptionsToAUser() throws Exception {
		SysMessageDistributeFrame frame = screens.open(SysMessageDistributeFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// The list starts empty because the subscribe test removed the only subscription.
		assertEquals(0, rows(list));

		// A template that names a privilege needs the subscriber to hold it.
		press(frame, "New");
		edit(list, 0, "SUBR_NUM", "U1");
		assertEquals("Alice", cell(list, 0, "SUBR_NAME"));
		edit(list, 0, "MTP_ID", "SYS_PASSWORD_CHANGE");
		press(frame, "Save");
		// The check is made at save and names the privilege the template requires.
		assertEquals("You have not been granted the privilege SYS_PASSWORD_CHANGE.", answer());

		edit(list, 0, "MTP_ID", "MEETING_NOTICE");
		press(frame, "Save");
		idle(frame);
		// SUBR_ID 2 is U1, and this is the only subscription in the table.
		assertEquals("0", screens.value("SELECT LSND_UNIT_ID FROM SYS_MSG_SUBS WHERE SUBR_ID = 2 AND MTP_ID = ?", "MEETING_NOTICE"));
		assertEquals(1, screens.count("SELECT COUNT(*) FROM SYS_MSG_SUBS"));
	}

	@Test
	@Order(6)
	void deleteATemplateWhoseIdWasChanged() throws Exception {
		screens.server.execute("INSERT INTO SYS_MTP (MTP_ID, TITLE, MSG_FMT, MSG_SCP, IDP_RM) VALUES (?, ?, ?, 'G', 'F')",
				"ALARM_NOTICE", "Alarm", "Alarm {0}");
		SysMessageTemplateFrame frame = screens.open(SysMessageTemplateFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// The seeded ALARM_NOTICE is the first row, the one switched below.
		assertEquals("ALARM_NOTICE", cell(list, 0, "MTP_ID"));
		// The saved ALARM_NOTICE is renamed, then deleted: the template deleted is ALARM_NOTICE.
		edit(list, 0, "MTP_ID", "ALERT_NOTICE");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// The deleted row is found under its saved id, and the audit text names that id as well.
		assertEquals(0, screens.count("SELECT COUNT(*) FROM SYS_MTP WHERE MTP_ID = ?", "ALARM_NOTICE"));
		assertEquals("Delete message template: ALARM_NOTICE",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = ?", "SYS_MESSAGE_TEMPLATE_DELETE"));
	}

	@Test
	@Order(7)
	void deleteASubscriptionWhoseSubscriberWasChanged() throws Exception {
		// U2 must exist so that switching the subscriber to it is accepted.
		screens.server.addUser(3, "U2", "Bob", "bob");
		SysMessageDistributeFrame frame = screens.open(SysMessageDistributeFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		assertEquals("U1", cell(list, 0, "SUBR_NUM"));
		// The saved subscription of U1 is switched to U2, then deleted: the one deleted is U1's.
		edit(list, 0, "SUBR_NUM", "U2");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// SUBR_ID 2 is U1, the saved subscriber, so no subscription of U1 remains.
		assertEquals(0, screens.count("SELECT COUNT(*) FROM SYS_MSG_SUBS WHERE SUBR_ID = 2"));
		assertEquals("Delete message distribute: U1",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = ?", "SYS_MESSAGE_DISTRIBUTE_DELETE"));
	}
}
