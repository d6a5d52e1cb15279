/*
 * Exercises the HTML report generator through a stub from a signed-in test server, the way another
 * program calls it. Each test builds a switch map, and the generate helper passes it along with
 * the same PREFIX parameter and the same two data rows. The tests then check the pages that come
 * back and the info map filled in beside them. One server is started before all tests and closed
 * after them, so every test shares its session. The generate helper asserts that the call
 * succeeded, and a failure shows the server's error text.
 */
package com.jalratro.workbench.reportservice.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.reportservice.intf.SysReportHtmlGenerator;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SysReportHtmlGenerator as another program (a web front end) calls it over the wire: report
 * parameters and rows in, HTML pages out, the report picked from a ".rpl" list on the server's
 * class path (src/test/resources/com/jalratro/workbench/reportservice/pages.rpl) by name or index.
 */
class SysReportHtmlGeneratorWaiterTest {

	/**
	 * Shared by every test: set once in start and closed once in stop, so no test may close it
	 * itself.
	 */
	private static TestServer wb;

	@BeforeAll
	static void start() throws Exception {
		wb = new TestServer("htmlgen").signIn();
	}

	@AfterAll
	static void stop() {
		// Stays null if the server could not be started or signed in; the check keeps stop from
		// throwing on top of that first failure.
		if (wb != null) {
			wb.close();
		}
	}

	/**
	 * Builds the data rows every report receives: a CODES format with CODE_TYPE and CODE_CNT, then
	 * one record for each pair in values, so two records in all.
	 */
	private static RecordSet rows() {
		RecordFormat format = new RecordFormat("CODES");
		format.appendField(new RecordFieldFormat("CODE_TYPE", "Code table", 22, 40, 0));
		format.appendField(new RecordFieldFormat("CODE_CNT", "Codes", 1, 10, 0));
		RecordSet rows = new RecordSet(format);
		Object[][] values = { { "ZCHANNEL", 2 }, { "ZREGION", 3 } };
		for (Object[] v : values) {
			// Each record is appended, filled field by field and posted before the next one is
			// appended.
			Record r = rows.append();
			r.getField("CODE_TYPE").setString((String) v[0]);
			// The Integer unboxes into BigDecimal's int constructor, so CODE_CNT gets 2 and 3.
			r.getField("CODE_CNT").setNumber(new BigDecimal((Integer) v[1]));
			r.post();
		}
		return rows;
	}

	/**
	 * Calls generate with a fresh pages holder and a fresh error holder, and returns the page
	 * array. The caller's info holder receives the info map, so a test can read its action
	 * afterwards.
	 */
	private static String[][] generate(HashMap<String, String> switches, VariantHolder<HashMap<String, String>> info)
			throws Exception {
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// The named report prints this value, which is why the first test looks for "Code tables
		// like Z%".
		parameters.put("PREFIX", "Z%");
		VariantHolder<String[][]> pages = new VariantHolder<String[][]>();
		VariantHolder<String> error = new VariantHolder<String>();
		// error.value is the assertion message, so a refused call reports the server's reason
		// rather than a bare false.
		assertTrue(wb.stub(SysReportHtmlGenerator.class).generate(parameters, rows(), switches, pages, info, error),
				error.value);
		return pages.value;
	}

	@Test
	void anotherProgramGetsTheNamedReportAsHtml() throws Exception {
		HashMap<String, String> switches = new HashMap<String, String>();
		// The class path name of the report list, given without its ".rpl" ending.
		switches.put("listFile", "com/jalratro/workbench/reportservice/pages");
		switches.put("name", "plain");
		VariantHolder<HashMap<String, String>> info = new VariantHolder<HashMap<String, String>>();

		String[][] pages = generate(switches, info);

		// The entry named "plain" yields one report with one page, and that page holds both the
		// HTML and the ZREGION row.
		assertEquals(1, pages.length);
		assertEquals(1, pages[0].length);
		assertTrue(pages[0][0].contains("<html") && pages[0][0].contains("ZREGION") && pages[0][0].contains("Code tables like Z%"),
				pages[0][0]);
		// The info map carries the entry's action back to the caller.
		assertEquals("show", info.value.get("action"));
	}

	@Test
	void anIndexPicksAGroupAndListValuesTakeSystemParameters() throws Exception {
		HashMap<String, String> switches = new HashMap<String, String>();
		switches.put("listFile", "com/jalratro/workbench/reportservice/pages");
		// A numeric index picks an entry of the list instead of a name.
		switches.put("reportIndex", "1");
		VariantHolder<HashMap<String, String>> info = new VariantHolder<HashMap<String, String>>();

		String[][] pages = generate(switches, info);

		assertEquals(2, pages.length, "both reports of the group");
		assertEquals("both", info.value.get("action"));
		// adt.PREFIX=$P{DEFAULT_MAX_ROWS} rows: the seeded parameter value replaces the caller's PREFIX.
		assertTrue(pages[0][0].contains("Code tables like 1000 rows"), pages[0][0]);

		// The call still succeeds at an index with no entry, but it returns an empty page array.
		switches.put("reportIndex", "7");
		assertEquals(0, generate(switches, info).length, "no entry at that index");

		// With listFile and reportIndex gone, the generator reads reportFile and action straight
		// from the switches. The returned action then echoes "inline".
		switches.remove("listFile");
		switches.remove("reportIndex");
		switches.put("reportFile", "com/jalratro/workbench/analysis/codes.jrxml");
		switches.put("action", "inline");
		assertTrue(generate(switches, info)[0][0].contains("ZCHANNEL"), "without a list the switches are the report");
		assertEquals("inline", info.value.get("action"));

		// A report file that does not exist makes generate return false. The stub is called
		// directly here because the helper would fail the test on a false result.
		switches.put("reportFile", "no/such/report.jrxml");
		VariantHolder<String> error = new VariantHolder<String>();
		assertFalse(wb.stub(SysReportHtmlGenerator.class).generate(new HashMap<String, Object>(), rows(), switches,
				new VariantHolder<String[][]>(), info, error));
	}
}
