/*
 * Tests the cute report screen through the MasterScreens helpers. A report is entered with its
 * header, field, parameter and sum rows, saved, checked in the SYS_CRP tables with SQL, run,
 * renamed, trimmed and deleted. Each toolbar or action step is followed by idle before the
 * database is read. The second test writes a report and its object row directly, then checks that
 * changing the report id carries the object row over.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.frame;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.workbench.analysis.client.CuteReporterFrame;
import com.jalratro.workbench.document.client.MasterScreens;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The cute report screen: a report defined by its SQL, fields, parameter and sum
 * (refused without SQL), opened for a run, changed and deleted.
 */
public class SysCuteReportFrameTest {

	@Test
	public void cuteReportsAreDefined() throws Exception {
		try (MasterScreens s = MasterScreens.start("cuteReports")) {
			SysCuteReportFrame frame = s.launch(SysCuteReportFrame.class, null, null);
			tool(frame, "NEW");
			type(frame, "crpIdField", "UNIT_LIST");
			type(frame, "crpNameField", "Unit list");
			tool(frame, "SAVE");
			// With an id and a name but no SQL, the save is refused, and the message names SQL.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("SQL"));
			// The :STATUS in the query matches the STATUS parameter entered below.
			type(frame, "sqlTextArea", "SELECT UNIT_CODE, UNIT_NAME, SEQ_NUM FROM SYS_UNIT WHERE UNIT_STATUS = :STATUS");
			JdbTable fields = table(frame, "detailTable");
			perform(frame, "detailNewAction");
			// Fields are added in order, and the screen gives them line numbers 1 and 2, as the
			// second assertion checks.
			cell(fields, 0, "FLD_ID", "UNIT_CODE");
			cell(fields, 0, "FLD_RS_ID", "SYS_UNIT.UNIT_CODE");
			perform(frame, "detailNewAction");
			cell(fields, 1, "FLD_ID", "UNIT_NAME");
			cell(fields, 1, "FLD_RS_ID", "SYS_UNIT.UNIT_NAME");
			JdbTable parameters = table(frame, "parmTable");
			perform(frame, "parmNewAction");
			cell(parameters, 0, "PARM_ID", "STATUS");
			cell(parameters, 0, "PARM_RS_ID", "SYS_UNIT.UNIT_STATUS");
			// The Yes, No, No cells are stored as T, F, F.
			cell(parameters, 0, "VAL_REQD_DESC", "Yes");
			cell(parameters, 0, "IGN_EMP_DESC", "No");
			cell(parameters, 0, "IS_ARRAY_DESC", "No");
			JdbTable sums = table(frame, "sumTable");
			perform(frame, "sumNewAction");
			cell(sums, 0, "FLD_ID", "UNITS");
			cell(sums, 0, "FLD_NAME", "Units");
			cell(sums, 0, "DATA_TYPE_DESC", "Number");
			cell(sums, 0, "DATA_LEN", "10");
			cell(sums, 0, "DATA_DEC", "0");
			// The "Row count" description is stored as RWC.
			cell(sums, 0, "SUM_OPR_DESC", "Row count");
			cell(sums, 0, "EXPRESSION", "UNIT_CODE");
			tool(frame, "SAVE");
			idle(frame);
			// DFLT_TD is never set in the screen and is saved as F.
			assertEquals("UNIT_LIST|Unit list|F", s.rows("SELECT CRP_ID, CRP_NAME, DFLT_TD FROM SYS_CRP").trim());
			assertEquals("UNIT_CODE|1\nUNIT_NAME|2\n", s.rows("SELECT FLD_ID, LINE_NUM FROM SYS_CRP_FLD ORDER BY LINE_NUM"));
			assertEquals("STATUS|1|T|F|F", s.rows("SELECT PARM_ID, LINE_NUM, VAL_REQD, IGN_EMP, IS_ARRAY FROM SYS_CRP_PARM").trim());
			assertEquals("UNITS|RWC|UNIT_CODE", s.rows("SELECT FLD_ID, SUM_OPR, EXPRESSION FROM SYS_CRP_SUM").trim());

			// Run opens the report in the cute reporter.
			perform(frame, "runAction");
			CuteReporterFrame reporter = frame(CuteReporterFrame.class);
			assertEquals("Unit list", reporter.getTitle());
			// The reporter is disposed so it does not stay open while the report screen carries
			// on.
			reporter.dispose();

			type(frame, "crpNameField", "Units");
			// The detail data set is moved to UNIT_NAME so the delete action removes that field.
			// After the save, only UNIT_CODE is joined to the renamed report.
			go(field(frame, "detailDataSet"), "FLD_ID", "UNIT_NAME");
			perform(frame, "detailDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Units|UNIT_CODE", s.rows("SELECT C.CRP_NAME, F.FLD_ID FROM SYS_CRP C JOIN SYS_CRP_FLD F ON F.CRP_ID = C.CRP_ID").trim());

			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Each count is non-negative, so a zero sum means the report and all its field,
			// parameter and sum rows were removed.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_CRP") + s.count("SELECT COUNT(*) FROM SYS_CRP_FLD")
					+ s.count("SELECT COUNT(*) FROM SYS_CRP_PARM") + s.count("SELECT COUNT(*) FROM SYS_CRP_SUM"));
		}
	}

	@Test
	public void aReportKeepsItsObjectsUnderAChangedId() throws Exception {
		try (MasterScreens s = MasterScreens.start("cuteReportKey")) {
			// SQL is filled in because the screen refuses to save a report without it, and the
			// test saves this row again.
			s.server.execute("INSERT INTO SYS_CRP (CRP_ID, CRP_NAME, SQL, DFLT_TD) VALUES ('UNITS', 'Units', 'SELECT UNIT_CODE FROM SYS_UNIT', 'F')");
			s.server.execute("INSERT INTO SYS_CRP_OBJ (CRP_ID, OBJ_ID, OBJ_NAME) VALUES ('UNITS', 'U', 'Unit')");
			SysCuteReportFrame frame = s.launch(SysCuteReportFrame.class, null, null);
			// The report written above is shown on launch. Typing a new id and saving must move
			// the SYS_CRP_OBJ row to UNITS2.
			type(frame, "crpIdField", "UNITS2");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("UNITS2|U", s.rows("SELECT CRP_ID, OBJ_ID FROM SYS_CRP_OBJ").trim());
		}
	}
}
