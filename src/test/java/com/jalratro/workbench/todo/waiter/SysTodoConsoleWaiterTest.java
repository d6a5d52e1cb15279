/*
 * Sets up three to-do types for user 1 and subscribes the user to each. Two types use the
 * unread-message enquiry, and one names an interface that does not exist. The test stores two
 * unread messages in unit 1 and calls SysTodoConsole.enquire twice, first for due items only and
 * then for all. The returned records are checked for type, count and parameter string.
 */
package com.jalratro.workbench.todo.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.todo.intf.SysTodoConsole;

import org.junit.jupiter.api.Test;

/**
 * The to-do counts of SysTodoConsole.enquire: each subscribed type is counted by the enquiry class
 * named in SYS_TTP.ENQUIRY (here a test host counting unread messages) for the units the user
 * listens to (all units for a global subscription); a type whose enquiry class does not exist is
 * left out, and so are types with nothing to do unless all items are asked for.
 */
class SysTodoConsoleWaiterTest {

	private static final String ENQUIRY = "com.jalratro.workbench.todo.hosttest.homeintf.UnreadMessageTodoHome";

	@Test
	void countsPerSubscribedUnitAndSkipsBrokenTypes() throws Exception {
		try (TestServer server = new TestServer("todoconsole").signIn()) {
			type(server, "ALL_UNREAD", ENQUIRY);
			type(server, "UNREAD_OF_5", ENQUIRY);
			type(server, "BROKEN", "com.jalratro.workbench.todo.hosttest.homeintf.MissingTodoHome");
			// LSND_UNIT_ID 0 applies no unit filter, so both messages of unit 1 count.
			server.execute("INSERT INTO SYS_TODO_SUBS (OWNER_ID, SUBR_ID, TTP_ID, LSND_UNIT_ID) VALUES (1, 1, ?, 0)", "ALL_UNREAD");
			// LSND_UNIT_ID 5 counts only unit 5's messages, and there are none.
			server.execute("INSERT INTO SYS_TODO_SUBS (OWNER_ID, SUBR_ID, TTP_ID, LSND_UNIT_ID) VALUES (1, 1, ?, 5)", "UNREAD_OF_5");
			server.execute("INSERT INTO SYS_TODO_SUBS (OWNER_ID, SUBR_ID, TTP_ID, LSND_UNIT_ID) VALUES (1, 1, ?, 0)", "BROKEN");
			// Messages 1 and 2 of unit 1 go to user 1, sent, unread and not deleted, which is
			// exactly what the enquiry counts.
			for (int id = 1; id <= 2; id++) {
				server.execute("INSERT INTO SYS_MSG (UNIT_ID, MSG_ID, SNDR_ID, MSG_SRC, MSG_SCP, TITLE, SENT, DELETED)"
						+ " VALUES (1, ?, 1, 'S', 'U', 'Notice', 'T', 'F')", id);
				server.execute("INSERT INTO SYS_MSG_RCVR (UNIT_ID, MSG_ID, RCVR_ID, READ_MARK, DELETED) VALUES (1, ?, 1, 'F', 'F')", id);
			}
			SysTodoConsole console = server.stub(SysTodoConsole.class);

			// With due items only, UNREAD_OF_5 counts 0 and BROKEN cannot be loaded, so ALL_UNREAD
			// alone is returned, with 2.
			RecordSet due = enquire(console, true);
			assertEquals(1, due.recordCount());
			assertEquals("ALL_UNREAD", due.getRecord(0).getField("TTP_ID").getString());
			assertEquals(2, due.getRecord(0).getField("QTY").getNumber().intValue());
			assertEquals("todo=ALL_UNREAD", due.getRecord(0).getField("PARM_STR").getString());

			// All items: the type of unit 5 has nothing to do; the broken one is still left out.
			RecordSet all = enquire(console, false);
			assertEquals(2, all.recordCount());
			// Index 1 relies on the console returning ALL_UNREAD first.
			assertEquals("UNREAD_OF_5", all.getRecord(1).getField("TTP_ID").getString());
			assertEquals(0, all.getRecord(1).getField("QTY").getNumber().intValue());
		}
	}

	private static void type(TestServer server, String id, String enquiry) throws Exception {
		// The title repeats the id, and MODULE names the message screen, which this test never
		// opens.
		server.execute("INSERT INTO SYS_TTP (TTP_ID, TITLE, ENQUIRY, MODULE, TODO_SCP) VALUES (?, ?, ?, ?, 'U')", id, id, enquiry,
				"com.jalratro.workbench.message.client.SysMessageFrame");
	}

	private static RecordSet enquire(SysTodoConsole console, boolean dueOnly) throws Exception {
		VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		// error carries the console's reason into the assertion message when enquire returns
		// false.
		assertTrue(console.enquire(null, null, dueOnly, rows, error), error.value);
		return (RecordSet) rows.value;
	}
}
