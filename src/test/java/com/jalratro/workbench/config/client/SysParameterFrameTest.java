/*
 * Exercises the parameter screen in a fresh MasterScreens session per test: edits to seeded rows,
 * a refused duplicate id, deletions and the audit entry a delete writes, and a filter on a Yes/No
 * column. Grid edits go through cell by column name, with rows located by PARM_ID, and results are
 * checked by SQL after SAVE and idle. The Yes/No columns are edited through their _DESC display
 * columns, and they are stored as T or F.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.filter;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.document.client.MasterScreens;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The parameter screen: seeded parameters changed (a value, and one opened to units
 * and personnel), a parameter id given twice refused, and a parameter deleted; the list filtered
 * on a Yes/No flag.
 */
public class SysParameterFrameTest {

	@Test
	public void parametersAreChangedAndDeleted() throws Exception {
		try (MasterScreens s = MasterScreens.start("parameters")) {
			// ZZ_OLD is written straight to the database so there is a row to delete; the REFRESH
			// below makes sure the screen lists it.
			s.server.execute("INSERT INTO SYS_PARAMETER (PARM_ID, DESCRIPTION, PARM_VAL, MACH_ENABLED, UNIT_ENABLED, PRSNL_ENABLED)"
					+ " VALUES ('ZZ_OLD', 'No longer used', 'x', 'F', 'F', 'F')");
			SysParameterFrame frame = s.launch(SysParameterFrame.class, null, null);
			DataSet parameters = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");
			tool(frame, "REFRESH");
			idle(frame);

			// Locates the row by id, so the edit does not depend on list order.
			cell(table, row(parameters, "PARM_ID", "UNIT_MULTI_ADDRESS_ENABLED"), "PARM_VAL", "T");
			int maxRows = row(parameters, "PARM_ID", "DEFAULT_MAX_ROWS");
			// The _DESC columns take Yes or No; saving stores T in UNIT_ENABLED and PRSNL_ENABLED,
			// while MACH_ENABLED stays F.
			cell(table, maxRows, "UNIT_ENABLED_DESC", "Yes");
			cell(table, maxRows, "PRSNL_ENABLED_DESC", "Yes");
			cell(table, maxRows, "PARM_VAL", "500");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("T", s.value("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'UNIT_MULTI_ADDRESS_ENABLED'"));
			// rows ends each row with a newline, which is trimmed here because there is one row.
			assertEquals("500|T|T|F", s.rows("SELECT PARM_VAL, UNIT_ENABLED, PRSNL_ENABLED, MACH_ENABLED FROM SYS_PARAMETER"
					+ " WHERE PARM_ID = 'DEFAULT_MAX_ROWS'").trim());

			// A parameter id that exists is refused.
			tool(frame, "NEW");
			// NEW moves the data set to the added row, and its index is read on the event thread.
			int added = onEdt(parameters::getRow);
			// SYSTEM_ID already exists, so the save fails with a message naming it.
			cell(table, added, "PARM_ID", "SYSTEM_ID");
			cell(table, added, "UNIT_ENABLED_DESC", "No");
			cell(table, added, "PRSNL_ENABLED_DESC", "No");
			cell(table, added, "MACH_ENABLED_DESC", "No");
			tool(frame, "SAVE");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("SYSTEM_ID"));
			// CANCEL drops the unsaved new row before the delete below.
			tool(frame, "CANCEL");

			go(parameters, "PARM_ID", "ZZ_OLD");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			// -1 means the screen lists no row with that id; the count checks the database as
			// well.
			assertEquals(-1, row(parameters, "PARM_ID", "ZZ_OLD"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PARAMETER WHERE PARM_ID = 'ZZ_OLD'"));
		}
	}

	@Test
	public void deletingAParameterWhoseIdWasChangedAuditsTheDeletedOne() throws Exception {
		try (MasterScreens s = MasterScreens.start("parameterDeleteAudit")) {
			s.server.execute("INSERT INTO SYS_PARAMETER (PARM_ID, DESCRIPTION, PARM_VAL, MACH_ENABLED, UNIT_ENABLED, PRSNL_ENABLED)"
					+ " VALUES ('ZZ_OLD', 'No longer used', 'x', 'F', 'F', 'F')");
			SysParameterFrame frame = s.launch(SysParameterFrame.class, null, null);
			DataSet parameters = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// The saved ZZ_OLD is renamed to ZZ_NEW, then deleted: the parameter deleted is ZZ_OLD.
			cell(table(frame, "listTable"), row(parameters, "PARM_ID", "ZZ_OLD"), "PARM_ID", "ZZ_NEW");
			go(parameters, "PARM_ID", "ZZ_NEW");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PARAMETER WHERE PARM_ID = 'ZZ_OLD'"));
			// The audit text names the id as loaded, ZZ_OLD, not the edited ZZ_NEW.
			assertEquals("Delete parameter: ZZ_OLD", s.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = 'SYS_PARAMETER_DELETE'"));
		}
	}

	@Test
	public void aFlagFilterListsTheFlaggedParameter() throws Exception {
		try (MasterScreens s = MasterScreens.start("parameterFlagFilter")) {
			s.server.execute("UPDATE SYS_PARAMETER SET PRSNL_ENABLED = 'T' WHERE PARM_ID = 'DEFAULT_MAX_ROWS'");
			SysParameterFrame frame = s.launch(SysParameterFrame.class, null, null);
			DataSet parameters = field(frame, "dataSet");
			// Filters on the column captioned Personnel enabled; of the parameters listed, only
			// DEFAULT_MAX_ROWS has it set to T.
			filter(frame, "Personnel enabled", "Yes");
			assertEquals("DEFAULT_MAX_ROWS\n", rows(parameters, "PARM_ID"));
		}
	}
}
