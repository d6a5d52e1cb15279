/*
 * Exercises two small dialogs against a signed-in test server that both tests share: the network
 * tester's timed echo round trips and the about box. BeforeAll starts the server and shows an
 * owner frame; AfterAll closes both. Each test opens its dialog with later, finds it with window,
 * drives it by button captions and waits until it has closed.
 */
package com.jalratro.workbench.desktop;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network tester's round trips through the server's Console.echo, and the
 * about box with the version the sign-in answered.
 */
class NetworkTesterAndAboutTest {

	private static TestServer wb;
	private static JFrame owner;

	@BeforeAll
	static void start() throws Exception {
		assumeDisplay();
		// wb stays null when assumeDisplay skips the class, which stop checks before closing it.
		wb = new TestServer("network").signIn();
		owner = onEdt(() -> {
			JFrame f = new JFrame("desktop");
			f.setVisible(true);
			return f;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		close(owner);
		if (wb != null) {
			wb.close();
		}
	}

	@Test
	void echoRoundTripsAreTimed() throws Exception {
		later(() -> new NetworkTesterDialog(owner).setVisible(true));
		NetworkTesterDialog dialog = window(NetworkTesterDialog.class);
		List<JSpinner> spinners = find(dialog, JSpinner.class);
		onEdt(() -> {
			// The spinners are picked by their order in the dialog's component tree; 5000 and 20
			// are the values the run uses.
			spinners.get(0).setValue(5000);
			spinners.get(1).setValue(20);
			return null;
		});

		press(button(dialog, "Start"));
		JProgressBar progress = find(dialog, JProgressBar.class).get(0);
		// The run counts as finished when the bar reaches 100 and Start is enabled again.
		waitFor("the round trips", () -> progress.getValue() == 100 && button(dialog, "Start").isEnabled());

		String elapsed = onEdt(() -> {
			for (JTextField field : find(dialog, JTextField.class)) {
				// The exact class check skips subclasses such as the formatted editors inside the
				// spinners, leaving the plain field that shows the elapsed value.
				if (field.getClass() == JTextField.class) {
					return field.getText();
				}
			}
			return null;
		});
		// The elapsed value must consist only of digits.
		assertTrue(elapsed.matches("\\d+"), elapsed);
		press(button(dialog, "Close"));
		waitFor("the tester to close", () -> !dialog.isShowing());
	}

	@Test
	void aboutShowsTheVersionOfTheSignIn() throws Exception {
		later(() -> new AboutDialog(owner).setVisible(true));
		AboutDialog dialog = window(AboutDialog.class);
		// Read on the test thread from the session that signed in; the loop then looks for a label
		// with exactly this text.
		String version = (String) Consumer.getDefaultConsumer().getEnv("PRODUCT_VERSION");

		assertTrue(onEdt(() -> {
			for (JLabel label : find(dialog, JLabel.class)) {
				if (version.equals(label.getText())) {
					return true;
				}
			}
			return false;
		}), "no label shows " + version);
		press(button(dialog, "Confirm"));
		waitFor("the about box to close", () -> !dialog.isShowing());
	}
}
