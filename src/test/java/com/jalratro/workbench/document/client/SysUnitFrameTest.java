/*
 * Tests the unit screen in two ways: through MasterScreens, adding, refusing, renaming, setting a
 * parameter for, deleting and filtering units as a user would, and directly through the
 * SysUnitAddress and SysUnitProfile services obtained with TestServer.stub. The direct test reads
 * a record set from list, changes it in memory, turns the changes into a DeltaRecordSet with
 * RecordSetHelper and sends that to flush, then reads back through list or SQL. The private
 * helpers wrap the VariantHolder result and error pair and fail the test with the service's error
 * text whenever a call returns false.
 */
package com.jalratro.workbench.document.client;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.filter;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.intf.SysUnitProfile;
import com.jalratro.workbench.document.intf.SysUnitAddress;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.dataformat.RecordSetHelper;

import java.math.BigDecimal;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The unit screen as the administrator does it (units added, one refused without a
 * name and one with a code another unit holds, a unit parameter set in the side panel, a unit
 * deleted), and the rules beneath it: the addresses of a unit (line 0 is the unit's own address,
 * the others are SYS_UNIT_ADDR lines) and the unit parameters (a unit value overrides the default
 * until it is cleared); the list filtered on a Yes/No flag shown through its description column.
 */
public class SysUnitFrameTest {

	@Test
	public void unitsAreAddedChangedAndDeleted() throws Exception {
		try (MasterScreens s = MasterScreens.start("units")) {
			// Allows a unit value for DEFAULT_MAX_ROWS, so the side panel later has a row to edit.
			s.server.execute("UPDATE SYS_PARAMETER SET UNIT_ENABLED = 'T' WHERE PARM_ID = 'DEFAULT_MAX_ROWS'");
			SysUnitFrame frame = s.launch(SysUnitFrame.class, null, null);
			DataSet units = field(frame, "masterDataSet");
			tool(frame, "REFRESH");
			idle(frame);

			tool(frame, "NEW");
			type(frame, "unitCodeField", "U01");
			tool(frame, "SAVE");
			// The first SAVE is refused for the missing unit name; U01 stays in the form for the
			// next attempt.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Unit name"));
			type(frame, "unitNameField", "First shop");
			tool(frame, "SAVE");
			idle(frame);
			tool(frame, "NEW");
			type(frame, "unitCodeField", "U02");
			type(frame, "unitNameField", "Second shop");
			type(frame, "telNumField", "0755-1234");
			tool(frame, "SAVE");
			idle(frame);
			// Both units are stored shared, with status A and CTRL_UNIT_ID 1.
			assertEquals("First shop|T|A|1\nSecond shop|T|A|1\n", s.rows(
					"SELECT UNIT_NAME, SHARED, UNIT_STATUS, CTRL_UNIT_ID FROM SYS_UNIT WHERE UNIT_CODE IN ('U01', 'U02') ORDER BY UNIT_CODE"));
			// A code another unit holds is refused.
			tool(frame, "NEW");
			type(frame, "unitCodeField", "U01");
			type(frame, "unitNameField", "Third shop");
			tool(frame, "SAVE");
			// The refusal names the duplicate code in quotes; CANCEL then drops the unsaved third
			// unit, so U01 is counted once.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("'U01'"));
			tool(frame, "CANCEL");
			assertEquals(1, s.count("SELECT COUNT(*) FROM SYS_UNIT WHERE UNIT_CODE = 'U01'"));

			// A changed name, and a parameter value of its own in the side panel.
			go(units, "UNIT_CODE", "U01");
			idle(frame);
			type(frame, "unitNameField", "First shop (north)");
			tool(frame, "SAVE");
			idle(frame);
			// The side panel opens for the current unit, U01, and its unitPfDataSet and
			// unitPfTable are read only after idle.
			perform(frame, "paramAction");
			idle(frame);
			DataSet parameters = field(frame, "unitPfDataSet");
			// row finds the DEFAULT_MAX_ROWS line in view order, and cell types 50 into its
			// UNIT_PARM_VAL column.
			cell(table(frame, "unitPfTable"), row(parameters, "PARM_ID", "DEFAULT_MAX_ROWS"), "UNIT_PARM_VAL", "50");
			perform(frame, "saveAction");
			idle(frame);
			assertEquals("First shop (north)", s.value("SELECT UNIT_NAME FROM SYS_UNIT WHERE UNIT_CODE = 'U01'"));
			// The side panel's value is stored as a SYS_UNIT_PF row of U01.
			assertEquals("50", s.value("SELECT P.PARM_VAL FROM SYS_UNIT_PF P JOIN SYS_UNIT U ON U.UNIT_ID = P.UNIT_ID WHERE U.UNIT_CODE = 'U01'"));

			// Deleting marks the unit deleted; it leaves the list.
			go(units, "UNIT_CODE", "U02");
			idle(frame);
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(-1, row(units, "UNIT_CODE", "U02"));
			assertEquals("D", s.value("SELECT UNIT_STATUS FROM SYS_UNIT WHERE UNIT_CODE = 'U02'"));
		}
	}

	@Test
	public void aFlagFilterListsTheRecruitableUnit() throws Exception {
		try (MasterScreens s = MasterScreens.start("unitFlagFilter")) {
			// The row is written straight into the database with RECRUITABLE 'T' before launch, so
			// the screen's first load includes it.
			s.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (7, 'U07', 'Shop seven', 'T', 1, 'T', 'A')");
			SysUnitFrame frame = s.launch(SysUnitFrame.class, null, null);
			// The filter is given the description Yes, not the stored flag T, and the list must
			// then hold only U07.
			filter(frame, "Recruitable", "Yes");
			assertEquals("U07\n", rows(field(frame, "masterDataSet"), "UNIT_CODE"));
		}
	}

	@Test
	public void addressesAndParametersOfAUnit() throws Exception {
		// Uses the server directly with no screens, so this test does not call MasterScreens.start
		// and its display check.
		try (TestServer wb = new TestServer("unitRules").signIn()) {
			wb.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, ADDRESS, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (7, 'U07', 'Shop seven', 'Old main road', 'T', 1, 'T', 'A')");
			BigDecimal unit = new BigDecimal(7);

			// A new line goes to SYS_UNIT_ADDR; then line 0 and line 1 change together: line 0 is
			// written to SYS_UNIT, line 1 stays a line of its own.
			SysUnitAddress addresses = wb.stub(SysUnitAddress.class);
			RecordSet lines = list(addresses, unit);
			lines.append((Record) lines.getRecord(0).clone());
			lines.getRecord(1).getField("LINE_NUM").setNumber(BigDecimal.ONE);
			lines.getRecord(1).getField("ADDRESS").setString("1 Harbour Road");
			flush(addresses, unit, lines);
			// Reading again starts from the saved state, so the second flush sends changes to both
			// existing lines.
			lines = list(addresses, unit);
			assertEquals(2, lines.recordCount());
			lines.getRecord(0).getField("ADDRESS").setString("9 Main Road");
			lines.getRecord(1).getField("ADDRESS").setString("1 Harbour Road, unit 5");
			flush(addresses, unit, lines);
			assertEquals("9 Main Road", wb.queryString("SELECT ADDRESS FROM SYS_UNIT WHERE UNIT_ID = 7"));
			assertEquals("1 Harbour Road, unit 5", wb.queryString("SELECT ADDRESS FROM SYS_UNIT_ADDR WHERE UNIT_ID = 7 AND LINE_NUM = 1"));

			// A unit value overrides the default; cleared, the default shows again.
			wb.execute("UPDATE SYS_PARAMETER SET UNIT_ENABLED = 'T' WHERE PARM_ID = 'DEFAULT_MAX_ROWS'");
			SysUnitProfile profiles = wb.stub(SysUnitProfile.class);
			RecordSet profile = profile(profiles, unit);
			// Only DEFAULT_MAX_ROWS allows unit values, so the profile has one row, showing the
			// default 1000 while the unit has no value of its own.
			assertEquals(1, profile.recordCount());
			assertEquals("1000", profile.getRecord(0).getField("PARM_VAL").getString());
			profile.getRecord(0).getField("UNIT_PARM_VAL").setString("50");
			DeltaRecordSet delta = new DeltaRecordSet();
			// The edited record set is turned into a delta before flush, the same way the address
			// helper does it.
			RecordSetHelper.saveToDeltaRecordSet(profile, delta);
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(profiles.flush(unit, delta, new VariantHolder<Object>(), error), error.value);
			assertEquals("50", profile(profiles, unit).getRecord(0).getField("PARM_VAL").getString());
			// Removing the SYS_UNIT_PF row clears the unit value, and the listed PARM_VAL returns
			// to 1000.
			wb.execute("DELETE FROM SYS_UNIT_PF WHERE UNIT_ID = 7");
			assertEquals("1000", profile(profiles, unit).getRecord(0).getField("PARM_VAL").getString());
		}
	}

	private static RecordSet list(SysUnitAddress addresses, BigDecimal unit) throws Exception {
		// The result holder starts with an empty TransientRecordSet for list to fill; its value is
		// returned cast to RecordSet.
		VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(addresses.list(unit, result, error), error.value);
		return (RecordSet) result.value;
	}

	private static void flush(SysUnitAddress addresses, BigDecimal unit, RecordSet lines) throws Exception {
		DeltaRecordSet delta = new DeltaRecordSet();
		RecordSetHelper.saveToDeltaRecordSet(lines, delta);
		VariantHolder<String> error = new VariantHolder<String>();
		// The value holder passed as the third argument is not read afterwards; only the boolean
		// result and the error text are checked.
		assertTrue(addresses.flush(unit, delta, new VariantHolder<Object>(), error), error.value);
	}

	private static RecordSet profile(SysUnitProfile profiles, BigDecimal unit) throws Exception {
		// Same pattern as the address list, for the profile service.
		VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> error = new VariantHolder<String>();
		assertTrue(profiles.list(unit, result, error), error.value);
		return (RecordSet) result.value;
	}
}
