/*
 * Drives the three frames for the signed-in administrator's own domain, machine and user record.
 * Each first trips a required-field check, then saves the record together with a DEFAULT_MAX_ROWS
 * value at its own level, and a close with an unsaved edit asks whether to save. enableParameter,
 * called before each frame opens, switches that parameter on for the unit, machine and personal
 * levels, and setParameter moves to its row and posts the new value. One server-side test shows
 * that SysCurrentMachine stores no machine other than the caller's.
 */
package com.jalratro.workbench.security.client;

import static com.jalratro.workbench.security.client.Screens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.security.client.Screens.idle;
import static com.jalratro.workbench.security.client.Screens.locate;
import static com.jalratro.workbench.security.client.Screens.press;
import static com.jalratro.workbench.security.client.Screens.run;
import static com.jalratro.workbench.security.client.Screens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.client.ClientInformation;
import com.jalratro.workbench.security.intf.SysCurrentMachine;
import com.jalratro.workbench.security.intf.SysMachine;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * As the signed-in administrator does them: his domain, his machine and his own
 * user record, each with its parameters.
 */
public class SysCurrentFramesTest {

	private static void enableParameter(Screens s) throws Exception {
		s.server.execute("UPDATE SYS_PARAMETER SET UNIT_ENABLED = 'T', MACH_ENABLED = 'T', PRSNL_ENABLED = 'T' WHERE PARM_ID = ?",
				"DEFAULT_MAX_ROWS");
	}

	private static void setParameter(DataSet parameters, String column, String value) throws Exception {
		// The test fails here if DEFAULT_MAX_ROWS is not among the frame's parameters.
		assertTrue(locate(parameters, "PARM_ID", "DEFAULT_MAX_ROWS"));
		run(() -> {
			parameters.setString(column, value);
			parameters.post();
		});
	}

	@Test
	public void myDomainIsChanged() throws Exception {
		try (Screens s = Screens.start("currentDomain")) {
			enableParameter(s);
			SysCurrentDomainFrame frame = s.open(SysCurrentDomainFrame::new);
			DataSet domain = field(frame, "domainDataSet");
			type(frame, "telField", "010-555-0100");
			// SHARED is made null so that the first save fails with a message naming Shared.
			run(() -> domain.setAssignedNull("SHARED"));
			press(frame, "saveButton");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Shared"));
			run(() -> domain.setString("SHARED", "F"));
			// The unit-level value 800 is saved to SYS_UNIT_PF for unit 1.
			setParameter(field(frame, "parameterDataSet"), "UNIT_PARM_VAL", "800");
			press(frame, "saveButton");
			idle(frame);
			assertEquals("010-555-0100", s.value("SELECT TEL_NUM FROM SYS_UNIT WHERE UNIT_ID = 1"));
			assertEquals("F", s.value("SELECT SHARED FROM SYS_UNIT WHERE UNIT_ID = 1"));
			assertEquals("800", s.value("SELECT PARM_VAL FROM SYS_UNIT_PF WHERE UNIT_ID = 1 AND PARM_ID = 'DEFAULT_MAX_ROWS'"));
			// Closing with a new edit and Yes saves it, then closes the screen.
			type(frame, "telField", "010-555-0101");
			press(frame, "closeButton");
			// YES saves the new phone number and then closes the frame.
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertTrue(frame.isClosed());
			assertEquals("010-555-0101", s.value("SELECT TEL_NUM FROM SYS_UNIT WHERE UNIT_ID = 1"));
		}
	}

	@Test
	public void myMachineIsChanged() throws Exception {
		try (Screens s = Screens.start("currentMachine")) {
			enableParameter(s);
			String machine = ClientInformation.getMachineId();
			SysCurrentMachineFrame frame = s.open(SysCurrentMachineFrame::new);
			DataSet machines = field(frame, "machineDataSet");
			// The frame loads the machine record of this client's own machine id.
			assertEquals(machine, machines.getString("MACH_ID"));
			// An empty machine name is refused on save.
			run(() -> machines.setString("MACH_NAME", ""));
			press(frame, "saveButton");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Machine name"));
			run(() -> machines.setString("MACH_NAME", "Test machine"));
			setParameter(field(frame, "parameterDataSet"), "MACH_PARM_VAL", "300");
			press(frame, "saveButton");
			idle(frame);
			assertEquals("Test machine", s.value("SELECT MACH_NAME FROM SYS_MACHINE WHERE MACH_ID = ?", machine));
			assertEquals("300", s.value("SELECT PARM_VAL FROM SYS_MACH_PF WHERE MACH_ID = ? AND PARM_ID = 'DEFAULT_MAX_ROWS'", machine));
			// Closing the save prompt by its close box keeps the screen; Yes saves, then closes it.
			run(() -> machines.setString("MACH_NAME", "Other machine"));
			press(frame, "closeButton");
			// CLOSED_OPTION closes the save prompt by its close box, so nothing is saved and the
			// frame stays open.
			answer(JOptionPane.CLOSED_OPTION);
			idle(frame);
			assertFalse(frame.isClosed());
			press(frame, "closeButton");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertTrue(frame.isClosed());
			assertEquals("Other machine", s.value("SELECT MACH_NAME FROM SYS_MACHINE WHERE MACH_ID = ?", machine));
		}
	}

	@Test
	public void myMachineSavesNoOtherMachine() throws Exception {
		try (TestServer server = new TestServer("currentMachineOnly").signIn()) {
			server.execute("INSERT INTO SYS_MACHINE (MACH_ID, MACH_NAME, MACH_STATUS) VALUES ('OTHER', 'Other', 'A')");
			VariantHolder<Object> other = new VariantHolder<Object>(new TransientRecordSet());
			VariantHolder<String> message = new VariantHolder<String>();
			assertTrue(server.stub(SysMachine.class).get("OTHER", other, message), message.value);
			RecordSet loaded = (RecordSet) other.value;
			// The edited record is a clone, so the loaded record stays as the before-image.
			Record renamed = (Record) loaded.getRecord(0).clone();
			renamed.getField("MACH_NAME").setString("Renamed");
			DeltaRecordSet machines = new DeltaRecordSet(loaded.getFormat());
			machines.append(0, DeltaRecordSet.STATE_MODIFIED, renamed, loaded.getRecord(0));
			// Only the other machine's change is sent, with an empty second delta, and the store
			// is refused.
			assertFalse(server.stub(SysCurrentMachine.class).store(new DeltaRecordSet[] { machines, new DeltaRecordSet() },
					new VariantHolder<Object>(), message));
			// The name OTHER had is unchanged.
			assertEquals("Other", server.queryString("SELECT MACH_NAME FROM SYS_MACHINE WHERE MACH_ID = 'OTHER'"));
		}
	}

	@Test
	public void myUserRecordIsChanged() throws Exception {
		try (Screens s = Screens.start("currentUser")) {
			enableParameter(s);
			SysCurrentUserFrame frame = s.open(SysCurrentUserFrame::new);
			DataSet user = field(frame, "currentUserDataSet");
			type(frame, "mobileNumField", "13800000000");
			// PRSNL_STATUS is made null so that the first save fails with a message naming
			// Personnel status.
			run(() -> user.setAssignedNull("PRSNL_STATUS"));
			press(frame, "saveButton");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Personnel status"));
			run(() -> user.setString("PRSNL_STATUS", "A"));
			// The personal-level value 200 is saved to SYS_PRSNL_PF for personnel 1.
			setParameter(field(frame, "parameterDataSet"), "PRSNL_PARM_VAL", "200");
			press(frame, "saveButton");
			idle(frame);
			assertEquals("13800000000", s.value("SELECT MOBILE_NUM FROM SYS_PRSNL WHERE PRSNL_ID = 1"));
			assertEquals("200", s.value("SELECT PARM_VAL FROM SYS_PRSNL_PF WHERE PRSNL_ID = 1 AND PARM_ID = 'DEFAULT_MAX_ROWS'"));
			type(frame, "mobileNumField", "13800000001");
			press(frame, "closeButton");
			// YES saves the new mobile number and then closes the frame.
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertTrue(frame.isClosed());
			assertEquals("13800000001", s.value("SELECT MOBILE_NUM FROM SYS_PRSNL WHERE PRSNL_ID = 1"));
		}
	}
}
