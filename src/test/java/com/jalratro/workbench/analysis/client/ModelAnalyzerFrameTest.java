/*
 * Shares one signed-in server and one desktop. The design test drives the frame on the event
 * thread through private fields, waiting after each remote step for the frame's WireWorker to be
 * idle. It checks the stored templet with SQL and the run through the frame's chart dataset. The
 * second test adds a link object to the model only for its own run and removes it in finally, so
 * the shared database is left as it was.
 */
package com.jalratro.workbench.analysis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.analysis.AnalysisFixture;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.panelbase.ParameterListPanel;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Designs, saves, runs and removes a template of the analysis model ZCODEM (see AnalysisFixture)
 * in ModelAnalyzerFrame, opened as SysAnalysisModelFrame's Run button opens it, the way a user
 * does it with the frame's buttons.
 */
class ModelAnalyzerFrameTest {

	private static TestServer wb;
	private static JDesktopPane desktop;

	@BeforeAll
	static void start() throws Exception {
		desktop = Screens.desktop();
		wb = new TestServer("almframe").signIn();
		AnalysisFixture.codes(wb);
		AnalysisFixture.model(wb);
	}

	@AfterAll
	static void stop() throws Exception {
		Screens.close(desktop);
		if (wb != null) {
			wb.close();
		}
	}

	/**
	 * Used only inside onEdt blocks, so the click runs on the event thread.
	 */
	private static void click(ModelAnalyzerFrame frame, String button) throws Exception {
		((AbstractButton) ServiceScreens.field(frame, button)).doClick();
	}

	private static void idle(ModelAnalyzerFrame frame) throws Exception {
		// The frame does its remote work on this worker; once it is idle, the last step's answer
		// has been applied.
		ServiceScreens.waitFor("the worker", () -> ((WireWorker) ServiceScreens.field(frame, "wireWorker")).isIdle());
	}

	private static String count(String sql) throws Exception {
		try (Connection c = wb.jdbc(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			rs.next();
			// Returned as a string, so one query can also return several values joined together.
			return rs.getString(1);
		}
	}

	@Test
	void designSaveRunAndRemoveATemplate() throws Exception {
		ModelAnalyzerFrame frame = ServiceScreens.onEdt(() -> {
			ModelAnalyzerFrame f = new ModelAnalyzerFrame();
			desktop.add(f);
			f.run("ZCODEM");
			return f;
		});
		// Waits for the title and for the first entry of the templet list to be selected.
		ServiceScreens.waitFor("the model", () -> "Codes model".equals(frame.getTitle())
				&& ((JComboBox<?>) ServiceScreens.field(frame, "templetComboBox")).getSelectedIndex() == 0);
		idle(frame);

		// Design: a field of each entity, two calculated ones, a total and a sort item.
		ServiceScreens.onEdt(() -> {
			click(frame, "designModeButton");
			StorageDataSet entities = ServiceScreens.field(frame, "almFldDataSet");
			StorageDataSet entityFields = ServiceScreens.field(frame, "fieldDataSet");
			StorageDataSet fields = ServiceScreens.field(frame, "fieldSet");
			// Entity A is current at first, and three of the model's four fields belong to A.
			assertEquals(3, entityFields.getRowCount(), "only the fields of entity A are offered");
			// Copies A's first field, CODE_TYPE, then moves to entity B and copies its first
			// field, DESCRIPTION.
			click(frame, "toAtpFieldButton");
			entities.next();
			entityFields.first();
			click(frame, "toAtpFieldButton");
			String[][] calculated = { { "CODE_CNT", "Codes", "CNT", "A.CODE" }, { "SEQ_TOTAL", "Sequence total", "SUM", "A.SEQ_NUM" } };
			for (String[] c : calculated) {
				// Each calculated field is kind C, with an operator over an entity column, typed
				// NUMBER with length 12.
				click(frame, "newFieldButton");
				fields.setString("FLD_ID", c[0]);
				fields.setString("FLD_KIND", "C");
				fields.setString("FLD_NAME", c[1]);
				fields.setString("SUM_OPR", c[2]);
				fields.setString("EXPRESSION", c[3]);
				fields.setString("DATA_TYPE", "NUMBER");
				fields.setBigDecimal("DATA_LEN", new BigDecimal(12));
				fields.post();
			}
			// Row 2 is CODE_CNT, after CODE_TYPE and DESCRIPTION, and becomes the total; row 0,
			// CODE_TYPE, becomes the sort item.
			fields.goToRow(2);
			click(frame, "toSumFieldButton");
			fields.goToRow(0);
			click(frame, "toSortFieldButton");
			DataSet templet = ServiceScreens.field(frame, "templetDataSet");
			templet.setString("ATP_NUM", "ZT1");
			templet.setString("ATP_NAME", "Codes per table");
			((Action) ServiceScreens.field(frame, "saveAction")).actionPerformed(null);
			return null;
		});
		idle(frame);
		// Expected: type U, 4 fields (2 copied plus 2 calculated), 1 sum and 1 sort item, stored
		// under USER_ID 1.
		assertEquals("U 4 1 1", count("SELECT A.ATP_TYPE || ' ' || (SELECT COUNT(*) FROM SYS_ATP_FLD F WHERE F.ATP_NUM = A.ATP_NUM)"
				+ " || ' ' || (SELECT COUNT(*) FROM SYS_ATP_SUM S WHERE S.ATP_NUM = A.ATP_NUM)"
				+ " || ' ' || (SELECT COUNT(*) FROM SYS_ATP_SORT O WHERE O.ATP_NUM = A.ATP_NUM)"
				+ " FROM SYS_ATP A WHERE A.ALM_ID = 'ZCODEM' AND A.ATP_NUM = 'ZT1' AND A.USER_ID = 1"));

		// Run it with the model's parameter.
		ServiceScreens.onEdt(() -> {
			click(frame, "runModeButton");
			((ParameterListPanel) ServiceScreens.field(frame, "parameterListPanel")).getEditSet().setString("PREFIX", "Z%");
			click(frame, "refreshButton");
			return null;
		});
		idle(frame);
		String rows = ServiceScreens.onEdt(() -> {
			StorageDataSet result = ServiceScreens.field(frame, "chartDataSet");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < result.getRowCount(); i++) {
				result.goToRow(i);
				sb.append(result.getString("CODE_TYPE")).append(' ').append(result.getString("DESCRIPTION")).append(' ')
						.append(result.getBigDecimal("CODE_CNT").intValue()).append(' ')
						.append(result.getBigDecimal("SEQ_TOTAL").intValue()).append(';');
			}
			return sb.toString();
		});
		// CODE_CNT counts codes per table (2 and 3), and SEQ_TOTAL sums SEQ_NUM (5+7=12 and
		// 10+20+30=60).
		assertEquals("ZCHANNEL Sales channels 2 12;ZREGION Sales regions 3 60;", rows);

		// Remove it again: pick it in the template list, then delete.
		ServiceScreens.onEdt(() -> {
			JComboBox<?> templets = ServiceScreens.field(frame, "templetComboBox");
			assertEquals("[#]|[User]Codes per table", templets.getItemAt(0) + "|" + templets.getItemAt(1));
			// Selecting 0 and then 1 ensures the list sees a change to the saved templet, even if
			// it was already selected.
			templets.setSelectedIndex(0);
			templets.setSelectedIndex(1);
			return null;
		});
		idle(frame);
		Action delete = ServiceScreens.field(frame, "deleteAction");
		// Through invokeLater because the confirm dialog blocks the event thread; Screens.answer
		// picks Yes and returns the dialog's message.
		SwingUtilities.invokeLater(() -> delete.actionPerformed(null));
		assertTrue(Screens.answer(JOptionPane.YES_OPTION).length() > 0);
		idle(frame);
		// Deleting removes the templet's fields, and only the first list entry is left.
		assertEquals("0", count("SELECT COUNT(*) FROM SYS_ATP_FLD WHERE ALM_ID = 'ZCODEM'"));
		assertEquals(1, (int) ServiceScreens.onEdt(() -> ((JComboBox<?>) ServiceScreens.field(frame, "templetComboBox")).getItemCount()));
		ServiceScreens.onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	void cancelClearsANewTempletWithFieldsWhenTheModelHasLinks() throws Exception {
		// A link object on ZCODEM, with display formula A.CODE and key A.CODE_TYPE.
		AnalysisFixture.insert(wb, "SYS_ALM_OBJ", "ALM_ID, OBJ_ID, OBJ_NAME, DSP_FML, KEY_FLDS", "ZCODEM", "ZLINK", "Code",
				"A.CODE", "A.CODE_TYPE");
		try {
			ModelAnalyzerFrame frame = ServiceScreens.onEdt(() -> {
				ModelAnalyzerFrame f = new ModelAnalyzerFrame();
				desktop.add(f);
				f.run("ZCODEM");
				return f;
			});
			ServiceScreens.waitFor("the model", () -> ((JComboBox<?>) ServiceScreens.field(frame, "templetComboBox")).getSelectedIndex() == 0);
			idle(frame);
			int fields = ServiceScreens.onEdt(() -> {
				click(frame, "designModeButton");
				click(frame, "toAtpFieldButton");
				((Action) ServiceScreens.field(frame, "cancelAction")).actionPerformed(null);
				int n = ((DataSet) ServiceScreens.field(frame, "fieldSet")).getRowCount();
				frame.dispose();
				return n;
			});
			assertEquals(0, fields);
		} finally {
			// Removed even on failure, so the design test never sees this link.
			wb.execute("DELETE FROM SYS_ALM_OBJ WHERE ALM_ID = ?", "ZCODEM");
		}
	}
}
