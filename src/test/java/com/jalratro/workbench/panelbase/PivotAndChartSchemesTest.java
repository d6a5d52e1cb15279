/*
 * Checks that a pivot view and a chart, once arranged and saved through Save As under GRID, come
 * back laid out the same way when a new panel on that grid opens with the saved scheme id. One
 * server and one visible frame are shared by all tests, so schemes saved by one test stay stored
 * for the next. Each panel is shown in the shared frame, run on the EDT with a fresh data set,
 * waited on until its background work settles, and only then arranged, saved or read. BufferPool
 * is cleared before each reopening.
 */
package com.jalratro.workbench.panelbase;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.field;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysChartSchemeHelper;
import com.jalratro.workbench.config.client.SysMdTableSchemeHelper;
import com.jidesoft.pivot.PivotDataModel;
import com.jidesoft.pivot.PivotField;
import com.jidesoft.pivot.PivotTablePane;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A pivot view and a chart arranged by the user are saved as schemes of their
 * grid (Save As) through the stores the client installs (SysMdTableSchemeHelper,
 * SysChartSchemeHelper), and a view opened later on that grid with the scheme's id is laid out
 * the same way.
 */
class PivotAndChartSchemesTest {

	/**
	 * The grid id that every scheme is saved under. schemeStore.list reads schemes back by this
	 * id.
	 */
	private static final String GRID = "CUTEREPORTERFRAME.RESULTTABLE";
	private static TestServer wb;
	private static JFrame window;

	@BeforeAll
	static void start() throws Exception {
		// Without a display the whole class is skipped rather than failed.
		assumeDisplay();
		wb = new TestServer("views").signIn();
		// Loading these classes by name runs their static initialisers before any panel is built.
		for (Class<?> c : new Class<?>[] { SysMdTableSchemeHelper.class, SysChartSchemeHelper.class }) {
			Class.forName(c.getName());
		}
		Class.forName("com.jalratro.workbench.jidesoft.JideMdTablePanel");
		Class.forName("com.jalratro.workbench.jidesoft.JideChartPanel");
		// Clearing the buffer at setup means no scheme from an earlier run is read from it.
		BufferPool.clearBuffer();
		// A single visible frame is created on the EDT and reused by show for every panel.
		window = onEdt(() -> {
			JFrame f = new JFrame("views");
			f.setSize(900, 600);
			f.setVisible(true);
			return f;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		if (window != null) {
			onEdt(() -> {
				window.dispose();
				return null;
			});
		}
		if (wb != null) {
			BufferPool.clearBuffer();
			wb.close();
		}
	}

	/** Parameters per group: A 2, A 1, B 5. */
	private static StorageDataSet rows() {
		StorageDataSet ds = new StorageDataSet();
		ds.setColumns(new Column[] { new Column("GRP", "Group", Variant.STRING),
				new Column("CNT", "Parameters", Variant.BIGDECIMAL) });
		ds.open();
		String[] groups = { "A", "A", "B" };
		int[] counts = { 2, 1, 5 };
		for (int i = 0; i < groups.length; i++) {
			ds.insertRow(false);
			ds.setString("GRP", groups[i]);
			ds.setBigDecimal("CNT", new BigDecimal(counts[i]));
			ds.post();
		}
		return ds;
	}

	/**
	 * Swaps the frame's content for the panel on the EDT and returns the same panel, so a
	 * newInstance call can be shown and kept in one step.
	 */
	private static <T extends Component> T show(T panel) throws Exception {
		onEdt(() -> {
			window.getContentPane().removeAll();
			window.getContentPane().add(panel);
			window.validate();
			return null;
		});
		return panel;
	}

	private static HashMap<String, Object> options(String idKey, String id) {
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("GRID_ID", GRID);
		// A null id opens a fresh view. A saved id asks for that scheme's layout.
		options.put(idKey, id);
		return options;
	}

	/** Chooses Save As of the panel, gives the scheme's id and name and confirms. */
	private static void saveAs(Object panel, Class<? extends java.awt.Window> dialogType, String id, String name)
			throws Exception {
		Action saveAs = field(panel, "saveAsAction");
		VisibleWireWorker worker = field(panel, "worker");
		// Save As does nothing while the panel's worker is still busy with the last change.
		waitFor("the panel to be idle", worker::isIdle);
		// The action is posted with later instead of onEdt, so this thread goes on to find the
		// dialog while Save As is still showing it.
		later(() -> saveAs.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "")));
		java.awt.Window dialog = window(dialogType);
		// The dialog's first text field takes the scheme id and the second takes its name, in the
		// order find returns them.
		List<JTextField> fields = find(dialog, JTextField.class);
		onEdt(() -> {
			fields.get(0).setText(id);
			fields.get(1).setText(name);
			return null;
		});
		press(button(dialog, "Confirm"));
		// The dialog closing is taken as the sign that the save finished.
		waitFor("the scheme to be saved", () -> !dialog.isShowing());
	}

	@Test
	void aPivotSchemeLaysOutTheNextView() throws Exception {
		MdTablePanel pivot = show(onEdt(MdTablePanel::newInstance));
		onEdt(() -> {
			pivot.run(rows(), options("MDA_ID", null));
			return null;
		});
		PivotTablePane built = field(pivot, "pivotTablePane");
		// The pivot model is built in the background. Arranging it before CNT exists would fail.
		waitFor("the pivot fields", () -> built.getPivotDataModel() != null
				&& ((PivotDataModel) built.getPivotDataModel()).getField("CNT") != null);
		onEdt(() -> {
			PivotTablePane pane = built;
			PivotDataModel model = (PivotDataModel) pane.getPivotDataModel();
			// GRP becomes the row area and CNT a summed data field, which gives one row per group.
			model.getField("GRP").setAreaType(PivotField.AREA_ROW);
			PivotField count = model.getField("CNT");
			count.setSummaryType(PivotField.SUMMARY_SUM);
			count.setAreaType(PivotField.AREA_DATA);
			return null;
		});
		waitFor("the arranged pivot", () -> built.getTable().getRowCount() >= 2);
		saveAs(pivot, MdTableSchemeSaveAsDialog.class, "BYGROUP", "Parameters by group");

		// The buffer is cleared between saving and reopening, so nothing the first panel left in
		// BufferPool carries over.
		BufferPool.clearBuffer();
		MdTablePanel again = show(onEdt(MdTablePanel::newInstance));
		onEdt(() -> {
			again.run(rows(), options("MDA_ID", "BYGROUP"));
			return null;
		});
		PivotTablePane pane = field(again, "pivotTablePane");
		waitFor("the pivot", () -> pane.getTable().getRowCount() >= 2);
		assertEquals("A", onEdt(() -> String.valueOf(pane.getTable().getValueAt(0, 0))));
		// Row 0 is group A, and its sum is 2 + 1 = 3. compareTo ignores scale, so a cell reading
		// 3.00 also passes.
		assertEquals(0, new BigDecimal(3).compareTo(new BigDecimal(onEdt(() -> String.valueOf(pane.getTable().getValueAt(0, 1))))));
	}

	@Test
	void aChartSchemeDrawsTheNextChart() throws Exception {
		ChartPanel chart = show(onEdt(ChartPanel::newInstance));
		onEdt(() -> {
			chart.run(rows(), options("CHT_ID", null));
			return null;
		});
		JList<?> choices = field(chart, "columnList");
		// Both data set columns are offered before any target is filled.
		waitFor("the chart's columns", () -> choices.getModel().getSize() == 2);
		append(chart, "Group", "Category");
		append(chart, "Parameters", "Value");
		// Each append takes its column out of the list, so two appends leave it empty.
		assertEquals(0, onEdt(() -> choices.getModel().getSize()));
		saveAs(chart, ChartSchemeSaveAsDialog.class, "BARS", "Bars per group");
		RecordSet stored = ChartPanel.schemeStore.list(GRID);
		Record bars = stored.getRecord(stored.locate(0, "CHT_ID", "BARS", 0));
		// The stored scheme keeps column ids (GRP, CNT), not the captions that were picked.
		assertEquals("GRP CNT", bars.getField("CAT_FML").getString() + " " + bars.getField("VAL_FML").getString());

		BufferPool.clearBuffer();
		ChartPanel again = show(onEdt(ChartPanel::newInstance));
		onEdt(() -> {
			again.run(rows(), options("CHT_ID", "BARS"));
			return null;
		});
		JLabel category = field(again, "categoryLabel");
		// The reopened chart shows the category by its caption but keeps the value column by id.
		waitFor("the chart's category", () -> "Group".equals(category.getText()));
		assertEquals("[CNT]", onEdt(() -> String.valueOf(again.valueNames)));
	}

	@Test
	void newLeavesNoSchemeToDelete() throws Exception {
		MdTablePanel pivot = show(onEdt(MdTablePanel::newInstance));
		onEdt(() -> {
			pivot.run(rows(), options("MDA_ID", null));
			return null;
		});
		// Saving first puts each panel on a stored scheme, so Delete starts out enabled.
		saveAs(pivot, MdTableSchemeSaveAsDialog.class, "PLAIN", "Plain pivot");
		ChartPanel chart = show(onEdt(ChartPanel::newInstance));
		onEdt(() -> {
			chart.run(rows(), options("CHT_ID", null));
			return null;
		});
		saveAs(chart, ChartSchemeSaveAsDialog.class, "PLAIN", "Plain chart");
		for (Object panel : new Object[] { pivot, chart }) {
			Action delete = field(panel, "deleteAction");
			Action newScheme = field(panel, "newAction");
			// For each panel, Delete must be enabled before New and disabled after it.
			assertEquals("true false", onEdt(() -> {
				boolean before = delete.isEnabled();
				newScheme.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, ""));
				return before + " " + delete.isEnabled();
			}));
		}
	}

	/** Selects a column in the chart's column list and appends it to a target, as the user does. */
	private static void append(ChartPanel chart, String column, String target) throws Exception {
		JList<?> columns = field(chart, "columnList");
		JComboBox<?> targets = field(chart, "targetCombo");
		AbstractButton appendButton = field(chart, "appendButton");
		onEdt(() -> {
			columns.clearSelection();
			for (int i = 0; i < columns.getModel().getSize(); i++) {
				if (String.valueOf(columns.getModel().getElementAt(i)).equals(column)) {
					columns.setSelectedIndex(i);
				}
			}
			for (int i = 0; i < targets.getItemCount(); i++) {
				if (String.valueOf(targets.getItemAt(i)).equals(target)) {
					targets.setSelectedIndex(i);
				}
			}
			appendButton.doClick();
			return null;
		});
	}
}
