/*
 * Runs the to-do screens in a fixed order against one server, shared through a static
 * MessagingScreens. Besides the signed-in administrator, the server has Alice, user 2 with code
 * U1. The first test stores the UNREAD_MESSAGES type, which the administrator then subscribes to
 * and distributes to Alice. An unread message for the administrator is then counted by the to-do
 * bar and by the console, and Open in the console brings up the message frame, after which the
 * message is marked read. The last two tests delete a to-do type and a distribution after editing
 * their keys, and check that the audit names the saved values.
 */
package com.jalratro.workbench.todo.client;

import static com.jalratro.workbench.message.MessagingScreens.answer;
import static com.jalratro.workbench.message.MessagingScreens.cell;
import static com.jalratro.workbench.message.MessagingScreens.edit;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.message.MessagingScreens.idle;
import static com.jalratro.workbench.message.MessagingScreens.onEdt;
import static com.jalratro.workbench.message.MessagingScreens.press;
import static com.jalratro.workbench.message.MessagingScreens.rows;
import static com.jalratro.workbench.message.MessagingScreens.table;
import static com.jalratro.workbench.message.MessagingScreens.text;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.desktop.TodoBarPanel;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.message.MessagingScreens;
import com.jalratro.workbench.message.client.SysMessageFrame;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * To-dos as the administrator runs them from the menu: a to-do type whose enquiry class counts
 * unread messages (the enquiry class is a test host standing for the business modules that
 * supply them), subscribing to it, distributing it to another user, and the to-do
 * console and the desktop's to-do bar counting the administrator's unread message.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TodoScreensTest {

	/**
	 * Stored as the type's ENQUIRY column and later used to seed a second type with the same
	 * enquiry.
	 */
	private static final String ENQUIRY = "com.jalratro.workbench.todo.hosttest.homeintf.UnreadMessageTodoHome";

	private static MessagingScreens screens;

	@BeforeAll
	static void start() throws Exception {
		MessagingScreens.assumeDisplay();
		TestServer server = new TestServer("todoscreens").signIn();
		// Alice is user 2 with code U1; the distribution tests enter U1 and check SUBR_ID 2.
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
	void addAToDoType() throws Exception {
		SysTodoTemplateFrame frame = screens.open(SysTodoTemplateFrame.class);
		press(frame, "New");
		JTable list = table(frame, "listTable");
		edit(list, 0, "TTP_ID", "UNREAD_MESSAGES");
		edit(list, 0, "TITLE", "Unread messages");
		edit(list, 0, "ENQUIRY", ENQUIRY);
		// MODULE and METHOD name SysMessageFrame and "open"; the console's Open button later
		// brings up that frame.
		edit(list, 0, "MODULE", SysMessageFrame.class.getName());
		edit(list, 0, "METHOD", "open");
		press(frame, "Save");
		// No scope has been chosen, so the save is refused; the scope is then entered through its
		// description column, and "Global" is stored as 'G'.
		assertEquals("A value is required for Todo scope.", answer());
		edit(list, 0, "TODO_SCP_DESC", "Global");
		press(frame, "Save");
		idle(frame);
		assertEquals("G", screens.value("SELECT TODO_SCP FROM SYS_TTP WHERE TTP_ID = ?", "UNREAD_MESSAGES"));
		assertEquals(ENQUIRY, screens.value("SELECT ENQUIRY FROM SYS_TTP WHERE TTP_ID = ?", "UNREAD_MESSAGES"));
	}

	@Test
	@Order(2)
	void subscribeToTheToDoType() throws Exception {
		SysTodoSubscribeFrame frame = screens.open(SysTodoSubscribeFrame.class);
		JTable available = field(frame, "availableTable");
		// The available list fills only after the frame has loaded it, so the test waits until it
		// shows the one type saved above.
		waitFor(() -> available.getRowCount() == 1);
		onEdt(() -> {
			available.setRowSelectionInterval(0, 0);
			return null;
		});
		press(field(frame, "subscribeButton"));
		press(field(frame, "saveButton"));
		idle(frame);
		// The signed-in administrator's subscription is stored under SUBR_ID 1.
		assertEquals("0", screens.value("SELECT LSND_UNIT_ID FROM SYS_TODO_SUBS WHERE SUBR_ID = 1 AND TTP_ID = ?", "UNREAD_MESSAGES"));
	}

	@Test
	@Order(3)
	void distributeTheToDoTypeToAUser() throws Exception {
		SysTodoDistributeFrame frame = screens.open(SysTodoDistributeFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// The one existing row is the administrator's subscription from the previous test, so the
		// row added by New is row 1.
		assertEquals(1, rows(list));
		press(frame, "New");
		edit(list, 1, "SUBR_NUM", "U9");
		// No user has code U9, so the screen reports it; U1 is then found, and Alice's name is
		// filled in.
		assertEquals("Unknown Personnel: U9", answer());
		edit(list, 1, "SUBR_NUM", "U1");
		assertEquals("Alice", cell(list, 1, "SUBR_NAME"));
		edit(list, 1, "TTP_ID", "UNREAD_MESSAGES");
		press(frame, "Save");
		idle(frame);
		assertEquals(1, screens.count("SELECT COUNT(*) FROM SYS_TODO_SUBS WHERE SUBR_ID = 2 AND TTP_ID = ?", "UNREAD_MESSAGES"));
	}

	@Test
	@Order(4)
	void theConsoleAndTheToDoBarCountAndOpen() throws Exception {
		// Message 1 is sent by Alice (user 2) to receiver 1 with READ_MARK 'F', so the
		// administrator has one unread message.
		screens.server.execute("INSERT INTO SYS_MSG (UNIT_ID, MSG_ID, SNDR_ID, MSG_SRC, MSG_SCP, TITLE, CONTENT, SENT, SENT_TIME, DELETED)"
				+ " VALUES (1, 1, 2, 'U', 'U', 'Invoice 1001', 'Please approve invoice 1001.', 'T', CURRENT_TIMESTAMP, 'F')");
		screens.server.execute("INSERT INTO SYS_MSG_RCVR (UNIT_ID, MSG_ID, RCVR_ID, READ_MARK, DELETED) VALUES (1, 1, 1, 'F', 'F')");

		// The desktop's to-do bar.
		JFrame window = onEdt(() -> {
			JFrame frame = new JFrame("to-do bar");
			frame.getContentPane().add(new TodoBarPanel(), BorderLayout.SOUTH);
			frame.setSize(600, 100);
			frame.setVisible(true);
			return frame;
		});
		// The bar is the only component added to the content pane, so it is component 0.
		TodoBarPanel bar = (TodoBarPanel) window.getContentPane().getComponent(0);
		// The bar is stopped and the window disposed in finally, so neither outlives a failed
		// wait.
		try {
			onEdt(() -> {
				bar.start();
				return null;
			});
			// The bar shows the type's title followed by its count in brackets, here 1.
			waitFor(() -> text(bar).contains("Unread messages[1]"));
		} finally {
			onEdt(() -> {
				bar.stop();
				window.dispose();
				return null;
			});
		}

		SysTodoConsoleFrame console = screens.open(SysTodoConsoleFrame.class);
		press(console, "Refresh");
		idle(console);
		JTable list = table(console, "listTable");
		assertEquals(1, rows(list));
		assertEquals("Unread messages", cell(list, 0, "TITLE"));
		// QTY is compared as text because cell returns an Object.
		assertEquals("1", String.valueOf(cell(list, 0, "QTY")));

		// Open launches the to-do's function: the messages, which shows the unread one and marks it read.
		onEdt(() -> {
			list.setRowSelectionInterval(0, 0);
			return null;
		});
		press(field(console, "openButton"));
		// The frame may open after the button press returns, so the test polls the work area for a
		// visible SysMessageFrame.
		waitFor(() -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (f instanceof SysMessageFrame && f.isVisible()) {
					return true;
				}
			}
			return false;
		});
		// READ_MARK changes after the frame shows the message, so it is polled too.
		waitFor(() -> "T".equals(screens.value("SELECT READ_MARK FROM SYS_MSG_RCVR WHERE MSG_ID = 1 AND RCVR_ID = 1")));
	}

	@Test
	@Order(5)
	void deleteAToDoTypeWhoseIdWasChanged() throws Exception {
		screens.server.execute("INSERT INTO SYS_TTP (TTP_ID, TITLE, ENQUIRY, TODO_SCP) VALUES (?, ?, ?, 'G')",
				"ALARMS", "Alarms", ENQUIRY);
		SysTodoTemplateFrame frame = screens.open(SysTodoTemplateFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// The new ALARMS type lists first, in row 0.
		assertEquals("ALARMS", cell(list, 0, "TTP_ID"));
		// The saved ALARMS is renamed to ALERTS, then deleted: the to-do type deleted is ALARMS.
		edit(list, 0, "TTP_ID", "ALERTS");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// ALARMS, the key as saved, is deleted and audited, not the ALERTS typed in.
		assertEquals(0, screens.count("SELECT COUNT(*) FROM SYS_TTP WHERE TTP_ID = ?", "ALARMS"));
		assertEquals("Delete todo template: ALARMS",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = ?", "SYS_TODO_TEMPLATE_DELETE"));
	}

	@Test
	@Order(6)
	void deleteADistributionWhoseSubscriberWasChanged() throws Exception {
		// Bob (user 3, code U2) is added so that the distribution can be switched to an existing
		// user.
		screens.server.addUser(3, "U2", "Bob", "bob");
		SysTodoDistributeFrame frame = screens.open(SysTodoDistributeFrame.class);
		press(frame, "Refresh");
		idle(frame);
		JTable list = table(frame, "listTable");
		// The list also holds the administrator's subscription, so Alice's row is found by its
		// code; if no row has U1, alice stays -1.
		int alice = -1;
		for (int r = 0; r < rows(list); r++) {
			if ("U1".equals(cell(list, r, "SUBR_NUM"))) {
				alice = r;
			}
		}
		// The saved distribution to U1 is switched to U2, then deleted: the one deleted is U1's.
		edit(list, alice, "SUBR_NUM", "U2");
		press(frame, "Delete");
		press(frame, "Save");
		idle(frame);
		// SUBR_ID 2 is Alice, the subscriber as saved, and her distribution is gone.
		assertEquals(0, screens.count("SELECT COUNT(*) FROM SYS_TODO_SUBS WHERE SUBR_ID = 2"));
		assertEquals("Delete todo distribute: U1",
				screens.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = ?", "SYS_TODO_DISTRIBUTE_DELETE"));
	}
}
