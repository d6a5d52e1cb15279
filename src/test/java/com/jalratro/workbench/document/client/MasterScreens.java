/*
 * Drives the program's Swing screens from the test thread while they run against a signed-in test
 * server. start builds the server and a visible frame whose desktop replaces the static
 * Workbench.workArea. launch opens screens into that desktop, and close disposes every dialog and
 * internal frame and puts the earlier work area back, so all calls belong between start and close.
 * Presses that may open a modal dialog are queued with invokeLater and followed by settle, idle or
 * waitFor, which poll on the event thread and never block inside a modal loop. The database
 * helpers read the same server over JDBC to check what the screens wrote.
 */
package com.jalratro.workbench.document.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.ServiceScreens;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.panelbase.ConditionLeafNodeEditorPanel;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.ConditionValuePanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support (not a test) for the master-data and configuration screens: the program's server on
 * the shared {@link TestServer}, signed in as the administrator, and a desktop window whose work
 * area is Workbench.workArea, where the screens open through Workbench.launchFunction as the menu
 * opens them. Reads the screens' own fields, presses their buttons and actions later on the event
 * thread (modal dialogs may open), types into their fields and table cells, answers the message
 * boxes they show and waits for their workers. Needs a display (xvfb-run).
 */
public final class MasterScreens implements AutoCloseable {

	/**
	 * Upper bound in milliseconds for every waitFor; at 50 ms per check that allows about 600
	 * checks before the test fails with "timed out".
	 */
	private static final long TIMEOUT = 30000;

	public final TestServer server;
	private final JFrame window;
	/**
	 * The work area in use before this instance replaced it; close writes it back so later code
	 * does not keep pointing at a disposed desktop.
	 */
	private final JDesktopPane previousWorkArea;

	private MasterScreens(TestServer server) throws Exception {
		this.server = server;
		// Read before the event-thread block swaps in the new desktop, so the saved value is never
		// this instance's own desktop.
		previousWorkArea = Workbench.workArea;
		window = onEdt(() -> {
			JFrame frame = new JFrame("master data screens");
			JDesktopPane desktop = new JDesktopPane();
			frame.setContentPane(desktop);
			frame.setSize(1300, 850);
			frame.setVisible(true);
			// Launched screens are placed through this static field, so it must point at the new
			// desktop before any launch; it stays changed until close.
			Workbench.workArea = desktop;
			return frame;
		});
	}

	public static MasterScreens start(String name) throws Exception {
		// Skips rather than fails on a headless JVM, and does so before any server starts, so
		// nothing is left to close.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		TestServer server = new TestServer(name).signIn();
		// As the desktop does after each sign-in: the cached codes, phrases and parameters of an
		// earlier session go.
		BufferPool.clearBuffer();
		return new MasterScreens(server);
	}

	/**
	 * Opens a screen as a menu item does (Workbench.launchFunction with the module, method and
	 * parameter of its SYS_FUNCTION row) and waits until its opening work is done.
	 */
	public <T extends JInternalFrame> T launch(Class<T> module, String method, String parm) throws Exception {
		// Stays null until launchFunction has returned on the event thread; a null value while a
		// message box is up means the launch is still waiting on that box.
		AtomicReference<Boolean> launched = new AtomicReference<Boolean>();
		// launchFunction shows a failure in a modal message, so it runs without waiting here.
		SwingUtilities.invokeLater(() -> launched.set(Workbench.launchFunction(module.getName(), method, parm)));
		// Ends either when launchFunction has returned or when a message box shows; in the second
		// case launched is still null and the assertion below fails with the module name.
		waitFor(() -> launched.get() != null || message() != null);
		assertTrue(Boolean.TRUE.equals(launched.get()), module.getName());
		T frame = frame(module);
		assertNotNull(frame, module.getName());
		// Every screen opened this way must declare a field named worker or wireWorker, because
		// idle reads one of them.
		idle(frame);
		return frame;
	}

	/** The shown frame of this class in the work area, waiting for it. */
	public static <T extends JInternalFrame> T frame(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor(() -> {
			// Returns the first visible match in getAllFrames order; a hidden frame of the class
			// is passed over, and when there is none waitFor keeps polling until TIMEOUT.
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (type.isInstance(f) && f.isVisible()) {
					found.set(type.cast(f));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	@Override
	public void close() throws Exception {
		// Dialogs go first so no modal one stays open, then every internal frame and the test
		// window, and the work area is restored last, all in one event-thread call.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					w.dispose();
				}
			}
			for (JInternalFrame frame : Workbench.workArea.getAllFrames()) {
				frame.dispose();
			}
			window.dispose();
			Workbench.workArea = previousWorkArea;
			return null;
		});
		// The server is closed only after the screens that used it have been disposed.
		server.close();
	}

	// ------------------------------------------------------------------ reading the screens

	/** The value of a field the screen (or one of its base classes) declares. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		// Walks from the runtime class up through each superclass and returns the first declared
		// field of that name, so a subclass field hides a base field of the same name. Reaching
		// the end of the chain throws IllegalArgumentException, which idle relies on to try its
		// second name.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// setAccessible opens private fields; the cast to T is unchecked, so a wrong
				// target type fails at the caller's assignment rather than here.
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the base class
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The rows of a data set as "A|B|C" lines of the named columns, in view order. */
	public static String rows(DataSet dataSet, String... columns) throws Exception {
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			// One DataRow buffer is reused and refilled for each view row r.
			DataRow row = new DataRow(dataSet);
			for (int r = 0; r < dataSet.getRowCount(); r++) {
				dataSet.getDataRow(r, row);
				for (int i = 0; i < columns.length; i++) {
					// Columns are joined with '|' and every row ends with a newline, so two rows
					// whose UNIT_CODE is U07 and U08 give "U07\nU08\n"; an empty data set gives
					// the empty string.
					text.append(i == 0 ? "" : "|").append(row.getString(columns[i]));
				}
				text.append('\n');
			}
			return text.toString();
		});
	}

	// ------------------------------------------------------------------ acting on them


	/** Presses the tool bar button (field "mainToolBar") whose action has the caption of this key. */
	public static void tool(Object frame, String captionKey) throws Exception {
		Container bar = field(frame, "mainToolBar");
		// The caption comes from the program's DataModel, so callers pass a key such as NEW or
		// SAVE rather than the text on the button.
		String caption = DataModel.getDefault().getCaption(captionKey);
		AbstractButton button = onEdt(() -> {
			// Only direct children of the tool bar are searched, and only buttons with an Action
			// whose NAME equals the caption; the first match wins.
			for (Component c : bar.getComponents()) {
				if (c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
						&& caption.equals(((AbstractButton) c).getAction().getValue(Action.NAME))) {
					return (AbstractButton) c;
				}
			}
			return null;
		});
		assertNotNull(button, captionKey);
		// Checked before queuing, because doClick on a disabled button does nothing and would
		// otherwise surface only as a later timeout.
		assertTrue(onEdt(button::isEnabled), captionKey + " is disabled");
		// Queued rather than run through onEdt, so a modal dialog the click opens does not hold
		// the test thread; settle then gives the click time to start.
		SwingUtilities.invokeLater(button::doClick);
		settle();
	}

	/** Performs the screen's action held in the field of this name later on the event thread. */
	public static void perform(Object owner, String actionField) throws Exception {
		Action action = field(owner, actionField);
		assertTrue(onEdt(action::isEnabled), actionField + " is disabled");
		// The event carries the owner as its source and an empty command; like a tool press it is
		// queued, so a modal dialog the action opens cannot block the caller.
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, "")));
		settle();
	}

	/**
	 * Filters the screen through its Filter dialog as the user does: a new condition on the field
	 * of this caption, the first operator (=) and the listed value of this text, then Confirm.
	 */
	public static void filter(Object frame, String fieldCaption, String value) throws Exception {
		tool(frame, "FILTER");
		// Each step waits on what the previous one opened: FILTER opens this dialog, New in the
		// first ConditionTreePanel adds an editor panel, and that panel's first two combo boxes
		// are the field list and the operator list.
		JDialog filter = window(JDialog.class);
		ServiceScreens.press(ServiceScreens.button(ServiceScreens.find(filter, ConditionTreePanel.class).get(0), "New"));
		waitFor(() -> !ServiceScreens.find(filter, ConditionLeafNodeEditorPanel.class).isEmpty());
		List<JComboBox> lists = ServiceScreens.find(ServiceScreens.find(filter, ConditionLeafNodeEditorPanel.class).get(0), JComboBox.class);
		onEdt(() -> {
			lists.get(0).setSelectedItem(fieldCaption);
			// Index 0 of the second list is the first operator.
			lists.get(1).setSelectedIndex(0);
			return null;
		});
		onEdt(() -> {
			// Every combo box in the first ConditionValuePanel gets the item whose text equals
			// value; a box without such an item keeps its selection, and when several items match,
			// the last one stays selected.
			for (JComboBox<?> values : ServiceScreens.find(ServiceScreens.find(filter, ConditionValuePanel.class).get(0), JComboBox.class)) {
				for (int i = 0; i < values.getItemCount(); i++) {
					if (String.valueOf(values.getItemAt(i)).equals(value)) {
						values.setSelectedIndex(i);
					}
				}
			}
			return null;
		});
		press(filter, "Confirm");
		// Waits for the screen's worker so the filtered rows are in before the caller reads the
		// data set.
		idle(frame);
	}

	/** Presses the button of a dialog whose text is this, later on the event thread. */
	public static void press(Container dialog, String text) throws Exception {
		// find searches the dialog's whole component tree depth first and compares the button text
		// exactly, so the first match in that order is pressed.
		AbstractButton button = onEdt(() -> find(dialog, AbstractButton.class, text));
		assertNotNull(button, text);
		SwingUtilities.invokeLater(button::doClick);
		settle();
	}

	/** Types into a text field of the screen as the user does (the bound column takes it on Enter). */
	public static void type(Object owner, String textField, String text) throws Exception {
		JTextComponent component = field(owner, textField);
		// Focus, text and action event run in one queued task so the field's action listeners see
		// the new text; a text component that is not a JTextField only gets the text.
		SwingUtilities.invokeLater(() -> {
			component.requestFocusInWindow();
			component.setText(text);
			if (component instanceof javax.swing.JTextField) {
				((javax.swing.JTextField) component).postActionEvent();
			}
		});
		settle();
	}

	/** Chooses the item with this text in a combo box of the screen. */
	public static void choose(Object owner, String comboField, String text) throws Exception {
		JComboBox<?> combo = field(owner, comboField);
		// The index is found first on the event thread, so a missing item fails the test on the
		// calling thread instead of inside a queued task.
		int index = onEdt(() -> {
			for (int i = 0; i < combo.getItemCount(); i++) {
				if (String.valueOf(combo.getItemAt(i)).equals(text)) {
					return i;
				}
			}
			return -1;
		});
		assertTrue(index >= 0, text + " is not in " + comboField);
		SwingUtilities.invokeLater(() -> combo.setSelectedIndex(index));
		settle();
	}

	/**
	 * Types a value into a cell of a table of the screen as the user does: the cell editor opens,
	 * takes the text (or the list choice) and is stopped, which writes the value.
	 */
	public static void cell(JTable table, int row, String column, String value) throws Exception {
		// Exceptions thrown in the queued task are kept here and rethrown after settle, because an
		// exception on the event thread would not reach the test.
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeLater(() -> {
			try {
				// Goes from the column identifier to its model index and then to its view index,
				// so the right cell is found even after columns were moved.
				int c = table.convertColumnIndexToView(table.getColumn(column).getModelIndex());
				table.changeSelection(row, c, false, false);
				// editCellAt returns false for a cell that cannot be edited; the failure names the
				// column and row.
				if (!table.editCellAt(row, c)) {
					throw new IllegalStateException(column + " cannot be edited in row " + row);
				}
				Component editor = table.getEditorComponent();
				if (editor instanceof JComboBox) {
					JComboBox<?> combo = (JComboBox<?>) editor;
					for (int i = 0; i < combo.getItemCount(); i++) {
						if (String.valueOf(combo.getItemAt(i)).equals(value)) {
							combo.setSelectedIndex(i);
						}
					}
				} else {
					JTextComponent text = editor instanceof JTextComponent ? (JTextComponent) editor
							: find((Container) editor, JTextComponent.class, null);
					text.setText(value);
				}
				// Stopping the editor is what writes the value into the table; the null check
				// covers an editor that has already ended its editing.
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
			} catch (Exception e) {
				failure.set(e);
			}
		});
		settle();
		if (failure.get() != null) {
			throw failure.get();
		}
	}

	/** Opens the cell editor of a custom-editable column and presses its button (a picker opens). */
	public static void pick(JTable table, int row, String column) throws Exception {
		// Editing starts and the button is found on the event thread, but the click is queued, so
		// a modal picker can open without blocking the test.
		AbstractButton button = onEdt(() -> {
			int c = table.convertColumnIndexToView(table.getColumn(column).getModelIndex());
			table.changeSelection(row, c, false, false);
			assertTrue(table.editCellAt(row, c), column);
			return find((Container) table.getEditorComponent(), AbstractButton.class, null);
		});
		assertNotNull(button, column);
		SwingUtilities.invokeLater(button::doClick);
		settle();
	}

	/** The view row of a data set whose column holds the value (-1 when none). */
	public static int row(DataSet dataSet, String column, String value) throws Exception {
		// Compares with value.equals, so a null cell never matches, and the first matching view
		// row is returned; with rows P001 and P002 and the value P002 the result is 1.
		return onEdt(() -> {
			DataRow row = new DataRow(dataSet);
			for (int r = 0; r < dataSet.getRowCount(); r++) {
				dataSet.getDataRow(r, row);
				if (value.equals(row.getString(column))) {
					return r;
				}
			}
			return -1;
		});
	}

	/** Makes the row whose column holds the value the current row of the data set. */
	public static void go(DataSet dataSet, String column, String value) throws Exception {
		int row = row(dataSet, column, value);
		assertTrue(row >= 0, value);
		// goToRow takes the view position, which is the same order row searched in.
		onEdt(() -> dataSet.goToRow(row));
	}

	/** The table of a screen field, as a JdbTable. */
	public static JdbTable table(Object owner, String tableField) {
		return field(owner, tableField);
	}

	/** Waits until the screen's wire worker ("worker" or "wireWorker") is idle again. */
	public static void idle(Object owner) throws Exception {
		Object found = null;
		// Tries the names in order; field throws IllegalArgumentException when a name is missing
		// from the whole class chain, and the first name found ends the loop.
		for (String name : new String[] { "worker", "wireWorker" }) {
			try {
				found = field(owner, name);
				break;
			} catch (IllegalArgumentException e) {
				// another name
			}
		}
		Object worker = found;
		// isIdle is looked up by reflection on the runtime class because the worker's type is not
		// known here; getMethod finds only public methods.
		Method isIdle = worker.getClass().getMethod("isIdle");
		// The first settle lets work queued by the last press start before idleness is checked, so
		// a worker that has not begun yet is not taken as done.
		settle();
		// A message box also ends the wait, so the caller can answer a message that shows while
		// the worker is still busy.
		waitFor(() -> (Boolean) isIdle.invoke(worker) || message() != null);
		settle();
	}

	/** The shown dialog of this class (not a message box), waiting for it. */
	public static <W extends Window> W window(Class<W> type) throws Exception {
		AtomicReference<W> found = new AtomicReference<W>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Dialogs that hold a JOptionPane are message boxes and are left to message and
				// answer; windows of other types count whenever they are showing.
				if (type.isInstance(w) && w.isShowing() && (!(w instanceof JDialog) || find((JDialog) w, JOptionPane.class, null) == null)) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/**
	 * Waits for a message box of the program, closes it with the option (JOptionPane.OK_OPTION,
	 * YES_OPTION, NO_OPTION) and returns its text.
	 */
	public static String answer(int option) throws Exception {
		waitFor(() -> message() != null);
		// The text is read before setValue and dispose while the dialog's labels are still there;
		// the option is stored as an Integer, the form JOptionPane's confirm dialogs return, and
		// trim drops the trailing space collectText adds.
		String text = onEdt(() -> {
			JDialog dialog = message();
			JOptionPane pane = find(dialog, JOptionPane.class, null);
			StringBuilder shown = new StringBuilder();
			collectText(pane, shown);
			pane.setValue(Integer.valueOf(option));
			dialog.dispose();
			return shown.toString().trim();
		});
		settle();
		return text;
	}

	/** The shown message box, if any. */
	public static JDialog message() {
		// Returns the first showing JDialog with a JOptionPane anywhere in its tree; waitFor calls
		// it on the event thread.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, null) != null) {
				return (JDialog) w;
			}
		}
		return null;
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The condition runs on the event thread on every pass, so it may read Swing state;
		// anything but Boolean.TRUE, null included, counts as not yet.
		while (!Boolean.TRUE.equals(onEdt(condition))) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	private static void settle() throws Exception {
		// Lets the events queued by a press (and the work they start) begin.
		Thread.sleep(150);
		onEdt(() -> null);
	}

	/**
	 * Depth-first search in component order; with text null any component of the type matches,
	 * otherwise only an AbstractButton whose text equals it. A matching child is returned before
	 * its own children are searched.
	 */
	private static <T> T find(Container root, Class<T> type, String text) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && (text == null || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void collectText(Container root, StringBuilder text) {
		// Appends each label's and text component's text followed by a space and descends only
		// into other containers; a label with null text is descended into like any container.
		for (Component child : root.getComponents()) {
			if (child instanceof JLabel && ((JLabel) child).getText() != null) {
				text.append(((JLabel) child).getText()).append(' ');
			} else if (child instanceof JTextComponent) {
				text.append(((JTextComponent) child).getText()).append(' ');
			} else if (child instanceof Container) {
				collectText((Container) child, text);
			}
		}
	}

	// ------------------------------------------------------------------ the database

	/** The first column of the first row of a query, as a string (null when there is no row). */
	public String value(String sql, Object... values) throws Exception {
		return server.queryString(sql, values);
	}

	/** The rows of a query as "A|B" lines. */
	public String rows(String sql, Object... values) throws Exception {
		// Values bind to the ? placeholders in order from index 1; a SQL NULL is appended as the
		// word null, so the row ('Bob Chan', NULL, 'A') reads "Bob Chan|null|A".
		try (Connection c = server.jdbc(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				s.setObject(i + 1, values[i]);
			}
			StringBuilder text = new StringBuilder();
			try (ResultSet r = s.executeQuery()) {
				int n = r.getMetaData().getColumnCount();
				while (r.next()) {
					for (int i = 1; i <= n; i++) {
						text.append(i == 1 ? "" : "|").append(r.getString(i));
					}
					text.append('\n');
				}
			}
			return text.toString();
		}
	}

	public int count(String sql, Object... values) throws Exception {
		// Meant for a one-value query such as COUNT(*); a query with no row gives null from value,
		// and parseInt then throws NumberFormatException.
		return Integer.parseInt(value(sql, values));
	}
}
