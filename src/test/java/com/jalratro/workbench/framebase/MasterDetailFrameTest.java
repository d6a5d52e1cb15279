/*
 * Drives SysCodeFrame as a user would and checks both the frame's datasets and the database of the
 * shared TestServer. Every step follows one pattern: change or click on the event thread through
 * onEdt, then poll with waitFor until the frame's worker is idle and the row counts match, then
 * settle before the next step. One server, window and desktop serve all tests, so they run in a
 * fixed order. The last test signs the default session in as a clerk, after which the frame is
 * refused, so it must come last.
 */
package com.jalratro.workbench.framebase;

import static com.jalratro.workbench.clientutil.ServiceScreens.answer;
import static com.jalratro.workbench.clientutil.ServiceScreens.findButton;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DuplicateRowException;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.FilterSchemeSaveAsDialog;
import com.jalratro.workbench.clientutil.FilterSchemeStore;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.config.client.SysCodeFrame;
import com.jalratro.workbench.config.client.SysQuerySchemeHelper;
import com.jalratro.workbench.panelbase.ConditionTreePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Opens the program's code screen (config/client/SysCodeFrame, a MasterDetailFrame: code types
 * with their codes as details) against the server started in-process on an in-memory H2 database
 * with the program's schema and seed, signed in as the administrator (HQ / SA / admin): lists the
 * code types, shows the codes of one, adds a code type with a code, changes its codes, deletes it
 * and picks a code type through the frame's own actions, and checks the database each time; filters
 * the list by a condition saved as a query scheme and chosen again, and refuses a user
 * without the view right. Needs a display (run under xvfb-run on machines without one); without one
 * it is skipped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MasterDetailFrameTest {

	/**
	 * In-process server with the program's schema and seed, signed in as SA; the tests also query
	 * its database directly to confirm what the frame saved.
	 */
	private static TestServer wb;
	private static JFrame window;
	private static JDesktopPane desktop;

	@BeforeAll
	static void start() throws Exception {
		// Checked before the server starts, so a skipped run starts nothing.
		ServiceScreens.assumeDisplay();

		wb = new TestServer("mdframe").signIn();

		window = ServiceScreens.desktopWindow("MasterDetailFrameTest", 1100, 750);
		// The cast holds because the content pane is a JDesktopPane; frames are added to it as
		// internal frames.
		desktop = (JDesktopPane) window.getContentPane();
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks cover a start that ended early, such as a run skipped for lack of a
		// display.
		if (window != null) {
			// Disposed on the event thread and waited for, so the window is gone before the server
			// closes.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					window.dispose();
				}
			});
		}
		if (wb != null) {
			wb.close();
		}
	}

	@Test
	@Order(1)
	void listAddChangeAndDeleteCodes() throws Exception {
		// Counted from the database before the frame opens; after the delete step, the list is
		// expected to return to codeTypes.
		final int codeTypes = wb.queryInt("SELECT COUNT(*) FROM SYS_CODE");
		final int booleanCodes = wb.queryInt("SELECT COUNT(*) FROM SYS_CODE_DTL WHERE CODE_TYPE = 'BOOLEAN'");

		// The detail-count checks below only mean something if BOOLEAN has codes.
		assertTrue(booleanCodes > 0);

		// Created, added and shown on the event thread as Swing requires; onEdt hands the frame
		// back to the test thread.
		final SysCodeFrame frame = onEdt(new Callable<SysCodeFrame>() {
			public SysCodeFrame call() {
				SysCodeFrame f = new SysCodeFrame();
				desktop.add(f);
				f.setVisible(true);
				return f;
			}
		});
		// Opening prepares and checks the rights on the worker, then lists every code type.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed: the worker can be idle before the listing starts,
				// and the count can match while the worker is still busy.
				return frame.worker.isIdle() && frame.masterDataSet.getRowCount() == codeTypes;
			}
		});
		// Without this, the detail fetch for the first row could still be running when the move
		// below starts.
		settle(frame);

		// Moving to a code type fetches it with its codes.
		onEdt(new Callable<Object>() {
			public Object call() {
				// The administrator holds every right, so insert, change and delete are allowed;
				// Save stays disabled until something changes.
				assertTrue(frame.canInsert && frame.canModify && frame.canDelete);
				assertTrue(frame.newButton.isEnabled());
				assertFalse(button(frame.mainToolBar, "SAVE").isEnabled());
				// Moves the current row to BOOLEAN; the row helper builds the one-column key that
				// locate matches.
				assertTrue(frame.masterDataSet.locate(row(frame, "CODE_TYPE", "BOOLEAN"), 32));
				return null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The move is done once the current master row is BOOLEAN and all of its codes are
				// in the detail dataset.
				return frame.worker.isIdle() && "BOOLEAN".equals(frame.masterDataSet.getString("CODE_TYPE"))
						&& frame.detailDataSet.getRowCount() == booleanCodes;
			}
		});
		settle(frame);

		// A new code type with one code.
		onEdt(new Callable<Object>() {
			public Object call() {
				// New starts an empty master row in edit with no details, and the list stays
				// disabled until the row is saved or cancelled.
				frame.newButton.doClick();
				assertTrue(frame.masterDataSet.isEditingNewRow());
				assertTrue(frame.isModified());
				assertEquals(0, frame.detailDataSet.getRowCount());
				assertFalse(frame.listTable.isEnabled());
				// Posting without the required columns is refused, and the fields are then filled
				// on the same new row.
				assertThrows(ColumnRequiredException.class, () -> frame.masterDataSet.post());
				frame.masterDataSet.setString("CODE_TYPE", "MDF_TEST");
				frame.masterDataSet.setString("DESCRIPTION", "Added by MasterDetailFrameTest");
				frame.masterDataSet.setString("IS_DOMAIN", "F");
				frame.masterDataSet.setString("UNIT_IDP", "F");
				frame.masterDataSet.setBigDecimal("CODE_LEN", new BigDecimal(2));

				// A new detail line is likewise refused on post until its required columns are
				// set.
				button(frame.detailPanel, "NEW_LINE").doClick();
				assertTrue(frame.detailDataSet.isEditingNewRow());
				assertThrows(ColumnRequiredException.class, () -> frame.detailDataSet.post());
				frame.detailDataSet.setString("CODE", "A1");
				frame.detailDataSet.setString("DESCRIPTION", "First");
				frame.detailDataSet.setBigDecimal("SEQ_NUM", BigDecimal.ONE);
				// The save runs on the worker, so its result is checked after the waitFor below,
				// not inside this call.
				button(frame.mainToolBar, "SAVE").doClick();
				return null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// isModified turning false marks the save as finished.
				return frame.worker.isIdle() && !frame.isModified();
			}
		});
		assertEquals("Added by MasterDetailFrameTest", wb.queryString(
				"SELECT DESCRIPTION FROM SYS_CODE WHERE CODE_TYPE = ?", "MDF_TEST"));
		assertEquals("F", wb.queryString("SELECT IS_DOMAIN FROM SYS_CODE WHERE CODE_TYPE = ?", "MDF_TEST"));
		// CODE_LEN is read back as text, so the number 2 compares as the string "2".
		assertEquals("2", wb.queryString("SELECT CODE_LEN FROM SYS_CODE WHERE CODE_TYPE = ?", "MDF_TEST"));
		assertEquals("First", wb.queryString("SELECT DESCRIPTION FROM SYS_CODE_DTL WHERE CODE_TYPE = ? AND CODE = ?",
				"MDF_TEST", "A1"));

		// Only the codes change: a second code, and the first one renamed; a code twice is refused.
		onEdt(new Callable<Object>() {
			public Object call() {
				assertEquals("MDF_TEST", frame.masterDataSet.getString("CODE_TYPE"));
				// After the save, MDF_TEST stays current, the list has one more row and is enabled
				// again.
				assertFalse(frame.masterDataSet.changesPending());
				assertEquals(codeTypes + 1, frame.masterDataSet.getRowCount());
				assertTrue(frame.listTable.isEnabled());
				assertEquals(1, frame.detailDataSet.getRowCount());
				frame.detailDataSet.first();
				frame.detailDataSet.setString("DESCRIPTION", "Renamed");
				frame.detailDataSet.post();
				// Posting a changed detail row marks the frame modified even though the master row
				// has no pending change.
				assertTrue(frame.isModified());
				button(frame.detailPanel, "NEW_LINE").doClick();
				frame.detailDataSet.setString("CODE", "A1");
				// A second A1 under the same code type is refused on post; changing the code to B2
				// lets the same new line go on.
				assertThrows(DuplicateRowException.class, () -> frame.detailDataSet.post());
				frame.detailDataSet.setString("CODE", "B2");
				frame.detailDataSet.setString("DESCRIPTION", "Second");
				frame.detailDataSet.setBigDecimal("SEQ_NUM", new BigDecimal(2));
				button(frame.mainToolBar, "SAVE").doClick();
				return null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait also requires both codes to be in the detail dataset after the save.
				return frame.worker.isIdle() && !frame.isModified() && frame.detailDataSet.getRowCount() == 2;
			}
		});
		assertEquals(2, wb.queryInt("SELECT COUNT(*) FROM SYS_CODE_DTL WHERE CODE_TYPE = 'MDF_TEST'"));
		assertEquals("Renamed", wb.queryString("SELECT DESCRIPTION FROM SYS_CODE_DTL WHERE CODE_TYPE = ? AND CODE = ?",
				"MDF_TEST", "A1"));
		assertEquals("Second", wb.queryString("SELECT DESCRIPTION FROM SYS_CODE_DTL WHERE CODE_TYPE = ? AND CODE = ?",
				"MDF_TEST", "B2"));

		// Cancel drops what was not saved.
		onEdt(new Callable<Object>() {
			public Object call() {
				// A master change and the clearing of every line are both pending when Cancel is
				// pressed; the checks run in the same event-thread call, so Cancel restores the
				// saved description and both codes at once, without waiting for the worker.
				frame.masterDataSet.setString("DESCRIPTION", "Not kept");
				button(frame.detailPanel, "CLEAR_LINES").doClick();
				assertEquals(0, frame.detailDataSet.getRowCount());
				button(frame.mainToolBar, "CANCEL").doClick();
				assertFalse(frame.isModified());
				assertEquals("Added by MasterDetailFrameTest", frame.masterDataSet.getString("DESCRIPTION"));
				assertEquals(2, frame.detailDataSet.getRowCount());
				return null;
			}
		});

		// Delete asks first, then removes the code type with its codes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(frame.mainToolBar, "DELETE").doClick();
			}
		});
		answer(JOptionPane.YES_OPTION);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list back at its starting count shows the row is gone from the frame; the
				// queries below check the database.
				return frame.worker.isIdle() && frame.masterDataSet.getRowCount() == codeTypes;
			}
		});
		assertNull(wb.queryString("SELECT DESCRIPTION FROM SYS_CODE WHERE CODE_TYPE = ?", "MDF_TEST"));
		assertEquals(0, wb.queryInt("SELECT COUNT(*) FROM SYS_CODE_DTL WHERE CODE_TYPE = 'MDF_TEST'"));

		onEdt(new Callable<Object>() {
			public Object call() {
				// Nothing is pending, so closing finishes within this call and the frame is closed
				// by the next line.
				frame.doDefaultCloseAction();
				assertTrue(frame.isClosed());
				return null;
			}
		});
	}

	@Test
	@Order(2)
	void pickACodeTypeWithinABound() throws Exception {
		// A bound that lets only BOOLEAN through, so the picker lists a single code type.
		final ConditionTree bound = new ConditionTree();
		ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE", 22, "=");
		leaf.setString("BOOLEAN");
		bound.setRoot(leaf);

		final AtomicReference<SysCodeFrame> picker = new AtomicReference<SysCodeFrame>();
		final AtomicReference<RecordSet> picked = new AtomicReference<RecordSet>();
		// Becomes true only once select has returned, which tells the test thread the nested loop
		// has ended.
		final AtomicReference<Boolean> returned = new AtomicReference<Boolean>(Boolean.FALSE);
		// select blocks until a row is picked, so it runs from invokeLater while the test thread
		// drives the picker; the AtomicReferences carry the frame and the result across threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SysCodeFrame f = new SysCodeFrame();
				picker.set(f);
				// Blocks (in a nested event loop) until a row is picked.
				picked.set(f.select(window, bound, false));
				returned.set(Boolean.TRUE);
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SysCodeFrame f = picker.get();
				// One master row proves the bound was applied, and loaded codes show the current
				// row was fetched.
				return f != null && f.worker.isIdle() && f.masterDataSet.getRowCount() == 1
						&& f.detailDataSet.getRowCount() > 0;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				SysCodeFrame f = picker.get();
				// Picking is read only.
				assertFalse(f.newButton.isVisible());
				assertFalse(f.canInsert || f.canModify || f.canDelete);
				assertFalse(f.masterDataSet.isEnableUpdate());
				// The Select button sits in the window that holds the list and is found by the
				// data model's caption.
				AbstractButton select = findButton(SwingUtilities.getWindowAncestor(f.listTable),
						DataModel.getDefault().getCaption("SELECT"));
				assertNotNull(select);
				select.doClick();
				return null;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return returned.get();
			}
		});
		RecordSet rows = picked.get();
		assertNotNull(rows);
		// The picked rows come back as a RecordSet, here holding exactly the one code type.
		assertEquals(1, rows.recordCount());
		assertEquals("BOOLEAN", rows.getRecord(0).getField("CODE_TYPE").getString());
	}

	@Test
	@Order(3)
	void showAKeyAndAFilter() throws Exception {
		// Both showByKey and show are checked against this count.
		final int booleanCodes = wb.queryInt("SELECT COUNT(*) FROM SYS_CODE_DTL WHERE CODE_TYPE = 'BOOLEAN'");

		// showByKey opens the one code type with its codes.
		final SysCodeFrame byKey = onEdt(new Callable<SysCodeFrame>() {
			public SysCodeFrame call() {
				SysCodeFrame f = new SysCodeFrame();
				f.showByKey(desktop, "BOOLEAN");
				return f;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return byKey.worker.isIdle() && byKey.masterDataSet.getRowCount() == 1
						&& byKey.detailDataSet.getRowCount() == booleanCodes;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				// showByKey places the frame on the desktop it is given.
				assertTrue(byKey.getDesktopPane() == desktop);
				assertEquals("BOOLEAN", byKey.masterDataSet.getString("CODE_TYPE"));
				// A non-empty description shows the whole row was fetched, not only its key.
				assertFalse(byKey.masterDataSet.getString("DESCRIPTION").length() == 0);
				byKey.doDefaultCloseAction();
				return null;
			}
		});

		// show lists what the filter lets through.
		final ConditionTree filter = new ConditionTree();
		ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE", 22, "=");
		leaf.setString("BOOLEAN");
		filter.setRoot(leaf);
		final SysCodeFrame filtered = onEdt(new Callable<SysCodeFrame>() {
			public SysCodeFrame call() {
				SysCodeFrame f = new SysCodeFrame();
				f.show(desktop, filter);
				return f;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return filtered.worker.isIdle() && filtered.masterDataSet.getRowCount() == 1
						&& filtered.detailDataSet.getRowCount() == booleanCodes;
			}
		});
		onEdt(new Callable<Object>() {
			public Object call() {
				assertEquals("BOOLEAN", filtered.masterDataSet.getString("CODE_TYPE"));
				// Closed so no frame from this test is left on the shared desktop.
				filtered.doDefaultCloseAction();
				return null;
			}
		});
	}

	@Test
	@Order(4)
	void filterSchemesAndTheViewRight() throws Exception {
		final int codeTypes = wb.queryInt("SELECT COUNT(*) FROM SYS_CODE");
		// Both static stores are saved here so the finally block can put them back after
		// SysQuerySchemeHelper.load has installed the program's store.
		FilterSchemeStore singleStore = SingleDataSetFrame.filterSchemeStore;
		FilterSchemeStore masterDetailStore = MasterDetailFrame.filterSchemeStore;
		// The client installs the program's query scheme store as it starts (Workbench.alc).
		SysQuerySchemeHelper.load();
		try {
			// The list filtered by a condition, saved as a scheme.
			final SysCodeFrame frame = openCodes();
			waitFor(() -> frame.worker.isIdle() && frame.masterDataSet.getRowCount() == codeTypes);
			settle(frame);
			JDialog filter = filterDialog(frame);
			// The first condition panel in the filter dialog holds the condition being edited.
			ConditionTreePanel conditions = ServiceScreens.find(filter, ConditionTreePanel.class).get(0);
			onEdt(() -> {
				ConditionTree tree = new ConditionTree();
				ConditionLeafNode leaf = new ConditionLeafNode("CODE_TYPE", 22, "=");
				leaf.setString("BOOLEAN");
				tree.setRoot(leaf);
				conditions.setTree(tree);
				return null;
			});
			ServiceScreens.press(ServiceScreens.button(filter, DataModel.getDefault().getCaption("SAVE_AS")));
			// Save As opens a dialog of its own, found by its class once it shows.
			FilterSchemeSaveAsDialog saveAs = ServiceScreens.window(FilterSchemeSaveAsDialog.class);
			// The first two text fields are the scheme id and name, in that order, as the SYS_QRP
			// check below confirms.
			List<JTextField> fields = ServiceScreens.find(saveAs, JTextField.class);
			onEdt(() -> {
				fields.get(0).setText("BOOLS");
				fields.get(1).setText("Booleans only");
				return null;
			});
			ServiceScreens.press(ServiceScreens.button(saveAs, DataModel.getDefault().getCaption("CONFIRM")));
			// The save-as dialog must be gone before Confirm is pressed on the filter dialog
			// beneath it.
			waitFor(() -> !saveAs.isShowing());
			ServiceScreens.press(ServiceScreens.button(filter, DataModel.getDefault().getCaption("CONFIRM")));
			waitFor(() -> frame.worker.isIdle() && frame.masterDataSet.getRowCount() == 1
					&& "BOOLEAN".equals(frame.masterDataSet.getString("CODE_TYPE")));
			// The scheme is stored with the frame's class name as the query id.
			assertEquals("Booleans only", wb.queryString("SELECT QRP_NAME FROM SYS_QRP WHERE QRY_ID = ? AND QRP_ID = ?",
					SysCodeFrame.class.getName(), "BOOLS"));
			settle(frame);
			onEdt(() -> {
				frame.doDefaultCloseAction();
				return null;
			});

			// Opened again: the default scheme lists every code type; the saved one filters again.
			final SysCodeFrame again = openCodes();
			waitFor(() -> again.worker.isIdle() && again.masterDataSet.getRowCount() == codeTypes);
			settle(again);
			JDialog filterAgain = filterDialog(again);
			JComboBox<?> schemes = ServiceScreens.find(filterAgain, JComboBox.class).get(0);
			// The scheme list holds the default scheme first and the saved one second; a newly
			// opened frame starts with the default, which is why it lists every code type.
			assertEquals("[" + DataModel.getDefault().getCaption("DEFAULT") + ", Booleans only]", onEdt(() -> {
				StringBuilder names = new StringBuilder("[");
				for (int i = 0; i < schemes.getItemCount(); i++) {
					names.append(i == 0 ? "" : ", ").append(schemes.getItemAt(i));
				}
				return names.append("]").toString();
			}));
			onEdt(() -> {
				// Index 1 selects the saved scheme, which restores its condition on confirm.
				schemes.setSelectedIndex(1);
				return null;
			});
			ServiceScreens.press(ServiceScreens.button(filterAgain, DataModel.getDefault().getCaption("CONFIRM")));
			waitFor(() -> again.worker.isIdle() && again.masterDataSet.getRowCount() == 1
					&& "BOOLEAN".equals(again.masterDataSet.getString("CODE_TYPE")));
			settle(again);
			onEdt(() -> {
				again.doDefaultCloseAction();
				return null;
			});

			// A user without SYS_CODE_VIEW is told so, then the frame closes.
			wb.addUser(2, "CLERK", "Clerk", "clerk1");
			// From here on, the default session is the clerk's, not SA's.
			wb.signInDefault("CLERK", "clerk1");
			// Cleared after the user change and again in finally, so nothing the pool holds from
			// one sign-in is used under the other.
			BufferPool.clearBuffer();
			final SysCodeFrame refused = openCodes();
			// answer presses OK on the message and returns its text, which names the frame's
			// title.
			assertEquals("You have not been granted the privilege " + refused.getTitle() + ".",
					answer("OK"));
			waitFor(() -> refused.isClosed());
		} finally {
			// Restored even when a step fails, so later code sees the stores as they were before
			// this test.
			SingleDataSetFrame.filterSchemeStore = singleStore;
			MasterDetailFrame.filterSchemeStore = masterDetailStore;
			BufferPool.clearBuffer();
		}
	}

	// ------------------------------------------------------------------ helpers

	private static SysCodeFrame openCodes() throws Exception {
		// Same steps as the first test's frame opening: create, add to the desktop and show, all
		// on the event thread.
		return onEdt(() -> {
			SysCodeFrame f = new SysCodeFrame();
			desktop.add(f);
			f.setVisible(true);
			return f;
		});
	}

	/** Presses the frame's filter button and waits for the advanced filter dialog. */
	private static JDialog filterDialog(MasterDetailFrame frame) throws Exception {
		// Clicked from invokeLater so a dialog that blocks its caller does not block the test
		// thread.
		SwingUtilities.invokeLater(() -> button(frame.mainToolBar, "FILTER").doClick());
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		waitFor(() -> {
			// The filter dialog is recognised as a showing JDialog that contains a
			// ConditionTreePanel; if several match, the last one returned by Window.getWindows
			// wins.
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog
						&& !ServiceScreens.find(w, ConditionTreePanel.class).isEmpty()) {
					dialog.set((JDialog) w);
				}
			}
			return dialog.get() != null;
		});
		return dialog.get();
	}

	private static com.borland.dx.dataset.DataRow row(SysCodeFrame frame, String column, String value) {
		// A one-column row over the master dataset's structure, holding only the value that locate
		// looks for.
		com.borland.dx.dataset.DataRow row = new com.borland.dx.dataset.DataRow(frame.masterDataSet, column);
		row.setString(column, value);
		return row;
	}

	/** The button of the container whose action has the caption of this key. */
	private static AbstractButton button(Container c, String captionKey) {
		// Matches the caption for the key against each action's NAME; fail ends the test when
		// there is no match, so callers never get null.
		AbstractButton found = findActionButton(c, DataModel.getDefault().getCaption(captionKey));
		if (found == null) {
			fail("No button " + captionKey);
		}
		return found;
	}

	private static AbstractButton findActionButton(Container c, String caption) {
		// Depth first: a matching child wins, otherwise its descendants are searched before the
		// next sibling.
		for (Component child : c.getComponents()) {
			// Buttons without an action are skipped, so they never match.
			if (child instanceof AbstractButton && ((AbstractButton) child).getAction() != null
					&& caption.equals(((AbstractButton) child).getAction().getValue(Action.NAME))) {
				return (AbstractButton) child;
			}
			if (child instanceof Container) {
				AbstractButton found = findActionButton((Container) child, caption);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the frame's worker has stayed idle for a while (the current row is fetched). */
	private static void settle(final MasterDetailFrame frame) throws Exception {
		// Counts consecutive idle checks taken 50 ms apart and resets to zero on any busy check,
		// so it returns after six idle checks in a row, about 300 ms of quiet.
		for (int quiet = 0; quiet < 6;) {
			// The worker's state is read on the event thread.
			quiet = onEdt(new Callable<Boolean>() {
				public Boolean call() {
					return frame.worker.isIdle();
				}
			}) ? quiet + 1 : 0;
			Thread.sleep(50);
		}
	}
}
