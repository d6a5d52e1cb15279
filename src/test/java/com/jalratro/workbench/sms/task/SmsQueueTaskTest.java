/*
 * Starts a test server that runs one or more SmsQueueTask instances, each on a one-second interval
 * with its own sub_task_id. It fills SMS_QUEUE with four messages and then polls the database
 * until SMS_QUEUE or SMS_LOG reaches an expected count. shards builds the task properties that
 * TestServer receives, and queue inserts the rows. waitFor, count and ids read the tables back,
 * each call over a fresh JDBC connection. A sent message leaves SMS_QUEUE and appears in SMS_LOG,
 * so the SMS_ID lists of the two tables show which shard took which message.
 */
package com.jalratro.workbench.sms.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.TestServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The queued short messages sent by the service's SmsQueueTask through the file gateway
 * testsmsjobs.sms: two tasks sharing the queue by sub_task_id n@m (SMS_ID mod m = n) send all of
 * it; one shard alone sends only its own messages and leaves the others queued.
 */
class SmsQueueTaskTest {

	@Test
	void twoShardsSendTheWholeQueue() throws Exception {
		// With 0@2 and 1@2 the even and odd SMS_IDs fall to different tasks, so together the two
		// cover all four messages.
		try (TestServer server = new TestServer("smsqueue", shards("0@2", "1@2"))) {
			queue(server, "whole queue");
			// The tasks run on their own schedule, so the test polls until the queue is empty; an
			// assertion straight after queueing would race them.
			waitFor(server, "SELECT COUNT(*) FROM SMS_QUEUE", 0);
			// The file gateway truncates its file on each connect, so with two shards the file keeps
			// only the last run's lines; the log shows that all four went out.
			assertEquals(4, count(server, "SELECT COUNT(*) FROM SMS_LOG WHERE SENT = 'T' AND SUCCESS_CNT = 1"));
		}
	}

	@Test
	void oneShardSendsOnlyItsOwnMessages() throws Exception {
		try (TestServer server = new TestServer("smsshard", shards("1@2"))) {
			queue(server, "odd shard");
			// Only SMS_ID 1 and 3 satisfy SMS_ID mod 2 = 1, so two log rows mean this shard has
			// done all of its share.
			waitFor(server, "SELECT COUNT(*) FROM SMS_LOG", 2);
			// The extra wait lets the task run further one-second rounds, in which it could take 2
			// or 4, before the lists are compared.
			Thread.sleep(1500);
			assertEquals("2,4", ids(server, "SMS_QUEUE"));
			assertEquals("1,3", ids(server, "SMS_LOG"));
		}
	}

	/** A message with a number no gateway serves stays queued, unsent, and holds up no other. */
	@Test
	void aMessageThatCannotGoOutHoldsUpNoOther() throws Exception {
		try (TestServer server = new TestServer("smsstuck", shards("0@1"))) {
			// The gateway is set before the stuck row goes in; queue sets the same value again
			// later.
			server.setParameter("SMS_GATEWAY", "testsmsjobs");
			// SMS_ID 0 carries a second number whose kind the single-gateway setting does not map,
			// so this row cannot be sent.
			server.execute("INSERT INTO SMS_QUEUE (UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT) VALUES (1, 0, 1, ?, ?)",
					"13900000000;EMAIL:ops@example.com", "Order 0 is stuck.");
			queue(server, "after a stuck one");
			// Four log rows mean SMS_ID 1 to 4 all went out while SMS_ID 0 sat in the same queue.
			waitFor(server, "SELECT COUNT(*) FROM SMS_LOG", 4);
			Thread.sleep(1500);
			// Only the stuck message remains queued, and its text never reached the gateway file.
			assertEquals("0", ids(server, "SMS_QUEUE"));
			assertFalse(Files.readString(Paths.get("target", "sms-jobs", "SMS_SEND.txt")).contains("Order 0 is stuck."));
		}
	}

	/** Tasks q0, q1 ... of SmsQueueTask every second, one per shard. */
	private static Properties shards(String... subTaskIds) {
		// Builds the task list and, for each task, its class, a one-second interval, its shard and
		// a zero sending interval; for example, shards("0@2", "1@2") gives tasks=q0,q1 with
		// task.q0.sub_task_id=0@2 and task.q1.sub_task_id=1@2.
		Properties p = new Properties();
		StringBuilder tasks = new StringBuilder();
		for (int i = 0; i < subTaskIds.length; i++) {
			String task = "q" + i;
			tasks.append(i == 0 ? "" : ",").append(task);
			p.setProperty("task." + task + ".class", SmsQueueTask.class.getName());
			p.setProperty("task." + task + ".schedule", "interval:1");
			p.setProperty("task." + task + ".sub_task_id", subTaskIds[i]);
			p.setProperty("task." + task + ".sending_interval", "0");
		}
		p.setProperty("tasks", tasks.toString());
		return p;
	}

	/** Four messages of unit 1 as SmsQueueHome.post leaves them (SMS_ID 1 to 4). */
	private static void queue(TestServer server, String tag) throws Exception {
		// Every queued message goes to the file gateway, whose output lands in
		// target/sms-jobs/SMS_SEND.txt.
		server.setParameter("SMS_GATEWAY", "testsmsjobs");
		for (int id = 1; id <= 4; id++) {
			// Numbers 13900000001 to 13900000004, and content carrying the tag, so that each
			// test's lines differ in the shared gateway file.
			server.execute("INSERT INTO SMS_QUEUE (UNIT_ID, SMS_ID, SNDR_ID, TO_NUM, CONTENT) VALUES (1, ?, 1, ?, ?)", id,
					"1390000000" + id, "Order " + id + " (" + tag + ") has shipped.");
		}
	}

	private static String ids(TestServer server, String table) throws Exception {
		// LISTAGG joins the SMS_IDs in ascending order, e.g. "2,4"; on an empty table the
		// aggregate is SQL NULL, which getString returns as null.
		try (Connection c = server.jdbc();
				PreparedStatement s = c.prepareStatement("SELECT LISTAGG(SMS_ID, ',') WITHIN GROUP (ORDER BY SMS_ID) FROM " + table);
				ResultSet r = s.executeQuery()) {
			r.next();
			return r.getString(1);
		}
	}

	private static int count(TestServer server, String sql) throws Exception {
		try (Connection c = server.jdbc(); PreparedStatement s = c.prepareStatement(sql); ResultSet r = s.executeQuery()) {
			r.next();
			return r.getInt(1);
		}
	}

	private static void waitFor(TestServer server, String sql, int expected) throws Exception {
		// Gives the background tasks up to 30 seconds, polling every 200 ms; once time is up, the
		// assertion fails with the query text.
		long end = System.currentTimeMillis() + 30000;
		while (count(server, sql) != expected) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + sql);
			Thread.sleep(200);
		}
	}
}
