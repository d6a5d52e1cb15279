/*
 * Tests the data socket screen through MasterScreens. A socket is entered with two fields, saved,
 * renamed with one field removed, and deleted, with SYS_DSK and SYS_DSK_DTL read back by SQL after
 * each idle. The ORDER type chosen in the combo is first written as a DSK_TYPE phrase.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.workbench.document.client.MasterScreens;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The data socket screen: a socket with its fields added (one refused without a
 * name), changed and deleted.
 */
public class SysDataSocketFrameTest {

	@Test
	public void dataSocketsAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("dataSockets")) {
			s.server.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('DSK_TYPE', 1, 'ORDER')");
			SysDataSocketFrame frame = s.launch(SysDataSocketFrame.class, null, null);
			JdbTable fields = table(frame, "detailTable");
			tool(frame, "NEW");
			type(frame, "idField", "ORDERS");
			tool(frame, "SAVE");
			// With only an id typed, the save is refused, and the message names the socket name.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Data socket name"));
			type(frame, "nameField", "Order lines");
			choose(frame, "typeComboBox", "ORDER");
			perform(frame, "detailNewAction");
			cell(fields, 0, "FLD_ID", "PROD_ID");
			// LINE_NUM is typed here and stored as given, 1 and 2.
			cell(fields, 0, "LINE_NUM", "1");
			perform(frame, "detailNewAction");
			cell(fields, 1, "FLD_ID", "QTY");
			cell(fields, 1, "LINE_NUM", "2");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("ORDERS|Order lines|ORDER", s.rows("SELECT DSK_ID, DSK_NAME, DSK_TYPE FROM SYS_DSK").trim());
			assertEquals("PROD_ID|1\nQTY|2\n", s.rows("SELECT FLD_ID, LINE_NUM FROM SYS_DSK_DTL ORDER BY LINE_NUM"));

			type(frame, "nameField", "Order lines (shop)");
			// The current detail row is moved to QTY so the delete action removes it. The join
			// then shows only PROD_ID under the new name.
			go(field(frame, "detailDataSet"), "FLD_ID", "QTY");
			perform(frame, "detailDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Order lines (shop)|PROD_ID", s.rows("SELECT K.DSK_NAME, D.FLD_ID FROM SYS_DSK K JOIN SYS_DSK_DTL D ON D.DSK_ID = K.DSK_ID").trim());

			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Both counts being zero means the delete also removed the socket's field rows.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_DSK") + s.count("SELECT COUNT(*) FROM SYS_DSK_DTL"));
		}
	}
}
