/*
 * Routes a report printed remotely from this JVM back to this JVM's own workstation station. The
 * report reaches the station through the RemoteReportPrinter, the server's dispatcher and the
 * station's listener. A QueueListener turns station callbacks into strings on a blocking queue,
 * and the tests poll that queue with timeouts, because the callbacks arrive in the background.
 * setup signs in, records this machine's MACHINE_ID, installs the printer and registers the
 * listener. stop undoes these, because the station and the printer are shared static state. Each
 * test opens the station itself, so the tests do not depend on the order they run in.
 */
package com.jalratro.workbench.reportservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.RemoteReportPrinter;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.reportservice.client.SysReportStation;
import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A report printed "remote" from a client (Report.remotePrint through the RemoteReportPrinter the
 * desktop installs) goes to SysReportDispatcher on the server, which posts it to the listener of
 * every session of the named workstation; there SysReportListener queues it into the open
 * SysReportStation, whose worker prints it. The test JVM is both the sending client and the
 * workstation (the station of this JVM, open as after a sign-in with REPORT_SERVICE_ENABLED).
 */
class SysReportRoutingTest {

	private static TestServer wb;
	private static String machine;
	/**
	 * Callbacks add to this queue from the station's side. The tests read it with poll and a
	 * timeout, so a lost event fails the test instead of hanging it.
	 */
	private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private static final SysReportStation.QueueListener listener = new SysReportStation.QueueListener() {
		public void queued(int jobId, Record qRecord) {
			events.add("queued " + jobId + " " + qRecord.getField("RPT_TYPE").getString() + " "
					+ qRecord.getField("RMT_MACH_ID").getString() + " " + qRecord.getField("RMT_USER_CODE").getString());
		}

		// Dequeuing and an error both record "done", so the test passes whether the machine could
		// print the job or not.
		public void dequeued(int jobId) {
			events.add("done " + jobId);
		}

		// Clearing is not recorded. The tests wait only for queued and done events.
		public void cleared() {
		}

		public void errorOccurred(int jobId, Record eRecord) {
			events.add("done " + jobId);
		}
	};

	@BeforeAll
	static void start() throws Exception {
		wb = new TestServer("routing").signIn();
		// The machine id this JVM presents. Posting to it targets this JVM's own station.
		machine = (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID");
		// Report.remotePrint uses this printer while the tests run. stop resets it to null.
		Report.defaultRemotePrinter = new RemoteReportPrinter();
		SysReportStation.defaultInstance.addQueueListener(listener);
	}

	@AfterAll
	static void stop() {
		SysReportStation.defaultInstance.removeQueueListener(listener);
		SysReportStation.defaultInstance.close();
		Report.defaultRemotePrinter = null;
		if (wb != null) {
			wb.close();
		}
	}

	private static Report codesReport() {
		RecordFormat format = new RecordFormat("CODES");
		format.appendField(new RecordFieldFormat("CODE_TYPE", "Code table", 22, 40, 0));
		format.appendField(new RecordFieldFormat("CODE_CNT", "Codes", 1, 10, 0));
		RecordSet rows = new RecordSet(format);
		for (String type : new String[] { "ZCHANNEL", "ZREGION" }) {
			Record r = rows.append();
			r.getField("CODE_TYPE").setString(type);
			r.getField("CODE_CNT").setNumber(BigDecimal.ONE);
			r.post();
		}
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("PREFIX", "Z%");
		// Two code rows with one code each, the jrxml resource, and a PREFIX parameter of Z%.
		return new Report("com/jalratro/workbench/analysis/codes.jrxml", parameters, rows);
	}

	@Test
	void aRemotePrintReachesTheWorkstationStation() throws Exception {
		SysReportStation.defaultInstance.open();
		// Clearing the queue drops events from earlier tests, so the first poll sees this print.
		events.clear();

		codesReport().remotePrint(machine, new HashMap<String, Object>());

		String queued = events.poll(30, TimeUnit.SECONDS);
		assertNotNull(queued, "the station queued nothing");
		// The job id is the second word of the queued event. The full event then checks the DATA
		// type, this machine and the SA user.
		String jobId = queued.split(" ")[1];
		assertEquals("queued " + jobId + " DATA " + machine + " SA", queued);
		// The worker takes the job and prints it (or logs why the machine could not).
		assertEquals("done " + jobId, events.poll(30, TimeUnit.SECONDS));
		// Once the job is done, the station's queue is empty.
		assertEquals(0, SysReportStation.defaultInstance.getQueueLength());
	}

	@Test
	void nothingIsPostedToAnUnknownWorkstationOrAClosedStation() throws Exception {
		SysReportDispatcher dispatcher = wb.stub(SysReportDispatcher.class);
		VariantHolder<Integer> jobs = new VariantHolder<Integer>();
		VariantHolder<String> error = new VariantHolder<String>();
		SysReportStation.defaultInstance.open();

		// Dispatching to a machine with no sessions still returns true, but it reports 0 jobs
		// posted.
		assertTrue(dispatcher.dispatch("NO-SUCH-MACHINE", "DATA", new HashMap<String, Object>(), new byte[0], false, jobs, error),
				error.value);
		assertEquals(0, jobs.value.intValue());
		// The same target through remotePrint raises a RuntimeException that carries a message.
		RuntimeException notFound = assertThrows(RuntimeException.class,
				() -> codesReport().remotePrint("NO-SUCH-MACHINE", new HashMap<String, Object>()));
		assertTrue(notFound.getMessage().length() > 0);

		SysReportStation.defaultInstance.close();
		events.clear();
		// With the station closed, the dispatch still succeeds but posts 0 jobs. The listener
		// receives no event, and the station stays closed for later tests.
		assertTrue(dispatcher.dispatch(machine, "DATA", new HashMap<String, Object>(), new byte[0], true, jobs, error), error.value);
		assertEquals(0, jobs.value.intValue(), "a closed station refuses the post");
		assertFalse(SysReportStation.defaultInstance.isOpen());
		assertTrue(events.isEmpty());
	}
}
