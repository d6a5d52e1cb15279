/*
 * Shares one signed-in server and one desktop across all tests; start() seeds the code tables, the
 * report and its six sums, sets the report id and turns on ANALYZATION_MONITOR, which the
 * log-count checks rely on. Each test builds a frame on the event thread, drives it through
 * private fields fetched with ServiceScreens.field, and waits on conditions rather than fixed
 * delays before disposing of the frame. Data written by one test stays in the shared database, so
 * log checks compare against a count taken first.
 */
package com.jalratro.workbench.analysis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.panelbase.ParameterListPanel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the cute report ZCODES (codes per code table, see AnalysisFixture) in CuteReporterFrame as
 * SysCuteReportFrame's Run button opens it: the parameter typed in, refresh, the rows with the
 * report's sums, the usage log; then the pivot and chart views and the print button.
 */
class CuteReporterFrameTest {

	private static TestServer wb;
	private static JDesktopPane desktop;

	@BeforeAll
	static void start() throws Exception {
		desktop = Screens.desktop();
		wb = new TestServer("crpframe").signIn();
		AnalysisFixture.codes(wb);
		AnalysisFixture.cuteReport(wb);
		// Each row gives a field id, an operator and a column, and RWC gets no column. Over the
		// two result rows: TOTAL=2+3=5, AVERAGE=(12+60)/2=36, TABLES=2, TOP=60, LOW=12, LINES=2.
		String[][] sums = { { "TOTAL", "SUM", "CODE_CNT" }, { "AVERAGE", "AVG", "SEQ_SUM" }, { "TABLES", "CNT", "CODE_TYPE" },
				{ "TOP", "MAX", "SEQ_SUM" }, { "LOW", "MIN", "SEQ_SUM" }, { "LINES", "RWC", "" } };
		for (int i = 0; i < sums.length; i++) {
			AnalysisFixture.crpSum(wb, "ZCODES", i + 1, sums[i][0], sums[i][1], sums[i][2]);
		}
		// The print test relies on this report id to find its print list.
		wb.execute("UPDATE SYS_CRP SET RPT_ID = ? WHERE CRP_ID = ?", "com/jalratro/workbench/analysis/codes", "ZCODES");
		wb.setParameter("ANALYZATION_MONITOR", "T");
		// The client loads the classes of Workbench.alc at start; these install the JIDE panels.
		Class.forName("com.jalratro.workbench.jidesoft.JideMdTablePanel");
		Class.forName("com.jalratro.workbench.jidesoft.JideChartPanel");
	}

	@AfterAll
	static void stop() throws Exception {
		Screens.close(desktop);
		// wb stays null if start() failed before the constructor returned.
		if (wb != null) {
			wb.close();
		}
	}

	/** Opens the report as SysCuteReportFrame's Run action does and waits for it to be prepared. */
	private static CuteReporterFrame open() throws Exception {
		// Swing components are created and changed on the event thread.
		CuteReporterFrame frame = ServiceScreens.onEdt(() -> {
			CuteReporterFrame f = new CuteReporterFrame();
			desktop.add(f);
			f.run("ZCODES");
			return f;
		});
		// run() loads asynchronously; both the title and the parameter edit set must be ready,
		// because the helper below writes into that edit set.
		ServiceScreens.waitFor("the report", () -> "Codes per code table".equals(frame.getTitle())
				&& ((ParameterListPanel) ServiceScreens.field(frame, "parameterListPanel")).getEditSet() != null);
		return frame;
	}

	private static StorageDataSet run(CuteReporterFrame frame, String prefix) throws Exception {
		// Fetched before the click: refresh fills this same dataset, so the wait can watch its row
		// count.
		StorageDataSet result = ServiceScreens.field(frame, "resultDataSet");
		ServiceScreens.onEdt(() -> {
			DataSet parameters = ((ParameterListPanel) ServiceScreens.field(frame, "parameterListPanel")).getEditSet();
			parameters.setString("PREFIX", prefix);
			((AbstractButton) ServiceScreens.field(frame, "refreshButton")).doClick();
			return null;
		});
		// Two rows, one per code table matching the prefix.
		ServiceScreens.waitFor("the rows", () -> result.getRowCount() == 2);
		return result;
	}

	private static int logged(String cancelled) throws Exception {
		try (Connection c = wb.jdbc(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT COUNT(*) FROM SYS_ALZ_LOG WHERE ALZ_TYPE = 'CRP' AND ALZ_ID = 'ZCODES' AND CANCELLED = '" + cancelled + "'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static String number(DataSet ds, String column) {
		BigDecimal v = ds.getBigDecimal(column);
		// stripTrailingZeros and toPlainString turn 36.00 into "36" and keep 60 as "60" rather
		// than "6E+1".
		return v == null ? "null" : v.stripTrailingZeros().toPlainString();
	}

	@Test
	void runsTheReportWithItsSumsAndLogsTheRun() throws Exception {
		int before = logged("F");
		CuteReporterFrame frame = open();

		StorageDataSet result = run(frame, "Z%");

		String rows = ServiceScreens.onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < result.getRowCount(); i++) {
				// After the loop the cursor stays on the last row, and the sum columns are read
				// there.
				result.goToRow(i);
				sb.append(result.getString("CODE_TYPE")).append(' ').append(number(result, "CODE_CNT")).append(' ')
						.append(number(result, "SEQ_SUM")).append(';');
			}
			String[] sums = { "TOTAL", "AVERAGE", "TABLES", "TOP", "LOW", "LINES" };
			for (String s : sums) {
				sb.append(' ').append(s).append('=').append(number(result, s));
			}
			return sb.toString();
		});
		assertEquals("ZCHANNEL 2 12;ZREGION 3 60; TOTAL=5 AVERAGE=36 TABLES=2 TOP=60 LOW=12 LINES=2", rows);
		assertEquals(before + 1, logged("F"), "the run is in the analysis usage log");
		ServiceScreens.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	void aMissingParameterIsShownAndNothingRuns() throws Exception {
		int before = logged("F");
		CuteReporterFrame frame = open();

		AbstractButton refresh = ServiceScreens.field(frame, "refreshButton");
		// Clicked through invokeLater rather than onEdt, because the required-parameter message
		// blocks the event thread until Screens.answer(0) dismisses it and returns its text.
		javax.swing.SwingUtilities.invokeLater(() -> refresh.doClick());

		String message = Screens.answer(0);
		assertTrue(message.contains("Code table like") && message.contains("required"), message);
		assertEquals(0, ((StorageDataSet) ServiceScreens.field(frame, "resultDataSet")).getRowCount());
		// No new log row, because the refusal comes before the report runs.
		assertEquals(before, logged("F"));
		ServiceScreens.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	void aCompositeReportLaysOutItsSubReportsAndSumsFromThem() throws Exception {
		// A composite report: a {COMPLEX} header, then one line per sub-report, both running
		// ZCODES; the X values are checked below as left-to-right placement.
		AnalysisFixture.insert(wb, "SYS_CRP", "CRP_ID, CRP_NAME, SQL", "ZBOTH", "Codes twice",
				"{COMPLEX}\nSRP_ID=ZCODES;X=0\nSRP_ID=ZCODES;X=1;DSP_MODE=MD");
		AnalysisFixture.insert(wb, "SYS_CRP_PARM", "CRP_ID, PARM_ID, LINE_NUM, DATA_TYPE, VISIBLE", "ZBOTH", "PREFIX", 1, "VARCHAR", "T");
		// The expression names a sub-report in lower case plus one of its columns.
		AnalysisFixture.crpSum(wb, "ZBOTH", 1, "FIRST_CODES", "SUM", "zcodes.CODE_CNT");
		CuteReporterFrame frame = ServiceScreens.onEdt(() -> {
			CuteReporterFrame f = new CuteReporterFrame();
			desktop.add(f);
			// Wide enough for both sub-report panels to show side by side.
			f.setSize(1000, 600);
			f.run("ZBOTH");
			return f;
		});
		// Only the title is awaited here, unlike in open().
		ServiceScreens.waitFor("the sub-reports", () -> "Codes twice".equals(frame.getTitle()));
		ServiceScreens.onEdt(() -> {
			((ParameterListPanel) ServiceScreens.field(frame, "parameterListPanel")).getEditSet().setString("PREFIX", "Z%");
			((AbstractButton) ServiceScreens.field(frame, "refreshButton")).doClick();
			return null;
		});
		StorageDataSet[] subReports = ServiceScreens.field(frame, "srpDataSets");
		// Both sub-reports run the ZCODES SQL with Z%, so each gets the same two rows.
		ServiceScreens.waitFor("the rows", () -> subReports[0].getRowCount() == 2 && subReports[1].getRowCount() == 2);

		ServiceScreens.onEdt(() -> {
			javax.swing.JPanel[] panels = ServiceScreens.field(frame, "srpPanels");
			javax.swing.JPanel grid = ServiceScreens.field(frame, "complexPanel");
			// validate lays the components out before their parents and positions are compared.
			frame.validate();
			assertTrue(panels[0].getParent() == grid && panels[1].getParent() == grid, "the grid is the composite card");
			assertTrue(panels[0].isShowing() && panels[1].getX() > panels[0].getX(), "X=0 and X=1 side by side");
			assertTrue(((java.awt.Component) ServiceScreens.field(frame, "parameterContainer")).isShowing());
			// The frame's own sum takes the current row of the sub-report its expression names.
			assertEquals("2", number(ServiceScreens.field(frame, "resultDataSet"), "FIRST_CODES"));
			frame.dispose();
			return null;
		});
	}

	@Test
	void pivotChartAndPrintWorkOnTheRows() throws Exception {
		CuteReporterFrame frame = open();
		run(frame, "Z%");

		ServiceScreens.onEdt(() -> {
			((AbstractButton) ServiceScreens.field(frame, "mdTableToggle")).doClick();
			return null;
		});
		// Two lookups: the frame's pivot panel, then that panel's pane.
		PivotTablePane pane = ServiceScreens.field(ServiceScreens.field(frame, "resultMdTablePanel"), "pivotTablePane");
		ServiceScreens.waitFor("the pivot fields", () -> pane.getPivotDataModel() != null
				&& pane.getPivotDataModel().getField("CODE_TYPE") != null);
		ServiceScreens.onEdt(() -> {
			// CODE_TYPE becomes the rows and CODE_CNT the summed data, so the pivot shows ZCHANNEL
			// 2, ZREGION 3 and a Total row of 5: three rows.
			pane.getPivotDataModel().getField("CODE_TYPE").setAreaType(PivotField.AREA_ROW);
			PivotField codes = pane.getPivotDataModel().getField("CODE_CNT");
			codes.setSummaryType(PivotField.SUMMARY_SUM);
			codes.setAreaType(PivotField.AREA_DATA);
			return null;
		});
		JTable pivot = pane.getTable();
		ServiceScreens.waitFor("the pivot", () -> pivot.getRowCount() == 3);
		assertEquals("ZCHANNEL 2|ZREGION 3|Total 5", ServiceScreens.onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			for (int r = 0; r < pivot.getRowCount(); r++) {
				// The values are parsed as BigDecimal so that 2 and 2.0 print alike.
				sb.append(r == 0 ? "" : "|").append(pivot.getValueAt(r, 0)).append(' ')
						.append(new BigDecimal(pivot.getValueAt(r, 1).toString()).stripTrailingZeros().toPlainString());
			}
			return sb.toString();
		}));

		ServiceScreens.onEdt(() -> {
			((AbstractButton) ServiceScreens.field(frame, "chartToggle")).doClick();
			return null;
		});
		ServiceScreens.waitFor("the chart", () -> ((java.awt.Component) ServiceScreens.field(frame, "resultChartPanel")).isShowing());

		// The report id's print list (test resources codes.rpl) exports the page as HTML.
		File page = new File("target/analysis-test/codes.htm");
		// The folder is created and any old file deleted, so isFile can only pass if this click
		// wrote the page.
		page.getParentFile().mkdirs();
		page.delete();
		ServiceScreens.onEdt(() -> {
			((AbstractButton) ServiceScreens.field(frame, "printButton")).doClick();
			return null;
		});
		// No wait: the click must have written the file by the time onEdt returns.
		assertTrue(page.isFile());
		String html = new String(Files.readAllBytes(page.toPath()), "UTF-8");
		// The page must contain the typed parameter value as well as a row value.
		assertTrue(html.contains("Code tables like Z%") && html.contains("ZREGION"), html);
		ServiceScreens.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}
}
