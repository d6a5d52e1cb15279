/*
 * Drives the workbench's Swing screens from the test thread against a signed-in TestServer. The
 * constructor installs its own desktop pane as Workbench.workArea and a default uncaught-exception
 * handler that feeds an ExceptionHandler. close restores both and then closes the server. open
 * launches a screen through Workbench.launchFunction and waits for the screen's worker through
 * idle. press, type and edit queue their work on the event thread and then settle, and answer
 * closes the message boxes that follow; component lookups run on the event thread through onEdt
 * and find, while value and count read the database through the server.
 */
package com.jalratro.workbench.message;

import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.desktop.ExceptionHandler;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support (not a test) for the messaging, bulletin, to-do and SMS screens: the shared
 * {@link TestServer} signed in as the administrator, a desktop window whose work area is
 * Workbench.workArea, where the screens open through Workbench.launchFunction as the menu opens
 * them, and the desktop's ExceptionHandler. Presses the screens' buttons and types into their
 * fields and grid cells on the event thread as a user does, answers their message boxes and waits
 * for their workers. Needs a display (xvfb-run).
 */
public final class MessagingScreens implements AutoCloseable {

	private static final long TIMEOUT = 30000;

	public final TestServer server;
	private final JFrame window;
	/**
	 * These are saved so close can put back the static work area and default handler that were in
	 * place before start, because everything else in the JVM shares them.
	 */
	private final JDesktopPane previousWorkArea;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private MessagingScreens(TestServer server) throws Exception {
		this.server = server;
		previousWorkArea = Workbench.workArea;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The frame is built on the event thread. Its desktop pane becomes the global work area,
		// so frames opened by launchFunction land inside this window. Any thread without a handler
		// of its own, the event thread included, then reports uncaught exceptions to the desktop's
		// handler.
		window = onEdt(() -> {
			JFrame frame = new JFrame("messaging screens");
			JDesktopPane desktop = new JDesktopPane();
			frame.setContentPane(desktop);
			frame.setSize(1200, 800);
			frame.setVisible(true);
			Workbench.workArea = desktop;
			ExceptionHandler.desktopFrame = frame;
			ExceptionHandler handler = new ExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handler.handle(error));
			return frame;
		});
	}

	/** A display is needed; without one the test is skipped. */
	public static void assumeDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	}

	/** The desktop around a server that is already signed in (the server is closed with it). */
	public static MessagingScreens start(TestServer server) throws Exception {
		assumeDisplay();
		return new MessagingScreens(server);
	}

	/** Opens a function as the menu does and waits until the screen's opening work is done. */
	public <T extends JInternalFrame> T open(Class<T> module) throws Exception {
		return open(module, null, null);
	}

	/**
	 * The launch is queued with invokeLater rather than onEdt, so a modal dialog opened while
	 * launching cannot block this thread. The wait takes the first visible frame of the class, so
	 * an instance left open earlier would be returned instead. idle then needs that frame to have
	 * a field named worker or wireWorker.
	 */
	public <T extends JInternalFrame> T open(Class<T> module, String method, String parm) throws Exception {
		SwingUtilities.invokeLater(() -> Workbench.launchFunction(module.getName(), method, parm));
		AtomicReference<T> opened = new AtomicReference<T>();
		waitFor(() -> {
			for (JInternalFrame f : Workbench.workArea.getAllFrames()) {
				if (module.isInstance(f) && f.isVisible()) {
					opened.set(module.cast(f));
					return true;
				}
			}
			return false;
		});
		idle(opened.get());
		return opened.get();
	}

	@Override
	public void close() throws Exception {
		// Internal frames go first, then any other displayable window whose class is in the
		// workbench packages, and the test's own frame last. The finally closes the server even
		// when the event-thread part throws.
		try {
			onEdt(() -> {
				for (JInternalFrame frame : Workbench.workArea.getAllFrames()) {
					frame.dispose();
				}
				for (Window w : Window.getWindows()) {
					if (w != window && w.isDisplayable() && w.getClass().getName().startsWith("com.jalratro.workbench")) {
						w.dispose();
					}
				}
				window.dispose();
				Workbench.workArea = previousWorkArea;
				Thread.setDefaultUncaughtExceptionHandler(previousHandler);
				return null;
			});
		} finally {
			server.close();
		}
	}

	// ------------------------------------------------------------------ reading the screens

	/** The button of the screen whose tool tip (or text) starts with this text. */
	public static AbstractButton button(Container owner, String tipOrText) throws Exception {
		// Only showing buttons match, so a button on a hidden tab is skipped. The first match in
		// depth-first order wins, so when two buttons share a prefix the earlier one is taken.
		AbstractButton found = onEdt(() -> find(owner, AbstractButton.class, b -> b.isShowing()
				&& (startsWith(b.getToolTipText(), tipOrText) || startsWith(b.getText(), tipOrText))));
		assertTrue(found != null, "no button " + tipOrText);
		return found;
	}

	/** The grid of the screen with this component name. */
	public static JTable table(Container owner, String name) throws Exception {
		JTable found = onEdt(() -> find(owner, JTable.class, t -> name.equals(t.getName())));
		assertTrue(found != null, "no table " + name);
		return found;
	}

	/** The cell text of a grid row by column name. */
	public static Object cell(JTable table, int row, String column) throws Exception {
		// The column is looked up by identifier in the column model, which throws
		// IllegalArgumentException for an unknown name. The row is a view index, as
		// JTable.getValueAt takes it.
		return onEdt(() -> table.getValueAt(row, table.getColumnModel().getColumnIndex(column)));
	}

	public static int rows(JTable table) throws Exception {
		return onEdt(table::getRowCount);
	}

	// ------------------------------------------------------------------ acting on them

	public static <T> T onEdt(Callable<T> call) throws Exception {
		// On the event thread the call runs directly, because invokeAndWait would throw there.
		// Otherwise any Exception from the call, checked or not, is caught there and rethrown here
		// unchanged. An Error such as a failed assertion instead leaves invokeAndWait wrapped in
		// InvocationTargetException.
		if (SwingUtilities.isEventDispatchThread()) {
			return call.call();
		}
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/** Presses a button later on the event thread (a modal dialog may open). */
	public static void press(AbstractButton button) throws Exception {
		// The enabled check comes first because a click on a disabled button has no effect and the
		// test would go on as if it had pressed. The click is queued, so a modal box it opens does
		// not block the test thread, which then reads the box through answer.
		assertTrue(onEdt(button::isEnabled), "disabled: " + button.getToolTipText());
		SwingUtilities.invokeLater(button::doClick);
		settle();
	}

	public static void press(Container owner, String tipOrText) throws Exception {
		press(button(owner, tipOrText));
	}

	/** Types into a field as the user does: the text field takes it on Enter, others on focus loss. */
	public static void type(JTextComponent component, String text) throws Exception {
		// Sets the text, then fires the action listeners as Enter would (text fields only). It
		// then calls every focus listener's focusLost directly without moving real focus, so
		// checks bound to either event run. All of it is queued so a refusal can open a modal box.
		SwingUtilities.invokeLater(() -> {
			component.setText(text);
			if (component instanceof JTextField) {
				((JTextField) component).postActionEvent();
			}
			for (FocusListener l : component.getFocusListeners()) {
				l.focusLost(new FocusEvent(component, FocusEvent.FOCUS_LOST, false));
			}
		});
		settle();
	}

	/**
	 * Types into a grid cell (or picks the item of a list cell) through the cell editor and ends
	 * the edit, as the user does; a refused value leaves a message box open.
	 */
	public static void edit(JTable table, int row, String column, String text) throws Exception {
		SwingUtilities.invokeLater(() -> {
			int col = table.getColumnModel().getColumnIndex(column);
			// After a refused value the cell editor is open again on the cell: the user types anew.
			if (table.isEditing()) {
				table.getCellEditor().cancelCellEditing();
			}
			// An assertion failing inside this queued block is thrown on the event thread, so it
			// reaches the default uncaught handler installed by the constructor, not the test
			// method.
			table.changeSelection(row, col, false, false);
			assertTrue(table.editCellAt(row, col), column + " is not editable");
			Component editor = table.getEditorComponent();
			// The editor is either a text component itself or a container whose first text
			// component, found depth-first, receives the text.
			JTextComponent textEditor = editor instanceof JTextComponent ? (JTextComponent) editor
					: editor instanceof Container ? find((Container) editor, JTextComponent.class, t -> true) : null;
			// No break follows a match, so the last item whose string form equals the text is
			// selected. With no match the selection stays as it was.
			if (editor instanceof JComboBox) {
				JComboBox<?> box = (JComboBox<?>) editor;
				for (int i = 0; i < box.getItemCount(); i++) {
					if (String.valueOf(box.getItemAt(i)).equals(text)) {
						box.setSelectedIndex(i);
					}
				}
			} else if (textEditor != null) {
				textEditor.setText(text);
			}
			// Stopping the edit commits the value to the model, which is where the screens check
			// it. The null check covers an edit that has already ended.
			if (table.getCellEditor() != null) {
				table.getCellEditor().stopCellEditing();
			}
		});
		settle();
	}

	/** Waits until the screen's wire worker ("worker" or "wireWorker") is idle again. */
	public static void idle(Object owner) throws Exception {
		// The names are tried in order, and an IllegalArgumentException from the lookup moves on
		// to the next name. When neither field exists, worker stays null and getClass throws
		// NullPointerException.
		Object worker = null;
		for (String name : new String[] { "worker", "wireWorker" }) {
			try {
				worker = field(owner, name);
				break;
			} catch (IllegalArgumentException e) {
				// the other name
			}
		}
		Method isIdle = worker.getClass().getMethod("isIdle");
		Object w = worker;
		settle();
		// The wait also ends when a message box shows, so a step that fails with a box returns to
		// the test, which then answers it. Settling before the wait lets queued events start the
		// work, and settling after lets its result be applied.
		waitFor(() -> (Boolean) isIdle.invoke(w) || message() != null);
		settle();
	}

	/**
	 * Waits for a message box of the program, closes it with the option (JOptionPane.OK_OPTION,
	 * YES_OPTION, NO_OPTION, CANCEL_OPTION) and returns its text.
	 */
	public static String answer(int option) throws Exception {
		waitFor(() -> message() != null);
		// The first box shown anywhere is taken, not necessarily one opened by the last step.
		String text = close(option);
		settle();
		// Every desktop frame made in this JVM (by other tests) registers an exception adapter of its
		// own, and each shows the same refusal: identical boxes at once count as one.
		while (message() != null) {
			String next = close(option);
			if (!next.equals(text)) {
				return text + " | " + next;
			}
			settle();
		}
		return text;
	}

	/**
	 * The option is stored as the pane's value before the dialog is disposed. A JOptionPane
	 * confirm or option call that is blocked on this box then returns that option once the dialog
	 * closes.
	 */
	private static String close(int option) throws Exception {
		return onEdt(() -> {
			JDialog dialog = message();
			JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
			StringBuilder text = new StringBuilder();
			MasterScreens.collectText(pane, text);
			pane.setValue(Integer.valueOf(option));
			dialog.dispose();
			return text.toString().trim();
		});
	}

	public static String answer() throws Exception {
		return answer(JOptionPane.OK_OPTION);
	}

	/** The shown message box, if any. */
	public static JDialog message() {
		// Every window is scanned, not only the focused one. Only a showing JDialog that holds a
		// JOptionPane counts, so a screen's other dialogs are not taken for message boxes.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null) {
				return (JDialog) w;
			}
		}
		return null;
	}

	/** The shown window of this class, waiting for it. */
	public static <W extends Window> W window(Class<W> type) throws Exception {
		// Polls until a window of the type shows and returns the first one in Window.getWindows
		// order.
		AtomicReference<W> found = new AtomicReference<W>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** The texts of the labels and text components of a window or panel. */
	public static String text(Container root) throws Exception {
		return onEdt(() -> {
			StringBuilder text = new StringBuilder();
			MasterScreens.collectText(root, text);
			return text.toString();
		});
	}

	private static void settle() throws Exception {
		// Lets the events queued by a press (and the timers they start) run.
		Thread.sleep(150);
		// The empty call returns only after everything queued before it on the event thread has
		// run.
		onEdt(() -> null);
	}

	private static boolean startsWith(String text, String prefix) {
		return text != null && text.startsWith(prefix);
	}

	/**
	 * The search is depth-first in component order, and each component is tested before its
	 * children. It returns null when nothing matches, which button and table turn into assertion
	 * failures.
	 */
	private static <T> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ the database

	/** The first column of the first row of a query, as a string (null when there is no row). */
	public String value(String sql, Object... values) throws Exception {
		return server.queryString(sql, values);
	}

	public int count(String sql, Object... values) throws Exception {
		// The query must return a row, because a null value from an empty result makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(value(sql, values));
	}
}
