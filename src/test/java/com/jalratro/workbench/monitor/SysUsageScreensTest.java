/*
 * Checks two monitor screens. With ANALYZATION_MONITOR on, report runs leave rows in the analysis
 * usage log, and the failed run is marked CANCELLED T. The report queue frame switches
 * SysReportStation.defaultInstance on and off, shows failed jobs in its error log and clears that
 * log. The station is a shared static instance, so the tests open, close and clear it themselves.
 */
package com.jalratro.workbench.monitor;

import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.analysis.intf.CuteReporter;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.monitor.client.SysAnalyzationLogFrame;
import com.jalratro.workbench.monitor.client.SysReportQueueFrame;
import com.jalratro.workbench.reportservice.client.SysReportStation;

import java.util.HashMap;

import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/**
 * The analysis usage log that report runs write, and the local report queue
 * (station on and off, failed jobs in its error log, the log cleared).
 */
public class SysUsageScreensTest {

	@Test
	public void reportRunsAreInTheUsageLog() throws Exception {
		try (MasterScreens s = MasterScreens.start("usageLog")) {
			AnalysisFixture.codes(s.server);
			AnalysisFixture.cuteReport(s.server);
			// ZBAD divides by SEQ_NUM - SEQ_NUM, which is always zero, so its run fails.
			AnalysisFixture.insert(s.server, "SYS_CRP", "CRP_ID, CRP_NAME, SQL", "ZBAD", "Broken", "SELECT 1 / (SEQ_NUM - SEQ_NUM) AS X FROM SYS_CODE_DTL");
			// ANALYZATION_MONITOR is set to T before any run so that the runs are logged.
			s.server.setParameter("ANALYZATION_MONITOR", "T");
			CuteReporter reporter = s.server.stub(CuteReporter.class);
			VariantHolder<Object> prepared = new VariantHolder<Object>();
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(reporter.prepare("ZCODES", prepared, error), error.value);
			// prepare yields an array of record sets, the second of which holds the report's
			// parameters; the first parameter is given the pattern Z%.
			RecordSet parameters = ((RecordSet[]) prepared.value)[1];
			parameters.getRecord(0).getField("PARM_VAL").setString("Z%");
			HashMap<String, Object> options = new HashMap<String, Object>();
			options.put("parameters", parameters);
			assertTrue(reporter.run("ZCODES", options, new VariantHolder<Object>(), error), error.value);
			// The same options are reused; ZBAD fails but still leaves a usage row.
			assertFalse(reporter.run("ZBAD", options, new VariantHolder<Object>(), error));

			SysAnalyzationLogFrame frame = s.launch(SysAnalyzationLogFrame.class, null, null);
			tool(frame, "REFRESH");
			idle(frame);
			DataSet log = field(frame, "dataSet");
			// Sorting the lines fixes the order: ZBAD shows CANCELLED T and ZCODES F, both run by
			// SA.
			assertEquals("CRP|ZBAD|T|SA\nCRP|ZCODES|F|SA\n", rows(log, "ALZ_TYPE", "ALZ_ID", "CANCELLED", "USER_CODE").lines().sorted()
					.reduce("", (a, b) -> a + b + "\n"));
		}
	}

	@Test
	public void theStationQueuesOnlyWhileOpenAndLogsFailedJobs() throws Exception {
		try (MasterScreens s = MasterScreens.start("reportQueue")) {
			// The queue screen has no worker to wait for.
			assertTrue(onEdt(() -> Workbench.launchFunction(SysReportQueueFrame.class.getName(), null, null)));
			// MasterScreens.frame finds the frame that launchFunction opened.
			SysReportQueueFrame frame = MasterScreens.frame(SysReportQueueFrame.class);
			JRadioButton on = field(frame, "openedRadio");
			JRadioButton off = field(frame, "closedRadio");
			onEdt(() -> {
				on.doClick();
				return null;
			});
			// Clicking the opened radio opens the shared station.
			assertTrue(SysReportStation.defaultInstance.isOpen());
			HashMap<String, Object> sender = new HashMap<String, Object>();
			sender.put("RMT_MACH_ID", "TILL-1");
			sender.put("RMT_USER_CODE", "CLERK1");
			// Both queued jobs end up in the error log, which is why two rows carrying the
			// sender's machine and user are awaited.
			SysReportStation.defaultInstance.queue("DATA", sender, new byte[] { 1, 2, 3 });
			SysReportStation.defaultInstance.queue("DATA", sender, new byte[] { 4, 5 });

			DataSet errors = field(frame, "errorLogDataSet");
			waitFor(() -> errors.getRowCount() == 2);
			assertEquals("DATA|TILL-1|CLERK1\nDATA|TILL-1|CLERK1\n", rows(errors, "RPT_TYPE", "RMT_MACH_ID", "RMT_USER_CODE"));
			JTabbedPane tabs = field(frame, "mainTabs");
			onEdt(() -> {
				tabs.setSelectedIndex(1);
				return null;
			});
			// The clear-log action is performed with the second tab selected.
			perform(frame, "clearLogAction");
			assertEquals(0, (int) onEdt(errors::getRowCount));
			// The frame's data set and the station's own log are both empty afterwards.
			assertEquals(0, SysReportStation.defaultInstance.listErrorLog().recordCount());

			// Switched off, the station takes no job.
			onEdt(() -> {
				off.doClick();
				return null;
			});
			assertFalse(SysReportStation.defaultInstance.isOpen());
			// A closed station throws on queue instead of taking the job.
			assertThrows(Exception.class, () -> SysReportStation.defaultInstance.queue("DATA", sender, new byte[] { 1 }));
		}
	}

	@Test
	public void aClosedQueueScreenNoLongerFollowsTheStation() throws Exception {
		try (MasterScreens s = MasterScreens.start("reportQueueClosed")) {
			assertTrue(onEdt(() -> Workbench.launchFunction(SysReportQueueFrame.class.getName(), null, null)));
			SysReportQueueFrame frame = MasterScreens.frame(SysReportQueueFrame.class);
			// The frame is closed first, and the station is then opened directly rather than
			// through the radio.
			perform(frame, "closeAction");
			SysReportStation.defaultInstance.open();
			try {
				// The station tells its listeners of the job before queue returns.
				SysReportStation.defaultInstance.queue("DATA", new HashMap<String, Object>(), new byte[] { 1 });
				DataSet queued = field(frame, "queueDataSet");
				// The queue data set stays empty even though the job was announced before queue
				// returned, so the closed frame no longer listens.
				assertEquals(0, (int) onEdt(queued::getRowCount));
				waitFor(() -> SysReportStation.defaultInstance.listErrorLog().recordCount() == 1);
			} finally {
				// The station is closed and its log cleared whatever happens, since other tests
				// share the instance.
				SysReportStation.defaultInstance.close();
				SysReportStation.defaultInstance.clearErrorLog();
			}
		}
	}
}
