package com.jalratro.workbench.analysis.client;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support (not a test) for the analysis screens: a desktop window to open them in, EDT
 * calls, private fields of a frame, waiting, and answering the option panes they show.
 */
final class Screens {

	private Screens() {
	}

	static JDesktopPane desktop() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		return onEdt(() -> {
			JFrame window = new JFrame("analysis test");
			JDesktopPane desktop = new JDesktopPane();
			window.setContentPane(desktop);
			window.setSize(1200, 800);
			window.setVisible(true);
			return desktop;
		});
	}

	static void close(JDesktopPane desktop) throws Exception {
		if (desktop != null) {
			onEdt(() -> {
				SwingUtilities.getWindowAncestor(desktop).dispose();
				return null;
			});
		}
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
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

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits for an option pane, answers it with {@code value} and gives back its message. */
	static String answer(Object value) throws Exception {
		AtomicReference<String> message = new AtomicReference<String>();
		waitFor("a message", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find(w);
					if (pane != null) {
						Object m = pane.getMessage();
						message.set(m instanceof Component ? text((Component) m) : String.valueOf(m));
						pane.setValue(value);
						w.dispose();
						return true;
					}
				}
			}
			return false;
		});
		return message.get();
	}

	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) {
				return (JOptionPane) child;
			}
			if (child instanceof Container) {
				JOptionPane p = find((Container) child);
				if (p != null) {
					return p;
				}
			}
		}
		return null;
	}

	private static String text(Component c) {
		return c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : c.toString();
	}
}
