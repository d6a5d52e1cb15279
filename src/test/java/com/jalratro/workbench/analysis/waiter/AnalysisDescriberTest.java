/*
 * Traces every session of a signed-in server through the Command console, then calls
 * CuteReporter.prepare and run and ModelAnalyzer.run, and reads the server journal. The journal
 * must carry run under its report id and the model run under model id and template number, while
 * prepare appears without a report id. The trace commands come first so that the analysis calls
 * after them fall under the trace.
 */
package com.jalratro.workbench.analysis.waiter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.intf.Command;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.analysis.intf.CuteReporter;
import com.jalratro.workbench.analysis.intf.ModelAnalyzer;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The server describes the calls of a traced session in its journal with the analysis
 * describers: CuteReporter.run by its report id, ModelAnalyzer.run by model and template number.
 */
class AnalysisDescriberTest {

	@Test
	void tracedRunsAreDescribedByReportAndTemplate() throws Exception {
		try (TestServer wb = new TestServer("describer").signIn()) {
			AnalysisFixture.codes(wb);
			AnalysisFixture.cuteReport(wb);
			Command console = wb.stub(Command.class);
			VariantHolder<String> error = new VariantHolder<String>();
			// Every open session is traced, not just one picked out, and a refused command fails
			// the test with the console's error text.
			for (String id : wb.service.getSessions().keySet()) {
				assertTrue(console.execute("trace " + id, new VariantHolder<Object>(), null, error), error.value);
			}

			VariantHolder<Object> prepared = new VariantHolder<Object>();
			wb.stub(CuteReporter.class).prepare("ZCODES", prepared, error);
			HashMap<String, Object> options = new HashMap<String, Object>();
			// The second record set from prepare holds the report parameters, which run takes
			// under the "parameters" key.
			options.put("parameters", ((RecordSet[]) prepared.value)[1]);
			wb.stub(CuteReporter.class).run("ZCODES", options, new VariantHolder<Object>(), error);
			// The same options map gains an atpNumber and is reused for the model run. Neither its
			// result nor its error is checked; only the journal line counts.
			options.put("atpNumber", "ZT9");
			wb.stub(ModelAnalyzer.class).run("ZNONE", options, new VariantHolder<Object>(), error);

			String journal = String.join("\n", wb.server.getJournal());
			assertTrue(journal.contains("CuteReporter.run CRP_ID: ZCODES"), journal);
			assertTrue(journal.contains("ModelAnalyzer.run ALM_ID=ZNONE:ATP_NUM=ZT9"), journal);
			// prepare must show up in the journal, but without the CRP_ID detail that run gets.
			assertTrue(journal.contains("CuteReporter.prepare") && !journal.contains("CuteReporter.prepare CRP_ID"), journal);
		}
	}
}
