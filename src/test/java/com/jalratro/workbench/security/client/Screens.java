/*
 * Drives the security screens from a test thread. start skips the test when there is no display,
 * signs a TestServer in and builds a visible frame whose JDesktopPane becomes Workbench.workArea,
 * with every uncaught error sent to an ExceptionHandler. close puts both of those process-wide
 * values back and then closes the server, so only one instance should be open at a time. press and
 * perform queue their click or action for later and then settle, so a modal box they open does not
 * hold the test thread, which reads and closes it through message and answer. The reading helpers
 * reach private fields and methods by reflection up the class chain.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.desktop.ExceptionHandler;
import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test support (not a test) for the security screens: the program's server on the shared
 * {@link TestServer}, signed in as the administrator, and a desktop window whose work area is
 * Workbench.workArea, where the screens open as the desktop opens them, and the desktop's
 * ExceptionHandler for what a screen lets out. Reads the screens' own
 * fields, presses their buttons and actions later on the event thread (modal dialogs may open),
 * answers the message boxes they show and waits for their workers. Needs a display (xvfb-run).
 */
final class Screens implements AutoCloseable {

	private static final long TIMEOUT = 30000;

	/**
	 * Package-visible so tests can run SQL through it and seed rows before a screen opens.
	 */
	final TestServer server;
	private final JFrame window;
	/**
	 * Saved so close can put the work area back.
	 */
	private final JDesktopPane previousWorkArea;
	private final Thread.UncaughtExceptionHandler previousHandler;

	private Screens(TestServer server) throws Exception {
		this.server = server;
		// Both previous values are captured before the event-thread task replaces them; read
		// afterwards, close would restore this instance's own pane and handler.
		previousWorkArea = Workbench.workArea;
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		window = onEdt(() -> {
			JFrame frame = new JFrame("security screens");
			JDesktopPane desktop = new JDesktopPane();
			frame.setContentPane(desktop);
			frame.setSize(1200, 800);
			frame.setVisible(true);
			Workbench.workArea = desktop;
			// As the desktop does: an error a screen lets out is shown in a message box.
			ExceptionHandler.desktopFrame = frame;
			ExceptionHandler handler = new ExceptionHandler();
			// Every uncaught error on any thread goes to the handler. Per the comment above, that
			// shows a message box, and message() sees it, so idle stops waiting and the test can
			// read the error with answer.
			Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handler.handle(error));
			return frame;
		});
	}

	static Screens start(String name) throws Exception {
		// assumeFalse aborts the test as skipped rather than failed when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		return new Screens(new TestServer(name).signIn());
	}

	/** Opens a screen in the work area and waits until its opening work is done. */
	<T extends JInternalFrame> T open(Callable<T> create) throws Exception {
		// The screen is created, added and shown in one event-thread task, so its constructor
		// builds its components there. The following idle call needs the screen to hold a "worker"
		// or "wireWorker" field.
		T frame = onEdt(() -> {
			T f = create.call();
			Workbench.workArea.add(f);
			f.setVisible(true);
			return f;
		});
		idle(frame);
		return frame;
	}

	@Override
	public void close() throws Exception {
		// Frames are disposed before the window. Then the globals are restored, and the server is
		// closed only after the event-thread work returns.
		onEdt(() -> {
			// The screens' dialogs and message boxes are owned by this window and go with it.
			for (JInternalFrame frame : Workbench.workArea.getAllFrames()) {
				frame.dispose();
			}
			window.dispose();
			Workbench.workArea = previousWorkArea;
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
			return null;
		});
		server.close();
	}

	// ------------------------------------------------------------------ reading the screens

	/** Calls a method the screen (or a base class) declares, on the event thread. */
	static Object call(Object owner, String name) throws Exception {
		return onEdt(() -> {
			// Walks from the runtime class up to Object, so a subclass's method is found before
			// one it overrides. Only methods with no parameters match, and setAccessible lets
			// private ones be called.
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == 0) {
						m.setAccessible(true);
						return m.invoke(owner);
					}
				}
			}
			throw new IllegalArgumentException(name);
		});
	}

	/** The action of the screen in the field of this name, or whose class has this simple name. */
	static Action action(Object owner, String actionClass) throws Exception {
		// Unlike call, this runs on the caller's thread. A field matches by its own name
		// (perform(frame, "refreshAction")) or by the simple class name of its value
		// (perform(frame, "PrivilegeAction")). Fields holding null never match, because instanceof
		// is false for null.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				Object v = f.get(owner);
				if (v instanceof Action && (f.getName().equals(actionClass) || v.getClass().getSimpleName().equals(actionClass))) {
					return (Action) v;
				}
			}
		}
		throw new IllegalArgumentException(actionClass);
	}

	// ------------------------------------------------------------------ acting on them

	static void run(Runnable edit) throws Exception {
		// invokeAndWait blocks until edit returns, so edit must not open a modal dialog: the test
		// thread could not answer it while it waits.
		SwingUtilities.invokeAndWait(edit);
	}

	/** Presses the button in the screen's field later on the event thread. */
	static void press(Object owner, String buttonField) throws Exception {
		AbstractButton button = field(owner, buttonField);
		// Checking enabled up front turns a disabled button into a failed assertion instead of a
		// click that does nothing.
		assertTrue(onEdt(button::isEnabled), buttonField + " is disabled");
		// invokeLater returns at once, so a modal dialog the click opens does not block this
		// thread. settle then lets the click run.
		SwingUtilities.invokeLater(button::doClick);
		settle();
	}

	/** Performs the screen's action (by field or class name) later on the event thread. */
	static void perform(Object owner, String actionClass) throws Exception {
		Action action = action(owner, actionClass);
		assertTrue(onEdt(action::isEnabled), actionClass + " is disabled");
		// The event's source is the screen object itself and its command is empty.
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, "")));
		settle();
	}

	/** Types into a text field of the screen as the user does (the bound column takes it on Enter). */
	static void type(Object owner, String textField, String text) throws Exception {
		JTextComponent component = field(owner, textField);
		// setText and then postActionEvent fire the field's action listeners as Enter would. A
		// text component that is not a JTextField only gets the text.
		run(() -> {
			component.setText(text);
			if (component instanceof javax.swing.JTextField) {
				((javax.swing.JTextField) component).postActionEvent();
			}
		});
	}

	/** Makes the row whose column holds the value the current row. */
	static boolean locate(DataSet dataSet, String column, String value) throws Exception {
		// The DataRow holds just the one column. Its value is what dataSet.locate searches for,
		// and the boolean it returns is passed back for the tests to assert.
		return onEdt(() -> {
			DataRow row = new DataRow(dataSet, column);
			row.setString(column, value);
			return dataSet.locate(row, 32);
		});
	}

	/** Selects the table row (of the screen's table field) whose column holds the value. */
	static void select(Object owner, String tableField, String column, String value) throws Exception {
		javax.swing.JTable table = field(owner, tableField);
		// tableField must hold a dbswing JdbTable, or the cast fails.
		DataSet dataSet = ((com.borland.dbswing.JdbTable) table).getDataSet();
		// locate moves the data set's current row first. The table selection is then set to that
		// same row index, so the selection and the current row agree.
		assertTrue(locate(dataSet, column, value), value);
		run(() -> table.setRowSelectionInterval(dataSet.getRow(), dataSet.getRow()));
	}

	/** Waits until the screen's wire worker ("worker" or "wireWorker") is idle again. */
	static void idle(Object owner) throws Exception {
		Object worker = null;
		Method isIdle = null;
		// Tries "worker" first, then "wireWorker". getMethod finds only a public isIdle.
		for (String name : new String[] { "worker", "wireWorker" }) {
			try {
				worker = field(owner, name);
				isIdle = worker.getClass().getMethod("isIdle");
				break;
			} catch (IllegalArgumentException | NoSuchMethodException e) {
				// another name, or a worker body rather than the wire worker
			}
		}
		// Effectively final copies for the lambda below.
		Method idleCheck = isIdle;
		Object w = worker;
		// Settling first lets a just-queued press start its work before the first isIdle check.
		// Otherwise that check could see the worker idle before the work begins.
		settle();
		// A showing message box also ends the wait, because a worker waiting on an answer may
		// never go idle; the caller then answers it.
		waitFor(() -> (Boolean) idleCheck.invoke(w) || message() != null);
		// A second settle lets the events queued as the worker finished run before the test reads
		// results.
		settle();
	}

	/** The shown window of this class, waiting for it. */
	static <W extends Window> W window(Class<W> type) throws Exception {
		// The AtomicReference carries the match out of the lambda. Window.getWindows also returns
		// hidden and disposed windows, which the isShowing check filters out.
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

	/**
	 * Waits for a message box of the program, closes it with the option (JOptionPane.OK_OPTION,
	 * YES_OPTION, NO_OPTION, CANCEL_OPTION) and returns its text.
	 */
	static String answer(int option) throws Exception {
		// The wait runs on the test thread, while reading and closing the box happen together on
		// the event thread.
		waitFor(() -> message() != null);
		return onEdt(() -> {
			JDialog dialog = message();
			JOptionPane pane = find(dialog, JOptionPane.class);
			StringBuilder text = new StringBuilder();
			MasterScreens.collectText(pane, text);
			// The option becomes the pane's value, which a JOptionPane show method returns once
			// the dialog goes. For example, NO_OPTION is stored as Integer 1 and CLOSED_OPTION as
			// -1, the same value a close box gives.
			pane.setValue(Integer.valueOf(option));
			dialog.dispose();
			return text.toString().trim();
		});
	}

	/** The shown message box, if any. */
	static JDialog message() {
		// Runs on whatever thread calls it, both inside waitFor and inside answer's event-thread
		// task. A screen's own JDialog counts only if it contains a JOptionPane.
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null) {
				return (JDialog) w;
			}
		}
		return null;
	}

	private static void settle() throws Exception {
		// Lets the events queued by a press (and the timers they start) run.
		Thread.sleep(150);
		// An empty task queued on the event thread returns only after everything queued before it
		// has run. This still happens while a modal dialog is open, because the dialog keeps
		// dispatching events.
		onEdt(() -> null);
	}

	/**
	 * Depth-first search that tests each child before descending into it; the root itself is never
	 * tested. For a JDialog, the search goes through its root pane down to the JOptionPane.
	 */
	private static <T> T find(Container root, Class<T> type) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ the database

	/** The first column of the first row of a query, as a string (null when there is no row). */
	String value(String sql, Object... values) throws Exception {
		return server.queryString(sql, values);
	}

	int count(String sql, Object... values) throws Exception {
		// Meant for COUNT(*) queries, which always return a row. A query with no row would pass
		// null to parseInt, which then throws.
		return Integer.parseInt(value(sql, values));
	}
}
