/*
 * Gives the analysis screen tests a desktop pane inside a 1200 by 800 test window, disposes that
 * window again on the EDT, and answers whichever option pane the screen under test raises. answer
 * polls through waitFor until a showing JDialog contains a JOptionPane, so it is called after
 * starting the action that raises the dialog. It reads the pane's message before setting the
 * answer and disposing the dialog.
 */
package com.jalratro.workbench.analysis.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.desktopWindow;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support (not a test) for the analysis screens: a desktop window to open them in, and
 * answering the option panes they show (EDT calls, fields and waiting: ServiceScreens).
 */
final class Screens {

	private Screens() {
	}

	/**
	 * Skips the test through assumeDisplay when there is no display. The cast expects
	 * desktopWindow's content pane to be a JDesktopPane.
	 */
	static JDesktopPane desktop() throws Exception {
		assumeDisplay();
		return (JDesktopPane) desktopWindow("analysis test", 1200, 800).getContentPane();
	}

	static void close(JDesktopPane desktop) throws Exception {
		// Null is accepted so a teardown can call this even when desktop() was never reached.
		// Disposing the window ancestor releases the whole test window, not only the pane.
		if (desktop != null) {
			onEdt(() -> {
				SwingUtilities.getWindowAncestor(desktop).dispose();
				return null;
			});
		}
	}

	/** Waits for an option pane, answers it with {@code value} and gives back its message. */
	static String answer(Object value) throws Exception {
		// The lambda cannot assign a local variable, so an AtomicReference carries the message out
		// of it.
		AtomicReference<String> message = new AtomicReference<String>();
		waitFor("a message", () -> {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs are searched, so a dialog disposed by an earlier answer is
				// passed over.
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find(w);
					if (pane != null) {
						Object m = pane.getMessage();
						// A message given as a component is read through text(). Any other
						// message, null included, goes through String.valueOf, so a null message
						// gives the text "null".
						message.set(m instanceof Component ? text((Component) m) : String.valueOf(m));
						// The code that opened a JOptionPane reads the chosen value back from the
						// pane once its dialog closes, so the value is set before dispose.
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

	/**
	 * Depth-first search in component order that descends into nested containers and returns the
	 * first JOptionPane found, or null when there is none.
	 */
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
		// Only a JLabel yields its text; any other component falls back to toString.
		return c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : c.toString();
	}
}
