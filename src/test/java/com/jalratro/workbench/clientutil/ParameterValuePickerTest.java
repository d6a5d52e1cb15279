/*
 * Checks ParameterValuePicker.defaultPicker by driving its modal select dialogs from the test
 * thread. A UNIT_CODE pick opens SysUnitSelectDialog, where choosing the single row and pressing
 * Select gives true with HQ. A PRSNL_CODE pick opens SysPersonnelSelectDialog, where Cancel gives
 * false with a null value, and an unknown type gives false. Each pick runs later on the event
 * thread and reports through an AtomicReference that the test polls until it is set.
 */
package com.jalratro.workbench.clientutil;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.button;
import static com.jalratro.workbench.clientutil.ServiceScreens.close;
import static com.jalratro.workbench.clientutil.ServiceScreens.find;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/**
 * The picker a parameter or filter value opens by its type (UNIT_CODE: the unit
 * select dialog, PRSNL_CODE: the personnel select dialog) gives the chosen code; a cancelled or
 * unknown pick gives nothing.
 */
class ParameterValuePickerTest {

	@Test
	void pickAUnitOrCancelAPerson() throws Exception {
		assumeDisplay();
		JFrame owner = null;
		try (TestServer wb = new TestServer("pickers").signIn()) {
			JFrame parent = onEdt(() -> {
				JFrame f = new JFrame("picker");
				f.setVisible(true);
				return f;
			});
			// parent stays effectively final for the lambdas, while owner, reassigned here,
			// carries the frame to finally.
			owner = parent;

			AtomicReference<String> unit = pick(parent, "UNIT_CODE");
			SysUnitSelectDialog units = window(SysUnitSelectDialog.class);
			AtomicReference<JdbTable> list = new AtomicReference<JdbTable>();
			// The dialog may hold more than one table; the one showing exactly one row is taken as
			// the loaded unit list.
			waitFor("the units", () -> {
				for (JdbTable t : find(units, JdbTable.class)) {
					if (t.getRowCount() == 1) {
						list.set(t);
					}
				}
				return list.get() != null;
			});
			onEdt(() -> {
				list.get().changeSelection(0, 0, false, false);
				return null;
			});
			press(button(units, "Select"));
			waitFor("the pick", () -> unit.get() != null);
			assertEquals("true HQ", unit.get());

			AtomicReference<String> person = pick(parent, "PRSNL_CODE");
			SysPersonnelSelectDialog persons = window(SysPersonnelSelectDialog.class);
			// Select turning enabled is taken as the sign that the personnel list is ready before
			// Cancel is pressed.
			waitFor("the personnel list", () -> button(persons, "Select").isEnabled());
			press(button(persons, "Cancel"));
			waitFor("the cancelled pick", () -> person.get() != null);
			assertEquals("false null", person.get());

			VariantHolder<Object> none = new VariantHolder<Object>();
			// No dialog is expected for an unknown type, so this call runs directly on the test
			// thread and returns false at once.
			assertFalse(ParameterValuePicker.defaultPicker.pick(parent, "NO_SUCH_TYPE", new HashMap<String, String>(), false, none));
		} finally {
			close(owner);
		}
	}

	/** Starts a pick (its dialog is modal) and gives "picked value" once it returns. */
	private static AtomicReference<String> pick(JFrame parent, String type) {
		// Stays null until the modal pick returns, which is what the callers wait for.
		AtomicReference<String> result = new AtomicReference<String>();
		later(() -> {
			VariantHolder<Object> value = new VariantHolder<Object>();
			boolean picked = ParameterValuePicker.defaultPicker.pick(parent, type, new HashMap<String, String>(), false, value);
			// Joins the return value and the picked value, for example "true HQ" after Select or
			// "false null" after Cancel.
			result.set(picked + " " + value.value);
		});
		return result;
	}
}
