/*
 * Seeds five bulletins through a signed-in TestServer, then calls SysBulletinReceiver.list over an
 * RMI stub and checks which rows come back. The bulletin helper writes straight into SYS_BLTN and
 * SYS_BLTN_RCVR, so every row must exist before list runs. A second user, added and signed in
 * later in the same test, shares the server and data but gets false and an error that names the
 * missing privilege.
 */
package com.jalratro.workbench.bulletin.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.bulletin.intf.SysBulletinReceiver;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * What the bulletin wall display lists (SysBulletinReceiver.list): only published bulletins that
 * have not expired, addressed to the session's own unit; and only for a user who may see them.
 */
class SysBulletinReceiverWaiterTest {

	@Test
	void onlyPublishedUnexpiredBulletinsOfTheOwnUnitAreListed() throws Exception {
		try (TestServer server = new TestServer("bulletinreceiver").signIn()) {
			// One day is 86,400,000 ms. It moves the expiry dates of bulletins 1, 3 and 5 one day
			// past now.
			long day = 24L * 3600 * 1000;
			Date tomorrow = new Date(System.currentTimeMillis() + day);
			Date today = new Date(System.currentTimeMillis());
			bulletin(server, 1, "Published", "T", tomorrow, 1);
			bulletin(server, 2, "Without expiry", "T", null, 1);
			bulletin(server, 3, "Draft", "F", tomorrow, 1);
			// An expiry date equal to today's date is not enough to be listed: bulletin 4 is
			// missing from the expected two rows.
			bulletin(server, 4, "Expires today", "T", today, 1);
			bulletin(server, 5, "For another unit", "T", tomorrow, 5);

			// list fills the record set held in rows and writes its failure text into error. That
			// text also serves as the assertion message.
			VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(server.stub(SysBulletinReceiver.class).list(new HashMap<String, Object>(), rows, error), error.value);
			RecordSet listed = (RecordSet) rows.value;
			// Only ids 1 and 2 remain: 3 is a draft ('F'), 4 expires today and 5 is addressed to
			// unit 5.
			assertEquals(2, listed.recordCount());
			// Bulletin 1 was published nine minutes ago and bulletin 2 eight minutes ago. The
			// expected order matches both ascending id and ascending publish time.
			assertEquals("Published", listed.getRecord(0).getField("TITLE").getString());
			assertEquals("Without expiry", listed.getRecord(1).getField("TITLE").getString());

			// A user without SYS_BULLETIN_RECEIVER_VIEW sees nothing.
			server.addUser(2, "U1", "Alice", "alice");
			// The stub is built on alice's own session, so list runs with her rights rather than
			// those of the first sign-in.
			SysBulletinReceiver alice = (SysBulletinReceiver) new RMIProxy(server.signIn("U1", "alice"))
					.newStub(SysBulletinReceiver.class);
			assertFalse(alice.list(new HashMap<String, Object>(), new VariantHolder<Object>(new TransientRecordSet()), error));
			assertTrue(error.value.contains("SYS_BULLETIN_RECEIVER_VIEW"), error.value);
		}
	}

	private static void bulletin(TestServer server, int id, String title, String published, Date expires, int receiver)
			throws Exception {
		// PUBL_TIME is now minus (10 - id) minutes: id 1 gets nine minutes ago and id 5 five
		// minutes ago. Each title is also the content, followed by a period.
		server.execute("INSERT INTO SYS_BLTN (UNIT_ID, BLTN_ID, PBLR_ID, PUBL_TIME, EXPD_DATE, TITLE, CONTENT, PUBLISHED, DELETED)"
				+ " VALUES (1, ?, 1, ?, ?, ?, ?, ?, 'F')", id,
				new Timestamp(System.currentTimeMillis() - 60000L * (10 - id)), expires, title, title + ".", published);
		// RCV_UNIT_ID is the unit the bulletin is addressed to. Every bulletin is sent from unit
		// 1.
		server.execute("INSERT INTO SYS_BLTN_RCVR (UNIT_ID, BLTN_ID, RCV_UNIT_ID, READ_MARK, DELETED) VALUES (1, ?, ?, 'F', 'F')",
				id, receiver);
	}
}
