/*
 * Runs CuteReporter through RMI stubs against one server shared by all tests. start() seeds that
 * server with the codes fixture, report ZCODES, a composite report ZLIST with two parameter
 * defaults, report ZBAD whose SQL divides by zero, and a clerk user, and it turns
 * ANALYZATION_MONITOR on. prepare returns an array of record sets: the report row with SRP_LST at
 * index 0, the parameters at 1 and a further set at 2. Tests take index 1, set the first parameter
 * and pass it as run options. The failed-run test reads SYS_ALZ_LOG back over JDBC.
 */
package com.jalratro.workbench.analysis.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.analysis.intf.CuteReporter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules under a cute report run (CuteReporter as the client's CuteReporterFrame calls it):
 * what prepare hands back, the row limits, the usage log of a failed run and the checks a run
 * must pass (run privilege, the WEB@SYSTEM.ANALYSIS licence attribute for WEB sessions).
 */
class CuteReporterWaiterTest {

	/**
	 * Shared across tests and closed in stop(). A test that changes a server parameter restores
	 * it, so the tests after it see the start-up setup.
	 */
	private static TestServer wb;

	@BeforeAll
	static void start() throws Exception {
		wb = new TestServer("crpwaiter").signIn();
		AnalysisFixture.codes(wb);
		AnalysisFixture.cuteReport(wb);
		wb.setParameter("ANALYZATION_MONITOR", "T");
		// ZLIST's SQL starts with a {complex} marker and lists one sub-report per line, with blank
		// lines and surrounding spaces. prepare must hand back only the two trimmed lines, joined
		// by a newline.
		AnalysisFixture.insert(wb, "SYS_CRP", "CRP_ID, CRP_NAME, SQL", "ZLIST", "Composite", "\n{complex}\n  SRP_ID=ZCODES;X=0 \n\n SRP_ID=ZCODES;X=1\n");
		AnalysisFixture.insert(wb, "SYS_CRP", "CRP_ID, CRP_NAME, SQL", "ZBAD", "Broken", "SELECT 1 / (SEQ_NUM - SEQ_NUM) AS X FROM SYS_CODE_DTL");
		// WHO has default source V with formula user_id, so prepare fills it from the signed-in
		// session. FIXED has source C, so its formula Z% is taken as the value.
		AnalysisFixture.insert(wb, "SYS_CRP_PARM", "CRP_ID, PARM_ID, LINE_NUM, DATA_TYPE, VISIBLE, PARM_DFLT_SRC, DFLT_FML",
				"ZLIST", "WHO", 1, "NUMBER", "T", "V", "user_id");
		AnalysisFixture.insert(wb, "SYS_CRP_PARM", "CRP_ID, PARM_ID, LINE_NUM, DATA_TYPE, VISIBLE, PARM_DFLT_SRC, DFLT_FML",
				"ZLIST", "FIXED", 2, "VARCHAR", "T", "C", "Z%");
		// The privilege test signs in as this user and expects run to be refused for lack of
		// SYS_CUTE_REPORT_RUN.
		wb.addUser(9001, "CLERK", "Clerk", "secret");
	}

	@AfterAll
	static void stop() {
		if (wb != null) {
			wb.close();
		}
	}

	private static RecordSet[] prepare(CuteReporter reporter, String crpId) throws Exception {
		// Fails the calling test with the server's error text when prepare returns false;
		// otherwise casts the output to the record-set array.
		VariantHolder<Object> out = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(reporter.prepare(crpId, out, error), error.value);
		return (RecordSet[]) out.value;
	}

	private static HashMap<String, Object> options(RecordSet parameters, String prefix) {
		// Writes the prefix into the first parameter row, so the record set passed in is changed
		// in place. maxRows stays 0 here, so the caps the row test sees come from the report and
		// MANDATORY_MAX_ROWS, not from this option.
		parameters.getRecord(0).getField("PARM_VAL").setString(prefix);
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("parameters", parameters);
		options.put("maxRows", 0);
		options.put("saveToFile", "F");
		return options;
	}

	@Test
	void prepareKeepsOnlyTheSubReportListAndFillsDefaults() throws Exception {
		CuteReporter reporter = wb.stub(CuteReporter.class);

		RecordSet[] plain = prepare(reporter, "ZCODES");
		assertTrue(plain[0].getRecord(0).getField("SRP_LST").isNull(), "plain SQL is not handed to the client");
		assertEquals(4, plain[2].recordCount());
		assertEquals("PREFIX", plain[1].getRecord(0).getField("PARM_ID").getString());

		RecordSet[] composite = prepare(reporter, "ZLIST");
		assertEquals("SRP_ID=ZCODES;X=0\nSRP_ID=ZCODES;X=1", composite[0].getRecord(0).getField("SRP_LST").getString());
		// Default sources: V = a variable of the session (VariableParser), C = the formula itself.
		assertEquals("1", composite[1].getRecord(0).getField("PARM_VAL").getString());
		assertEquals("Z%", composite[1].getRecord(1).getField("PARM_VAL").getString());

		VariantHolder<String> error = new VariantHolder<String>();
		// An unknown report id makes prepare return false, with the id in the error text.
		assertFalse(reporter.prepare("NONE", new VariantHolder<Object>(), error));
		assertTrue(error.value.contains("NONE"), error.value);
	}

	@Test
	void rowsAreCappedByTheReportAndTheMandatoryLimit() throws Exception {
		CuteReporter reporter = wb.stub(CuteReporter.class);
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();

		assertTrue(reporter.run("ZCODES", options(prepare(reporter, "ZCODES")[1], "Z%"), result, error), error.value);
		// Without MANDATORY_MAX_ROWS, the Z% run returns two rows.
		assertEquals(2, ((RecordSet) result.value).recordCount());

		// A mandatory limit of 1 cuts the same run to its first row, ZCHANNEL. The finally block
		// resets the parameter to an empty string so the shared server does not cap later tests.
		wb.setParameter("MANDATORY_MAX_ROWS", "1");
		try {
			assertTrue(reporter.run("ZCODES", options(prepare(reporter, "ZCODES")[1], "Z%"), result, error), error.value);
			RecordSet rows = (RecordSet) result.value;
			assertEquals(1, rows.recordCount());
			assertEquals("ZCHANNEL", rows.getRecord(0).getField("CODE_TYPE").getString());
		} finally {
			wb.setParameter("MANDATORY_MAX_ROWS", "");
		}
	}

	@Test
	void aFailedRunIsLoggedAsCancelled() throws Exception {
		CuteReporter reporter = wb.stub(CuteReporter.class);
		VariantHolder<String> error = new VariantHolder<String>();
		HashMap<String, Object> options = new HashMap<String, Object>();
		// The parameters come from ZCODES's prepare. ZBAD's SQL refers to none of them.
		options.put("parameters", prepare(reporter, "ZCODES")[1]);

		assertFalse(reporter.run("ZBAD", options, new VariantHolder<Object>(), error));
		// The database error reaches the caller in error.value. The match ignores case because
		// only the phrase matters.
		assertTrue(error.value.toLowerCase().contains("division by zero"), error.value);
		// Even a failed run leaves a usage-log row for type CRP and id ZBAD, marked CANCELLED = T
		// and carrying a session id.
		try (Connection c = wb.jdbc(); ResultSet rs = c.createStatement().executeQuery(
				"SELECT CANCELLED, SESSION_ID FROM SYS_ALZ_LOG WHERE ALZ_TYPE = 'CRP' AND ALZ_ID = 'ZBAD'")) {
			assertTrue(rs.next());
			assertEquals("T", rs.getString(1));
			assertTrue(rs.getBigDecimal(2) != null);
		}
	}

	@Test
	void runNeedsThePrivilegeAndWebSessionsTheLicence() throws Exception {
		// A second session signed in as CLERK gets its own stub, so the run is checked against
		// that user's rights.
		CuteReporter clerk = (CuteReporter) new RMIProxy(wb.signIn("CLERK", "secret")).newStub(CuteReporter.class);
		VariantHolder<Object> result = new VariantHolder<Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		// The options are built with the administrator's stub, so only the clerk's run is under
		// test.
		HashMap<String, Object> options = options(prepare(wb.stub(CuteReporter.class), "ZCODES")[1], "Z%");

		assertFalse(clerk.run("ZCODES", options, result, error));
		assertTrue(error.value.contains("SYS_CUTE_REPORT_RUN"), error.value);

		// SA signs in with the extra argument WEB, and the run is refused too. Only a null result
		// and a non-empty error are checked, not the wording.
		CuteReporter web = (CuteReporter) new RMIProxy(wb.signIn("SA", "admin", "WEB")).newStub(CuteReporter.class);
		// The error is cleared so the check below sees only this call's message.
		error.value = null;
		assertFalse(web.run("ZCODES", options, result, error));
		assertNull(result.value);
		assertTrue(error.value != null && error.value.length() > 0);
	}
}
