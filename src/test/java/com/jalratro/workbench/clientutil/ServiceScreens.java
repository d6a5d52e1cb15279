/*
 * Drives Swing screens from a JUnit thread. onEdt runs a call on the event thread and rethrows its
 * failure. later and press queue actions so that a modal dialog they open does not block the
 * caller. The waitFor variants poll a condition on the event thread every 50 ms for up to WAIT
 * milliseconds. Lookups walk the component tree depth first, and button, window and answer build
 * on find and waitFor. workArea and close share the static Workbench.workArea.
 */
package com.jalratro.workbench.clientutil;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.jalratro.workbench.desktop.Workbench;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support (not a test) for the screens' tests (the services the screens embed,
 * the frame bases, the tools): the windows and dialogs the program opens are found on screen,
 * their buttons pressed as a user would press them (modal dialogs are answered from the test
 * thread), and a desktop work area stands in for the desktop frame. Needs a display (CI runs under
 * xvfb-run).
 */
public final class ServiceScreens {

	/**
	 * Limit in milliseconds for every wait helper here.
	 */
	public static final long WAIT = 30000;

	private ServiceScreens() {
	}

	public static void assumeDisplay() {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
	}

	/** Runs the call on the event thread; what it throws is thrown here as it is (a failed assertion too). */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		// invokeAndWait throws an Error when called on the event thread itself, so onEdt must be
		// called from a test thread; the call's own failure is kept and rethrown below as the
		// original object.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		if (failure.get() instanceof Error) {
			throw (Error) failure.get();
		}
		if (failure.get() != null) {
			throw (Exception) failure.get();
		}
		return result.get();
	}

	/** Runs the action later on the event thread, so a modal dialog it opens does not block the test. */
	public static void later(Runnable action) {
		SwingUtilities.invokeLater(action);
	}

	public static void press(AbstractButton button) {
		later(button::doClick);
	}

	/**
	 * The condition is tried once more after the deadline has passed before the AssertionError
	 * naming what is thrown.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Waits until the condition holds; a message box the program shows meanwhile is closed and fails
	 * the test with its text.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			if (onEdt(condition)) {
				return;
			}
			// Checked only after the condition fails, so a message box that shows while the
			// condition already holds is left open.
			String message = onEdt(() -> {
				JOptionPane pane = showingOptionPane();
				if (pane != null) {
					SwingUtilities.getWindowAncestor(pane).dispose();
					return String.valueOf(pane.getMessage());
				}
				return null;
			});
			if (message != null) {
				throw new AssertionError("The program showed: " + message);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Timed out");
	}

	/** Waits for a message box (JOptionPane dialog) and answers it with the option, e.g. JOptionPane.YES_OPTION. */
	public static void answer(int option) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			boolean answered = onEdt(() -> {
				JOptionPane pane = showingOptionPane();
				if (pane == null) {
					return false;
				}
				// Setting the value is what pressing one of the pane's buttons does; a dialog
				// built by JOptionPane closes on that change, and its show call returns the
				// option.
				pane.setValue(Integer.valueOf(option));
				return true;
			});
			if (answered) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No message box");
	}

	/**
	 * The first JOptionPane inside the first showing JDialog, in Window.getWindows order, or null.
	 */
	private static JOptionPane showingOptionPane() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				List<JOptionPane> panes = find(w, JOptionPane.class);
				if (!panes.isEmpty()) {
					return panes.get(0);
				}
			}
		}
		return null;
	}

	public static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	/**
	 * Tests the component itself before its children, so root is included when it matches and
	 * results come out in depth-first order.
	 */
	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	/** The button whose text, or tool tip, starts with the given text. */
	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			// && binds tighter than ||, so the tool tip is consulted only for buttons with no
			// text: an icon button with tool tip "Select rows" matches "Select", but a button
			// labelled "Cancel" never matches through its tool tip.
			if ((b.getText() != null && b.getText().startsWith(text))
					|| (b.getText() == null || b.getText().length() == 0) && b.getToolTipText() != null
							&& b.getToolTipText().startsWith(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The button whose text is the given text, or null. */
	public static AbstractButton findButton(Container root, String text) {
		for (AbstractButton b : find(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/** Waits for a showing window of the type and returns it. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		// The last showing match in Window.getWindows order wins, and once set the reference is
		// kept, so the wait ends on the first check that sees one.
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && type.isInstance(w)) {
					found.set(type.cast(w));
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	/** Waits for a message (JOptionPane) window, presses the button and gives the message's text. */
	public static String answer(String buttonText) throws Exception {
		AtomicReference<Window> found = new AtomicReference<Window>();
		waitFor("a message", () -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && !find(w, JOptionPane.class).isEmpty()) {
					found.set(w);
				}
			}
			return found.get() != null;
		});
		String text = onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			// Label texts are joined with nothing between them, so a message split over several
			// labels comes back as one string.
			for (JLabel l : find(found.get(), JLabel.class)) {
				if (l.getText() != null) {
					sb.append(l.getText());
				}
			}
			return sb.toString();
		});
		press(button(found.get(), buttonText));
		// Waiting for the window to hide makes sure the click, which press only queues, has taken
		// effect before the caller goes on.
		waitFor("the message to close", () -> !found.get().isShowing());
		return text;
	}

	/** A (private) field the program's own code declares; a static one when the owner is a Class. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		boolean ofClass = owner instanceof Class;
		// Walks from the owner's class, or the given Class itself, up through its superclasses, so
		// an inherited private field is found; the nearest declaring class wins when names repeat.
		for (Class<?> c = ofClass ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked, so a type mismatch shows up as a ClassCastException where
				// the caller uses the result.
				return (T) f.get(ofClass ? null : owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A shown window whose content pane is a desktop pane, for internal frames. */
	public static JFrame desktopWindow(String title, int width, int height) throws Exception {
		return onEdt(() -> {
			JFrame frame = new JFrame(title);
			frame.setContentPane(new JDesktopPane());
			frame.setSize(width, height);
			frame.setVisible(true);
			return frame;
		});
	}

	/** A window with a desktop pane that the program uses as its work area (Workbench.workArea). */
	public static JFrame workArea() throws Exception {
		JFrame frame = desktopWindow("work area", 1000, 700);
		// Sets the program's static work area, which every later caller sees until close clears
		// it.
		Workbench.workArea = (JDesktopPane) frame.getContentPane();
		return frame;
	}

	/** Disposes the window and every frame of its work area. */
	public static void close(Window window) throws Exception {
		// A null window is ignored so finally blocks can pass a window that was never created.
		if (window == null) {
			return;
		}
		onEdt(() -> {
			if (window instanceof JFrame && ((JFrame) window).getContentPane() instanceof JDesktopPane) {
				for (javax.swing.JInternalFrame f : ((JDesktopPane) ((JFrame) window).getContentPane()).getAllFrames()) {
					f.dispose();
				}
				// Cleared only while it still is this frame's pane, so a work area set up later is
				// left alone.
				if (Workbench.workArea == ((JFrame) window).getContentPane()) {
					Workbench.workArea = null;
				}
			}
			window.dispose();
			return null;
		});
	}
}
