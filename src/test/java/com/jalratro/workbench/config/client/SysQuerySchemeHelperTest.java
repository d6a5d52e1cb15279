/*
 * Exercises the filter dialog and its query schemes on the parameter list screen, and three filter
 * panels on their own. The first test needs a signed-in test service and a real desktop. In it,
 * open finds the screen and filterDialog finds its dialog; a condition tree is saved as a scheme,
 * the screen is closed and reopened, and choosing the scheme must filter the list. The other tests
 * build ConditionTreePanel, ConditionValuePanel and DataSetFilterPanel directly on the event
 * thread. Every test first calls assumeDisplay, and all Swing access goes through onEdt.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.field;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static com.jalratro.workbench.clientutil.ServiceScreens.workArea;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CharacterCase;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.FilterSchemeSaveAsDialog;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.ConditionValuePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * A filter built in a list screen's filter dialog is saved as a query scheme (Save As,
 * FilterSchemeSaveAsDialog) and chosen again the next time the screen opens.
 */
class SysQuerySchemeHelperTest {

	/**
	 * Class name of the screen under test. open both launches the screen by this name and
	 * recognises its frame by it.
	 */
	private static final String SCREEN = "com.jalratro.workbench.config.client.SysParameterFrame";

	@Test
	void aSavedFilterIsListedNextTime() throws Exception {
		assumeDisplay();
		JFrame desktop = null;
		try (TestServer wb = new TestServer("schemes").signIn()) {
			// Class.forName runs SysQuerySchemeHelper's static initialisation before any screen
			// opens.
			Class.forName(SysQuerySchemeHelper.class.getName());
			// The BufferPool is emptied here and again in finally, so the test starts and ends
			// with nothing buffered.
			BufferPool.clearBuffer();
			desktop = workArea();

			JInternalFrame screen = open();
			JDialog filter = filterDialog(screen);
			ConditionTreePanel conditions = find(filter, ConditionTreePanel.class).get(0);
			// The condition is set as a decoded tree rather than typed into the panel. The list
			// later expects rows whose first column starts with GRID_EXPORT.
			onEdt(() -> {
				ConditionTree tree = new ConditionTree();
				tree.decode("PARM_ID LL 'GRID_EXPORT'");
				conditions.setTree(tree);
				return null;
			});
			press(button(filter, "Save As"));
			FilterSchemeSaveAsDialog saveAs = window(FilterSchemeSaveAsDialog.class);
			List<JTextField> fields = find(saveAs, JTextField.class);
			// Field 0 is the scheme id and field 1 its name, as the refusal below shows: with only
			// the name filled, Confirm answers that the id is required.
			onEdt(() -> {
				fields.get(1).setText("Grid exports");
				return null;
			});
			press(button(saveAs, "Confirm"));
			assertEquals("Query scheme id is required.", answer("OK"));
			onEdt(() -> {
				fields.get(0).setText("GRIDX");
				return null;
			});
			press(button(saveAs, "Confirm"));
			// The save dialog closes once the scheme is saved. Cancel then leaves the filter
			// dialog, and disposing the screen means the next open finds only the new visible
			// frame.
			waitFor("the save", () -> !saveAs.isShowing());
			press(button(filter, "Cancel"));
			onEdt(() -> {
				screen.dispose();
				return null;
			});

			JInternalFrame again = open();
			JDialog filter2 = filterDialog(again);
			// The scheme combo is picked out as the one whose first entry is Default. The saved
			// scheme must be listed after it, by name.
			JComboBox<?> schemes = onEdt(() -> {
				for (JComboBox<?> box : find(filter2, JComboBox.class)) {
					if (box.getItemCount() > 0 && "Default".equals(String.valueOf(box.getItemAt(0)))) {
						return box;
					}
				}
				return null;
			});
			assertEquals("[Default, Grid exports]", onEdt(() -> {
				StringBuilder names = new StringBuilder("[");
				for (int i = 0; i < schemes.getItemCount(); i++) {
					names.append(i == 0 ? "" : ", ").append(schemes.getItemAt(i));
				}
				return names.append("]").toString();
			}));
			onEdt(() -> {
				schemes.setSelectedIndex(1);
				return null;
			});
			press(button(filter2, "Confirm"));
			JdbTable list = find(again, JdbTable.class).get(0);
			// Choosing the scheme and confirming applies its condition. The test waits until the
			// list holds three rows, then checks the first.
			waitFor("the filtered list", () -> list.getRowCount() == 3);
			assertTrue(onEdt(() -> String.valueOf(list.getValueAt(0, 0))).startsWith("GRID_EXPORT"));
		} finally {
			close(desktop);
			BufferPool.clearBuffer();
		}
	}

	/** The whole tree (its root) and one of its conditions make no group. */
	@Test
	void theRootIsNotGroupedWithItsConditions() throws Exception {
		assumeDisplay();
		ConditionTreePanel panel = onEdt(() -> {
			ConditionTreePanel p = new ConditionTreePanel();
			p.setItems(new ArrayList<ConditionItem>(Arrays.asList(item())));
			ConditionTree tree = new ConditionTree();
			tree.decode("PARM_ID = 'A' AND PARM_ID = 'B' AND PARM_ID = 'C'");
			p.setTree(tree);
			return p;
		});
		// The panel's tree and group button are read from its fields. Row 0 is the root and row 1
		// the first of the three decoded conditions.
		JTree tree = field(panel, "tree");
		AbstractButton group = field(panel, "groupButton");
		assertFalse(onEdt(() -> {
			// Any edit in progress is ended before the root and one condition are selected
			// together, and that selection must leave the group button disabled.
			tree.stopEditing();
			tree.setSelectionPaths(new TreePath[] { tree.getPathForRow(0), tree.getPathForRow(1) });
			return group.isEnabled();
		}));
	}

	/** Several values given to a condition on a field with a value list are the ones it returns. */
	@Test
	void aListedFieldKeepsItsValues() throws Exception {
		assumeDisplay();
		assertArrayEquals(new String[] { "A", "B" }, (Object[]) onEdt(() -> {
			ConditionItem item = item();
			item.listTable = new ArrayList<Object>(Arrays.asList("A", "B"));
			ConditionValuePanel values = new ConditionValuePanel();
			values.setItem(item);
			// Multi-value is switched on after the item is set and before the values. The two
			// values must come back as an Object array in the same order.
			values.setMultiValue(true);
			values.setValue(new Object[] { "A", "B" });
			return values.getValue();
		}));
	}

	/** A "not like" filter field lets through the rows without its text. */
	@Test
	void aNotLikeFilterKeepsTheOtherRows() throws Exception {
		assumeDisplay();
		assertEquals("false true", onEdt(() -> {
			StorageDataSet units = new StorageDataSet();
			units.setColumns(new Column[] { new Column("UNIT_NAME", "Name", Variant.STRING) });
			units.open();
			for (String name : new String[] { "Shop North", "Depot" }) {
				units.insertRow(false);
				units.setString("UNIT_NAME", name);
				units.post();
			}
			DataSetFilterPanel filter = new DataSetFilterPanel();
			// The spec lists UNIT_NAME as the only filter field, with operator NK. With "Shop"
			// typed as its text, "Shop North" must fail the match and "Depot" pass, giving "false
			// true".
			filter.build(units, "FIELDS=UNIT_NAME|F.UNIT_NAME.OP=NK");
			DataSet text = filter.getFilterDataSet();
			text.insertRow(false);
			text.setString("UNIT_NAME", "Shop");
			text.post();
			units.first();
			boolean shop = filter.match(units);
			units.next();
			return shop + " " + filter.match(units);
		}));
	}

	private static ConditionItem item() {
		return new ConditionItem("PARM_ID", "Id", 22, 40, 0, 40, CharacterCase.normal);
	}

	/**
	 * Launches SCREEN on the event thread, then polls until a visible frame of that class exists
	 * and its Filter button is enabled. If several frames match, the last one found is returned.
	 */
	private static JInternalFrame open() throws Exception {
		onEdt(() -> Workbench.launchFunction(SCREEN, null, null));
		AtomicReference<JInternalFrame> screen = new AtomicReference<JInternalFrame>();
		waitFor("the screen", () -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (f.getClass().getName().equals(SCREEN) && f.isVisible()) {
					screen.set(f);
				}
			}
			return screen.get() != null && button(screen.get(), "Filter").isEnabled();
		});
		return screen.get();
	}

	/**
	 * Presses Filter, then polls all windows for a showing dialog that contains a
	 * ConditionTreePanel, which is how the filter dialog is told apart from other windows.
	 */
	private static JDialog filterDialog(JInternalFrame screen) throws Exception {
		press(button(screen, "Filter"));
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor("the filter dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && !find(w, ConditionTreePanel.class).isEmpty()) {
					dialog.set((JDialog) w);
				}
			}
			return dialog.get() != null;
		});
		return dialog.get();
	}
}
