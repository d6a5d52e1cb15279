/*
 * Sends short messages through the Sms service stub of a licensed, signed-in test server. After
 * each call it checks the usage in SMS_UNIT_CTRL and SMS_USER_CTRL, the gateway file and SMS_LOG.
 * send takes the record layout from getStructure and builds an added record with SENT = T. It
 * passes that record to add as a delta, while used and count read the tables back. All calls run
 * in order on one server, so each assertion sees the usage left by the sends before it.
 */
package com.jalratro.workbench.sms.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.sms.intf.Sms;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SMS API behind the licence check (the test puts SYSTEM.SMS into its own server's licence):
 * each short message consumes the user's and the unit's quota once per SMS number and per
 * SMS_MAX_LENGTH part (other kinds of numbers, e.g. EMAIL:, go to their own gateway and consume
 * nothing); a message that would exceed a quota is refused and nothing of it is kept or sent.
 */
class SmsQuotaTest {

	@Test
	void sendingConsumesTheQuotasAndStopsAtThem() throws Exception {
		try (TestServer server = new TestServer("smsquota").license("SYSTEM.SMS").signIn()) {
			// Both SMS and EMAIL numbers are mapped to the file gateway, so lines of both kinds
			// can be found in SMS_SEND.txt.
			server.setParameter("SMS_GATEWAY", "SMS=testsmsjobs;EMAIL=testsmsjobs");
			// With parts of at most 10 characters, the 12-character text below counts as two
			// parts.
			server.setParameter("SMS_MAX_LENGTH", "10");
			// Unit 1 and its user 1 each start with a quota of 5 and nothing used.
			server.execute("INSERT INTO SMS_UNIT_CTRL (UNIT_ID, GR_QTY, USED_QTY) VALUES (1, 5, 0)");
			server.execute("INSERT INTO SMS_USER_CTRL (UNIT_ID, USER_ID, GR_QTY, USED_QTY) VALUES (1, 1, 5, 0)");
			Sms sms = server.stub(Sms.class);
			VariantHolder<String> error = new VariantHolder<String>();

			// Twelve characters are two parts; the e-mail address is not a short message.
			assertTrue(send(sms, "13800000001;EMAIL:ops@example.com", "Stock alert!", error), error.value);
			// One SMS number times two parts gives 2; the EMAIL number adds nothing.
			assertEquals(2, used(server, "SMS_UNIT_CTRL"));
			assertEquals(2, used(server, "SMS_USER_CTRL"));
			List<String> lines = Files.readAllLines(Paths.get("target", "sms-jobs", "SMS_SEND.txt"), Charset.defaultCharset());
			assertTrue(lines.contains("13800000001:Stock alert!"), lines.toString());
			assertTrue(lines.contains("ops@example.com:Stock alert!"), lines.toString());

			assertTrue(send(sms, "13800000002;13800000003", "Hi", error), error.value);
			// Two SMS numbers times one part add 2, so 2 + 2 = 4.
			assertEquals(4, used(server, "SMS_UNIT_CTRL"));

			// The fifth uses up the unit's quota of five, a sixth would exceed it.
			assertTrue(send(sms, "13800000004", "Hi", error), error.value);
			// The user's quota is also 5, yet the refusal names the unit's quota.
			assertFalse(send(sms, "13800000005", "Hi again", error));
			assertEquals("The short message quota of the unit is exceeded.", error.value);
			assertEquals(5, used(server, "SMS_UNIT_CTRL"));
			assertEquals(5, used(server, "SMS_USER_CTRL"));
			lines = Files.readAllLines(Paths.get("target", "sms-jobs", "SMS_SEND.txt"), Charset.defaultCharset());
			assertFalse(lines.contains("13800000005:Hi again"), lines.toString());
			// Three accepted sends left one log row each; the refused one left none.
			assertEquals(3, count(server, "SELECT COUNT(*) FROM SMS_LOG"));
		}
	}

	/** As SmsGenerateFrame sends: one SMS_LOG row with SENT = T, added (and so sent) at once. */
	private static boolean send(Sms sms, String numbers, String content, VariantHolder<String> error) throws Exception {
		// getStructure replaces the holder's value with a record set whose format is the message
		// layout used to build the record.
		VariantHolder<Object> structure = new VariantHolder<Object>(new TransientRecordSet());
		assertTrue(sms.getStructure(structure, error), error.value);
		RecordSet format = (RecordSet) structure.value;
		Record message = new Record(format.getFormat());
		message.getField("TO_NUM").setString(numbers);
		message.getField("CONTENT").setString(content);
		message.getField("SENT").setString("T");
		DeltaRecordSet delta = new DeltaRecordSet(format.getFormat());
		// One row in the added state with no previous record, so add treats it as a new message.
		delta.append(1, DeltaRecordSet.STATE_ADDED, message, null);
		// add returns false and fills error when it refuses; the other output holders are not read
		// afterwards.
		return sms.add(null, delta, new VariantHolder<Object>(), new VariantHolder<Object>(new TransientRecordSet()), error);
	}

	private static int used(TestServer server, String table) throws Exception {
		// USED_QTY is read through count, which returns the first column of the first row as an
		// int.
		return count(server, "SELECT USED_QTY FROM " + table + " WHERE UNIT_ID = 1");
	}

	private static int count(TestServer server, String sql) throws Exception {
		try (Connection c = server.jdbc(); PreparedStatement s = c.prepareStatement(sql); ResultSet r = s.executeQuery()) {
			r.next();
			return r.getInt(1);
		}
	}
}
