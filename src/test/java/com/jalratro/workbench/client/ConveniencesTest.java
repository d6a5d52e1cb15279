/*
 * Drives four client helpers through real Swing windows, sharing one signed-in test server and one
 * owner frame that are set up once before all tests: a hint parser's output, the address editor's
 * section dialog, the lunar date dialog and the floating keypad. Each dialog test starts its
 * dialog call through later and locates the window and its components. It edits them on the event
 * thread with onEdt, presses a button, and then waits until the call's result shows up in an
 * AtomicReference. Tests that change static state put it back in finally blocks.
 */
package com.jalratro.workbench.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.field;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.AddressEditor;

import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client conveniences - a hot hint's content, the address editor with the
 * ADDRESS_EDITOR_FORMULA sections, the lunar date picker and the floating keypad.
 */
class ConveniencesTest {

	/**
	 * Parent window for the dialogs, shared by every test and closed in stop.
	 */
	private static JFrame owner;
	/**
	 * Signed-in server kept for all tests; stop closes it only if start got as far as creating it.
	 */
	private static TestServer wb;

	@BeforeAll
	static void start() throws Exception {
		// Checked first, so no server or frame is created when the display check fails.
		assumeDisplay();
		// The dialogs read their hot keys from the system parameters.
		wb = new TestServer("conveniences").signIn();
		// The frame is built and shown on the event thread, and onEdt hands it back to this
		// thread.
		owner = onEdt(() -> {
			JFrame f = new JFrame("conveniences");
			f.setSize(400, 300);
			f.setVisible(true);
			return f;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		close(owner);
		// Null when start ended before the server was made, for example after the display check.
		if (wb != null) {
			wb.close();
		}
	}

	@Test
	void aHotHintShowsTheValueUnderThePointer() throws Exception {
		// The expected content is the key name wrapped in a fixed html text, so any change to that
		// wrapper text breaks the assertion.
		HotHintData hint = new HotHintBasicParser().parse("GRID_EXPORT_DEFAULT_SUFFIX");

		assertEquals("<html>Content of [GRID_EXPORT_DEFAULT_SUFFIX]</html>", hint.content);
	}

	@Test
	void theAddressEditorFillsTheSections() throws Exception {
		// The formula is a static field read by the editor, so it is saved here and put back in
		// finally whatever the outcome.
		String oldFormula = AddressEditor.formula;
		// Two sections, CITY captioned City and ADDRESS captioned Street, joined by a space; the
		// dialog shows one text field per section plus a third holding the joined text.
		AddressEditor.formula = "FIELDS=CITY+ADDRESS;CAPTIONS=City+Street;SEPARATOR=SPACE";
		try {
			HashMap<String, String> address = new HashMap<String, String>();
			address.put("CITY", "Hangzhou");
			AtomicReference<HashMap<String, String>> edited = new AtomicReference<HashMap<String, String>>();
			// The map returned by edit is stored in edited only when edit returns, which the test
			// waits for after pressing Confirm.
			later(() -> edited.set(AddressEditor.defaultEditor.edit(owner, "SYS_UNIT.ADDRESS", address)));
			SectionsEditDialog dialog = window(SectionsEditDialog.class);
			List<JTextField> fields = find(dialog, JTextField.class);
			// The city passed in the map is preloaded into the first field.
			assertEquals("Hangzhou", onEdt(() -> fields.get(0).getText()));
			onEdt(() -> {
				fields.get(1).setText("1 Lake Road");
				return null;
			});
			// Worked example: Hangzhou plus 1 Lake Road with SEPARATOR=SPACE gives the combined
			// field text.
			assertEquals("Hangzhou 1 Lake Road", onEdt(() -> fields.get(2).getText()));
			press(button(dialog, "Confirm"));
			waitFor("the address", () -> edited.get() != null);

			// The returned map keeps each section under its FIELDS key, not under its caption.
			assertEquals("Hangzhou", edited.get().get("CITY"));
			assertEquals("1 Lake Road", edited.get().get("ADDRESS"));
		} finally {
			AddressEditor.formula = oldFormula;
		}
	}

	@Test
	void theLunarPickerGivesTheSolarDateBack() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Before the lunar new year (2024-02-10) the lunar year is still 2023.
		Date before = day.parse("2024-01-20");
		// Holds the solar date that select returns; stays null until Select is pressed.
		AtomicReference<Date> picked = new AtomicReference<Date>();
		later(() -> picked.set(LunarDateSelectDialog.select(owner, before)));
		LunarDateSelectDialog dialog = window(LunarDateSelectDialog.class);
		List<JSpinner> spinners = find(dialog, JSpinner.class);
		// Spinners 0, 1 and 2 are read as lunar year, month and day, joined with dashes.
		assertEquals("2023-12-10", onEdt(() -> spinners.get(0).getValue() + "-" + spinners.get(1).getValue() + "-"
				+ spinners.get(2).getValue()));

		// One lunar day on.
		onEdt(() -> {
			// Raising the lunar day from 10 to 11 must move the solar result by exactly one day.
			spinners.get(2).setValue(11);
			return null;
		});
		press(button(dialog, "Select"));
		waitFor("the date", () -> picked.get() != null);
		// The picked Date is formatted with the same yyyy-MM-dd pattern that parsed the input.
		assertEquals("2024-01-21", day.format(picked.get()));
	}

	@Test
	void theFloatingKeypadTypesIntoTheFocusedField() throws Exception {
		// A separate small frame at a fixed screen position gives the keypad a text field to
		// attach to, apart from the owner frame.
		JFrame form = onEdt(() -> {
			JFrame f = new JFrame("amount");
			f.getContentPane().add(new JTextField(10));
			f.pack();
			f.setLocation(100, 100);
			f.setVisible(true);
			return f;
		});
		JTextField amount = find(form, JTextField.class).get(0);
		// Layout spec of four columns in one row holding the keys 7, 8, 9 and BACK; uninstall in
		// finally undoes it even when an assertion fails.
		FloatingKeypad.install("columns=4;rows=1;7;8;9;BACK");
		try {
			// The user clicks into the field, again while it has no focus: a click made before the new
			// window is on the screen lands on the window below.
			Point at = onEdt(() -> amount.getLocationOnScreen());
			Robot robot = new Robot();
			// The keypad's popup is read through field; it is what must become visible once the
			// field has focus.
			JPopupMenu popup = field(FloatingKeypad.class, "popup");
			// Each poll clicks again only while the field lacks focus, so a click that was lost is
			// retried until the popup shows.
			waitFor("the keypad next to the field", () -> {
				if (!amount.isFocusOwner()) {
					robot.mouseMove(at.x + 5, at.y + 5);
					robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
				}
				return popup.isVisible();
			});
			// Each key press is awaited before the next, so 7 and then 8 must give 78.
			press((JButton) button(popup, "7"));
			waitFor("the first key", () -> amount.getText().equals("7"));
			press((JButton) button(popup, "8"));
			waitFor("the keys typed", () -> amount.getText().equals("78"));
		} finally {
			FloatingKeypad.uninstall();
			close(form);
		}
	}
}
