/*
 * Checks Report.buildReportAction end to end against a test server. The print list named by LIST
 * is read for one entry, and the loader callback supplies a two-row data set. The action then
 * writes a PDF or HTML file under target, or queues a job that SysReportStation prints as a bill
 * file. Class-level setup installs the remote printer and a parameter parser backed by
 * SysParameterHelper; both tests share them, and they are removed afterwards.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.reportservice.client.SysReportStation;

import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A screen's print list (its .rpl file, as Report.buildReportAction reads it for the
 * print button) exports a list to PDF and HTML, and sends it to the report station of the
 * workstation a system parameter names ("*" = this one), whose bill printer prints it.
 */
class ReportTest {

	/**
	 * Resource path of the print list, passed without the .rpl extension.
	 */
	private static final String LIST = "com/jalratro/workbench/clientutil/params";
	private static final Path OUT = Paths.get("target", "services-test");
	private static TestServer wb;

	@BeforeAll
	static void start() throws Exception {
		wb = new TestServer("report").signIn();
		// What the desktop installs at start (ClientFrame).
		Report.defaultRemotePrinter = new RemoteReportPrinter();
		Report.defaultParameterParser = new Report.ParameterParser() {
			@Override
			public String get(String key) {
				return SysParameterHelper.getValue(key);
			}
		};
		// Cleared so that parameter lookups through the parser read the server's current values
		// rather than values buffered by earlier tests.
		BufferPool.clearBuffer();
		Files.createDirectories(OUT);
		// The remote test reads its bill from this directory, so it must exist before that test
		// runs.
		Files.createDirectories(Paths.get("target", "device-test", "bills"));
	}

	@AfterAll
	static void stop() {
		// Reset so other tests in the same JVM do not reach this closed server through the static
		// hooks.
		Report.defaultRemotePrinter = null;
		Report.defaultParameterParser = null;
		BufferPool.clearBuffer();
		if (wb != null) {
			wb.close();
		}
	}

	/** Parameters per group, as a screen's data set holds them. */
	private static ActionListener printAction(String entry) {
		// The loader fills both holders it is given: an empty parameter map and the data set the
		// report lists.
		return Report.buildReportAction(null, LIST, new String[] { entry }, (name, parameters, data) -> {
			StorageDataSet ds = new StorageDataSet();
			ds.setColumns(new Column[] { new Column("GRP", "Group", Variant.STRING),
					new Column("CNT", "Parameters", Variant.BIGDECIMAL) });
			ds.open();
			for (String group : new String[] { "GRID", "USER" }) {
				ds.insertRow(false);
				ds.setString("GRP", group);
				// CNT is the group name's length plus one, so GRID and USER both get 5.
				ds.setBigDecimal("CNT", new BigDecimal(group.length() + 1));
				ds.post();
			}
			parameters.value = new HashMap<String, Object>();
			data.value = ds;
		}, null);
	}

	@Test
	void aListIsExportedToPdfAndHtml() throws Exception {
		File pdf = OUT.resolve("HQ.pdf").toFile();
		File html = OUT.resolve("params.htm").toFile();
		// Earlier output is deleted first so the assertions can pass only on files this run
		// writes.
		pdf.delete();
		html.delete();

		printAction("PDF").actionPerformed(null);
		printAction("HTML").actionPerformed(null);

		// ISO-8859-1 maps each byte to one char, so the binary file's first bytes compare directly
		// with the "%PDF" header.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		String page = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
		assertTrue(page.contains("Parameters per group") && page.contains("GRID") && page.contains("USER"), page);
	}

	@Test
	void aRemoteBillGoesToTheStationOfThisMachine() throws Exception {
		// A REPORT_PRINTER value of "*" is expected to send the report to this workstation's own
		// station.
		wb.execute("INSERT INTO SYS_PARAMETER (PARM_ID, DESCRIPTION, PARM_VAL, SEQ_NUM, MACH_ENABLED, UNIT_ENABLED, PRSNL_ENABLED)"
				+ " VALUES (?, ?, ?, ?, 'F', 'F', 'F')", "REPORT_PRINTER", "Report workstation", "*", new BigDecimal(999));
		// Without this, the client would keep answering REPORT_PRINTER from its buffer with the
		// value read before the insert.
		BufferPool.clearBuffer();
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		SysReportStation.QueueListener listener = new SysReportStation.QueueListener() {
			public void queued(int jobId, Record qRecord) {
				events.add("queued " + qRecord.getField("RMT_USER_CODE").getString());
			}

			public void dequeued(int jobId) {
				events.add("printed");
			}

			public void cleared() {
			}

			public void errorOccurred(int jobId, Record eRecord) {
				events.add("failed " + eRecord.getField("DESCRIPTION").getString());
			}
		};
		File bill = Paths.get("target", "device-test", "bills", "testbill.0.txt").toFile();
		bill.delete();
		// Opened and listened to before the print, so neither the queued nor the printed event can
		// be missed.
		SysReportStation.defaultInstance.open();
		SysReportStation.defaultInstance.addQueueListener(listener);
		try {
			printAction("STATION").actionPerformed(null);

			// Each poll waits up to 30 seconds and returns null on timeout, which fails the
			// comparison; the queued job's RMT_USER_CODE is expected to be SA.
			assertEquals("queued SA", events.poll(30, TimeUnit.SECONDS));
			assertEquals("printed", events.poll(30, TimeUnit.SECONDS));
			String text = new String(Files.readAllBytes(bill.toPath()), StandardCharsets.UTF_8);
			assertNotNull(text);
			assertTrue(text.contains("Parameters per group") && text.contains("GRID"), text);
		} finally {
			SysReportStation.defaultInstance.removeQueueListener(listener);
			SysReportStation.defaultInstance.close();
		}
	}
}
