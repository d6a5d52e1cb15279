/*
 * Drives SysRefNumberFrame against a test service seeded with two units, and checks each save with
 * SQL on SYS_REF_NUM and SYS_REF_NUM_DTL. One rule is added with a counter row per unit. Then one
 * counter is changed and the other deleted, and finally the whole rule is deleted.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.document.client.MasterScreens;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The reference-number screen: a rule for text numbers per unit added with the
 * counters of two units (a text rule without a length refused), changed and deleted.
 */
public class SysRefNumberFrameTest {

	@Test
	public void referenceNumberRulesAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("refNumberRules")) {
			// Units 2 and 3, with codes U01 and U02, are inserted so that the counter rows can
			// name them. The saved rows store the ids, not the codes.
			for (String[] u : new String[][] { { "2", "U01" }, { "3", "U02" } }) {
				s.server.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
						+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')", new java.math.BigDecimal(u[0]), u[1], "Shop " + u[1]);
			}
			SysRefNumberFrame frame = s.launch(SysRefNumberFrame.class, null, null);
			DataSet counters = field(frame, "detailDataSet");
			JdbTable table = table(frame, "detailTable");

			tool(frame, "NEW");
			type(frame, "refNumIdField", "ORDER_NO");
			type(frame, "descriptionField", "Sales order");
			type(frame, "fromNumField", "1");
			type(frame, "toNumField", "999999");
			type(frame, "stepSizeField", "1");
			choose(frame, "refNumScpCombo", "Unit");
			choose(frame, "isStrCombo", "Yes");
			tool(frame, "SAVE");
			// A text rule with unit scope but no number length is refused. The message names the
			// length, and after OK the fields are still there to complete.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Number length"));
			type(frame, "numLenField", "10");
			type(frame, "placeholderField", "0");
			perform(frame, "detailNewAction");
			cell(table, 0, "UNIT_CODE", "U01");
			cell(table, 0, "PREFIX", "S1-");
			cell(table, 0, "LAST_NUM", "0");
			perform(frame, "detailNewAction");
			cell(table, 1, "UNIT_CODE", "U02");
			cell(table, 1, "LAST_NUM", "100");
			tool(frame, "SAVE");
			idle(frame);
			// The combos are stored as codes: Yes as T in IS_STR and Unit as U in REF_NUM_SCP.
			assertEquals("Sales order|T|10|0|U", s.rows("SELECT DESCRIPTION, IS_STR, NUM_LEN, PLACEHOLDER, REF_NUM_SCP"
					+ " FROM SYS_REF_NUM WHERE REF_NUM_ID = 'ORDER_NO'").trim());
			// No prefix was typed for U02's row, so its PREFIX comes back as null.
			assertEquals("2|S1-|0\n3|null|100\n", s.rows("SELECT UNIT_ID, PREFIX, LAST_NUM FROM SYS_REF_NUM_DTL"
					+ " WHERE REF_NUM_ID = 'ORDER_NO' ORDER BY UNIT_ID"));

			// U01's counter goes from 0 to 25 while U02's row is deleted, and one SAVE must store
			// both changes.
			cell(table, row(counters, "UNIT_CODE", "U01"), "LAST_NUM", "25");
			go(counters, "UNIT_CODE", "U02");
			perform(frame, "detailDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("2|S1-|25\n", s.rows("SELECT UNIT_ID, PREFIX, LAST_NUM FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = 'ORDER_NO'"));

			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Deleting the rule must also remove its counter rows, so the two counts together must
			// be zero.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_REF_NUM WHERE REF_NUM_ID = 'ORDER_NO'")
					+ s.count("SELECT COUNT(*) FROM SYS_REF_NUM_DTL WHERE REF_NUM_ID = 'ORDER_NO'"));
		}
	}
}
