/*
 * Starts one test server, signs in the administrator with his message window open, and gives U1
 * and U2 sessions of their own. Every test shares these static sessions and the same database, so
 * templates, subscriptions and messages written by one test stay there for later ones. Messages
 * are sent through the SysMessage stub, as the message window sends them. Their effects are then
 * checked by polling the administrator's conversation pane or by querying SYS_MSG and SYS_MSG_RCVR
 * directly. The helpers build the delta record sets the services take, and join receiver IDs or
 * read marks into comma-separated strings so they are easy to compare.
 */
package com.jalratro.workbench.message.waiter;

import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.message.MessagingScreens;
import com.jalratro.workbench.message.client.SysMessageFrame;
import com.jalratro.workbench.message.hosttest.intf.Notifier;
import com.jalratro.workbench.message.intf.SysMessage;
import com.jalratro.workbench.message.intf.SysMessageDialog;
import com.jalratro.workbench.message.intf.SysMessageDispatcher;
import com.jalratro.workbench.message.intf.SysMessageReceiver;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.math.BigDecimal;

import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Messages reaching the running client of their receiver and template messages sent by
 * business code, with the rules beneath: which signed-in sessions a dispatch reaches, which
 * subscribers a template message goes to, and shared read marks. The administrator is the
 * default session of this JVM (the "other client" for messages sent to him), with his message
 * window open; U1 and U2 sign in on sessions of their own.
 */
class MessageDeliveryTest {

	/**
	 * These are the user IDs 1, 2 and 3 that start gives the users, and they appear as RCVR_ID and
	 * SUBR_ID in the queries, so they must stay in step with the addUser calls.
	 */
	private static final BigDecimal SA = BigDecimal.ONE, U1 = BigDecimal.valueOf(2), U2 = BigDecimal.valueOf(3);

	private static MessagingScreens screens;
	private static TestServer server;
	/**
	 * U1's session, used to send to the administrator and to call services as U1.
	 */
	private static ClientSession alice;
	/**
	 * U2's session, used to read U2's own message list.
	 */
	private static ClientSession bob;
	/** The administrator's message window, open as at his desktop. */
	private static SysMessageFrame inbox;

	@BeforeAll
	static void start() throws Exception {
		// The display is checked before any server is started.
		MessagingScreens.assumeDisplay();
		server = new TestServer("messagedelivery").signIn();
		server.addUser(2, "U1", "Alice", "alice");
		server.addUser(3, "U2", "Bob", "bob");
		// Gives U1 SYS_OTA_APPLY without limit under owner 1, which the authorisation request test
		// needs in order to apply as Alice.
		server.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (?, 1, ?, 'T')", U1, "SYS_OTA_APPLY");
		screens = MessagingScreens.start(server);
		inbox = screens.open(SysMessageFrame.class);
		alice = server.signIn("U1", "alice");
		bob = server.signIn("U2", "bob");
	}

	@AfterAll
	static void stop() throws Exception {
		// screens is still null if start failed before assigning it, and this check keeps teardown
		// from throwing in that case.
		if (screens != null) {
			screens.close();
		}
	}

	@Test
	void aSentMessageAppearsAtTheReceiversClient() throws Exception {
		// The key is {UNIT_ID, MSG_ID}, so key[1] below is the message ID.
		Object[] key = send(alice, SA, "Lunch at noon", "Canteen, table 4.");

		// Shown in the open message window, which marks it read.
		waitFor(() -> conversation().contains("from Alice") && conversation().contains("Title: Lunch at noon"));
		// Polls until the administrator's receiver row (RCVR_ID 1 is SA) has READ_MARK 'T'.
		waitFor(() -> "T".equals(screens.value("SELECT READ_MARK FROM SYS_MSG_RCVR WHERE MSG_ID = ? AND RCVR_ID = 1", key[1])));
	}

	@Test
	void aDispatchReachesTheUsersSessionsOfItsDomainOnly() throws Exception {
		// The administrator sends a real message to U1 so that get can return the record sets the
		// dispatcher is given.
		Object[] key = send(server.session, U1, "Budget", "The budget is approved.");
		VariantHolder<Object> message = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(server.stub(SysMessage.class).get(key, message, error), error.value);
		RecordSet[] sets = (RecordSet[]) message.value;
		// Only the first and the third of the returned sets are posted.
		RecordSet[] posted = { sets[0], sets[2] };

		SysMessageDispatcher dispatcher = server.stub(SysMessageDispatcher.class);
		// The result is the number of sessions reached, and U1's one session signed in to HQ gives
		// 1.
		assertEquals(1, dispatch(dispatcher, "U1", "HQ", posted));
		// Without a domain any domain matches.
		assertEquals(1, dispatch(dispatcher, "U1", null, posted));
		// A domain U1 is not signed in to reaches none of his sessions.
		assertEquals(0, dispatch(dispatcher, "U1", "BRANCH", posted));
		// U9 is no user of this server, so nothing is reached.
		assertEquals(0, dispatch(dispatcher, "U9", "HQ", posted));
	}

	@Test
	void anAuthorisationRequestNotifiesTheApprover() throws Exception {
		// Builds by hand the request header in the layout SysOtaApply takes, with SA as approver
		// and unit 1, plus one privilege row that asks for SYS_USER_DELETE.
		RecordFormat format = new RecordFormat("SYS_OTA");
		for (String name : new String[] { "SYS_OTA.OTA_ID", "SYS_OTA.APLCT_ID", "APLCT.APLCT_NUM", "APLCT.APLCT_NAME",
				"SYS_OTA.APVR_ID", "SYS_OTA.OWNER_ID", "SYS_OTA.DESCRIPTION", "SYS_OTA.OTA_UNIT_ID", "SYS_OTA.APP_TIME",
				"SYS_OTA.APV_TIME", "SYS_OTA.OBJ_TYPE", "SYS_OTA.OBJ_KEY", "SYS_OTA.OTA_STATUS" }) {
			format.appendField(new RecordFieldFormat(name));
		}
		Record request = new Record(format);
		request.getField("APVR_ID").setNumber(SA);
		request.getField("OTA_UNIT_ID").setNumber(BigDecimal.ONE);
		request.getField("DESCRIPTION").setString("Delete a user once");
		DeltaRecordSet header = new DeltaRecordSet(format);
		header.append(1, DeltaRecordSet.STATE_ADDED, request, null);
		RecordFormat privFormat = new RecordFormat("SYS_OTA_PRIV");
		privFormat.appendField(new RecordFieldFormat("SYS_OTA_PRIV.PRIV_ID"));
		Record priv = new Record(privFormat);
		priv.getField("PRIV_ID").setString("SYS_USER_DELETE");
		DeltaRecordSet privileges = new DeltaRecordSet(privFormat);
		privileges.append(1, DeltaRecordSet.STATE_ADDED, priv, null);

		VariantHolder<BigDecimal> otaId = new VariantHolder<BigDecimal>();
		VariantHolder<String> error = new VariantHolder<String>();
		// The request is applied through Alice's session, so the applicant is U1, who holds the
		// privilege granted in start.
		assertTrue(((SysOtaApply) new RMIProxy(alice).newStub(SysOtaApply.class)).apply(
				new DeltaRecordSet[] { header, privileges }, otaId, new VariantHolder<Object>(), error), error.value);

		// The approver's client shows the template message; it links to the request.
		waitFor(() -> conversation().contains("Content: Alice (U1) applies for a one-time authorisation."));
		// The sent SYS_OTA_APPLIED message that reached receiver 1 carries the new request's ID as
		// its PARM_STR.
		assertEquals(otaId.value.toString(),
				screens.value("SELECT A.PARM_STR FROM SYS_MSG A INNER JOIN SYS_MSG_RCVR B ON (A.UNIT_ID = B.UNIT_ID"
						+ " AND A.MSG_ID = B.MSG_ID) WHERE A.MTP_ID = ? AND B.RCVR_ID = 1 AND A.SENT = 'T'", "SYS_OTA_APPLIED"));
	}

	@Test
	void aTemplateMessageGoesToTheSubscribersOfItsSendingUnit() throws Exception {
		// Scope 'U' with IDP_RM 'T'. The format's {0} and {1} are filled from the values array in
		// order.
		server.execute("INSERT INTO SYS_MTP (MTP_ID, TITLE, MSG_FMT, MSG_SCP, IDP_RM) VALUES (?, ?, ?, 'U', 'T')",
				"STOCK_LOW", "Stock low", "{0} is low at {1}.");
		// U1 listens to every unit, U2 to unit 5 only, U2 of another owner to every unit.
		subscribe(1, U1, "STOCK_LOW", 0);
		// A sending unit of 0 stands for every unit, as the comment above and the assertions below
		// show.
		subscribe(1, U2, "STOCK_LOW", 5);
		subscribe(9, U2, "STOCK_LOW", 0);
		Notifier notifier = server.stub(Notifier.class);

		// From unit 5 the message reaches U1 (every unit) and U2's owner-1 subscription for unit
		// 5, which gives "2,3". The owner-9 subscription of U2 is not used when announcing as unit
		// 1.
		Object[] fromUnit5 = (Object[]) notifier.announce("STOCK_LOW", BigDecimal.ONE, BigDecimal.valueOf(5),
				new Object[] { "Paper", "unit 5" }, null);
		assertEquals("2,3", receivers(fromUnit5));
		// Filling "{0} is low at {1}." with {"Paper", "unit 5"} gives the expected text.
		assertEquals("Paper is low at unit 5.", screens.value("SELECT CONTENT FROM SYS_MSG WHERE MSG_ID = ?", fromUnit5[1]));
		Object[] fromUnit7 = (Object[]) notifier.announce("STOCK_LOW", BigDecimal.ONE, BigDecimal.valueOf(7),
				new Object[] { "Toner", "unit 7" }, null);
		// From unit 7 only U1's every-unit subscription matches. U2's subscription for every unit,
		// made under owner 9, adds no receiver.
		assertEquals("2", receivers(fromUnit7));
		// Nobody subscribed: no message.
		assertNull(notifier.announce("SYS_PASSWORD_CHANGE", BigDecimal.ONE, BigDecimal.valueOf(5), new Object[] { "x" }, null));

		// U2 finds it among his messages.
		SysMessageReceiver inbox = (SysMessageReceiver) new RMIProxy(bob).newStub(SysMessageReceiver.class);
		// list fills the record set it is given, so an empty TransientRecordSet is passed in.
		VariantHolder<Object> rows = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(inbox.list(new java.util.HashMap<String, Object>(), rows, error), error.value);
		RecordSet messages = (RecordSet) rows.value;
		boolean found = false;
		for (int i = 0; i < messages.recordCount(); i++) {
			// |= keeps found true once any row matches, whatever rows follow.
			found |= messages.getRecord(i).getField("CONTENT").getString().equals("Paper is low at unit 5.");
		}
		assertTrue(found);
	}

	@Test
	void aSharedReadMarkIsSetForAllReceivers() throws Exception {
		// Two templates of scope 'G' that differ only in IDP_RM: 'F' for SHARED and 'T' for OWN.
		server.execute("INSERT INTO SYS_MTP (MTP_ID, TITLE, MSG_FMT, MSG_SCP, IDP_RM) VALUES (?, ?, ?, 'G', ?)",
				"SHARED", "Shared", "{0}", "F");
		server.execute("INSERT INTO SYS_MTP (MTP_ID, TITLE, MSG_FMT, MSG_SCP, IDP_RM) VALUES (?, ?, ?, 'G', ?)",
				"OWN", "Own", "{0}", "T");
		for (String template : new String[] { "SHARED", "OWN" }) {
			subscribe(1, U1, template, 0);
			subscribe(1, U2, template, 0);
		}
		Notifier notifier = server.stub(Notifier.class);
		// Both are announced as unit 1 from unit 1, so U1 and U2 each get a receiver row.
		Object[] shared = (Object[]) notifier.announce("SHARED", BigDecimal.ONE, BigDecimal.ONE, new Object[] { "a" }, null);
		Object[] own = (Object[]) notifier.announce("OWN", BigDecimal.ONE, BigDecimal.ONE, new Object[] { "b" }, null);

		SysMessageReceiver inbox = (SysMessageReceiver) new RMIProxy(alice).newStub(SysMessageReceiver.class);
		VariantHolder<String> error = new VariantHolder<String>();
		// U1 alone reads both messages.
		assertTrue(inbox.read(new Object[][] { shared, own }, error), error.value);
		// Marks are ordered by RCVR_ID (U1 then U2). With IDP_RM 'F', U1's read also marks U2's
		// row, which gives "T,T". With 'T' only U1's own row changes, which gives "T,F".
		assertEquals("T,T", readMarks(shared));
		assertEquals("T,F", readMarks(own));
	}

	@Test
	void aDialogHoldsBothDirectionsOfTheOwnUnitOnly() throws Exception {
		send(alice, SA, "Ping", "p");
		send(server.session, U1, "Pong", "q");
		// A message from U1 to SA written straight into unit 7, outside U1's own unit, which the
		// dialog must leave out.
		server.execute("INSERT INTO SYS_MSG (UNIT_ID, MSG_ID, SNDR_ID, MSG_SCP, TITLE, SENT_TIME, DELETED) VALUES (7, 1, ?, 'U', 'Elsewhere', CURRENT_TIMESTAMP, 'F')", U1);
		server.execute("INSERT INTO SYS_MSG_RCVR (UNIT_ID, MSG_ID, RCVR_ID, DELETED) VALUES (7, 1, ?, 'F')", SA);
		SysMessageDialog dialog = (SysMessageDialog) new RMIProxy(alice).newStub(SysMessageDialog.class);
		VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		// The dialog between U1 and SA, read through Alice's session, holds "Ping" (U1 to SA) and
		// "Pong" (SA to U1).
		assertTrue(dialog.list(SA, null, list, error), error.value);
		java.util.Set<String> titles = new java.util.HashSet<String>();
		for (int i = 0; i < ((RecordSet) list.value).recordCount(); i++) {
			titles.add(((RecordSet) list.value).getRecord(i).getField("TITLE").getString());
		}
		assertTrue(titles.containsAll(java.util.List.of("Ping", "Pong")) && !titles.contains("Elsewhere"), titles.toString());
	}

	private static String conversation() throws Exception {
		// Reads the whole text of the administrator's conversation pane, and waitFor calls it
		// again and again until the text matches.
		JTextComponent pane = MasterScreens.field(inbox, "conversationPane");
		return pane.getDocument().getText(0, pane.getDocument().getLength());
	}

	/** A user message as SysMessageFrame sends it: added (title, content, one receiver), then sent. */
	private static Object[] send(ClientSession session, BigDecimal receiver, String title, String content) throws Exception {
		SysMessage messages = (SysMessage) new RMIProxy(session).newStub(SysMessage.class);
		// getStructure fills these two empty sets, and their formats give the message row and the
		// receiver row.
		VariantHolder<Object> structure = new VariantHolder<Object>(new RecordSet[] { new TransientRecordSet(), new TransientRecordSet() });
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(messages.getStructure(structure, error), error.value);
		RecordSet[] formats = (RecordSet[]) structure.value;

		Record message = new Record(formats[0].getFormat());
		message.getField("MSG_SRC").setString("U");
		message.getField("MSG_SCP").setString("U");
		message.getField("TITLE").setString(title);
		message.getField("CONTENT").setString(content);
		DeltaRecordSet messageDelta = new DeltaRecordSet(formats[0].getFormat());
		messageDelta.append(1, DeltaRecordSet.STATE_ADDED, message, null);
		Record recipient = new Record(formats[1].getFormat());
		recipient.getField("RCVR_ID").setNumber(receiver);
		DeltaRecordSet recipientDelta = new DeltaRecordSet(formats[1].getFormat());
		recipientDelta.append(1, DeltaRecordSet.STATE_ADDED, recipient, null);

		VariantHolder<Object> key = new VariantHolder<Object>();
		// add stores the message and its one receiver and returns the key, which send then needs
		// to send it.
		assertTrue(messages.add(null, new DeltaRecordSet[] { messageDelta, recipientDelta }, key, null, error), error.value);
		assertTrue(messages.send(key.value, null, error), error.value);
		assertNotNull(key.value);
		return (Object[]) key.value;
	}

	private static int dispatch(SysMessageDispatcher dispatcher, String user, String domain, Object message) throws Exception {
		// The count of sessions reached comes back through the holder.
		VariantHolder<Integer> count = new VariantHolder<Integer>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(dispatcher.dispatch(user, domain, message, true, count, error), error.value);
		return count.value;
	}

	private static void subscribe(int owner, BigDecimal subscriber, String template, int sendingUnit) throws Exception {
		// sendingUnit goes into LSND_UNIT_ID, where 0 stands for every sending unit.
		server.execute("INSERT INTO SYS_MSG_SUBS (OWNER_ID, SUBR_ID, MTP_ID, LSND_UNIT_ID) VALUES (?, ?, ?, ?)", owner,
				subscriber, template, sendingUnit);
	}

	private static String receivers(Object[] key) throws Exception {
		// Receiver IDs are joined in ascending order, so receivers 3 and 2 give "2,3".
		return screens.value("SELECT LISTAGG(RCVR_ID, ',') WITHIN GROUP (ORDER BY RCVR_ID) FROM SYS_MSG_RCVR WHERE UNIT_ID = ? AND MSG_ID = ?",
				key[0], key[1]);
	}

	private static String readMarks(Object[] key) throws Exception {
		// Read marks are joined in RCVR_ID order, so the nth mark belongs to the nth smallest
		// receiver.
		return screens.value("SELECT LISTAGG(READ_MARK, ',') WITHIN GROUP (ORDER BY RCVR_ID) FROM SYS_MSG_RCVR WHERE UNIT_ID = ? AND MSG_ID = ?",
				key[0], key[1]);
	}
}
