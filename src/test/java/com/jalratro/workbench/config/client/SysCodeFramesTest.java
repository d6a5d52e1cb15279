/*
 * Exercises the code-type screens in a fresh MasterScreens session per test: a translation screen
 * opened from the code screen, the single-type code list, the sorted lookup read after the buffer
 * is cleared, and a unit's code picker. Each test seeds or selects data, edits grid cells with
 * cell and toolbar buttons with tool, and waits with idle for the screen's work. Message boxes are
 * answered with answer, and saved rows are checked by SQL through rows, which joins columns with a
 * bar and ends each row with a newline. The session is closed by try-with-resources after each
 * test.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.frame;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.MasterScreens;

import java.math.BigDecimal;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The languages of the codes of a code type kept from the code screen, and the
 * codes of one code type kept in the screen the menu opens with config(codeType); the code picker
 * of a unit lists that unit's codes of a unit-specific code type.
 */
public class SysCodeFramesTest {

	@Test
	public void codesAreTranslated() throws Exception {
		try (MasterScreens s = MasterScreens.start("codeLanguages")) {
			SysCodeFrame frame = s.launch(SysCodeFrame.class, null, null);
			// Moves the master data set to the GENDER code type, so the language screen opens for
			// it.
			go(field(frame, "masterDataSet"), "CODE_TYPE", "GENDER");
			idle(frame);
			// Opens the language screen for the current code type; frame then locates it.
			perform(frame, "langDetailAction");
			SysCodeDetailLanguageFrame languages = frame(SysCodeDetailLanguageFrame.class);
			idle(languages);
			// Nothing is listed before a language is chosen.
			tool(languages, "REFRESH");
			// Refresh without a language raises a message naming the Language code field; answer
			// accepts it with OK and returns its text.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Language code"));
			JComboBox<?> language = field(languages, "langCodeCombo");
			onEdt(() -> {
				// Index 2 of the language combo is the language stored as zh_CN, as the SQL below
				// checks.
				language.setSelectedIndex(2);
				return null;
			});
			idle(languages);
			DataSet lines = field(languages, "dataSet");
			// GENDER has three codes listed for translation, but only F and M get a description
			// here.
			assertEquals(3, lines.getRowCount());
			JdbTable table = table(languages, "listTable");
			// row finds the row index by CODE, so the edit does not depend on the grid's order.
			cell(table, row(lines, "CODE", "F"), "DESCRIPTION", "女");
			cell(table, row(lines, "CODE", "M"), "DESCRIPTION", "男");
			tool(languages, "SAVE");
			idle(languages);
			// Only codes given a translation are saved; the third code has none.
			assertEquals("F|女\nM|男\n", s.rows("SELECT CODE, DESCRIPTION FROM SYS_CODE_DTL_L"
					+ " WHERE CODE_TYPE = 'GENDER' AND LANG_CODE = 'zh_CN' ORDER BY CODE"));

			// An emptied translation is removed; the code screen closes its language screens.
			cell(table, row(lines, "CODE", "M"), "DESCRIPTION", "");
			tool(languages, "SAVE");
			idle(languages);
			// Clearing M's description deletes its row; this query has no filter, so F must be the
			// only translation left in the table.
			assertEquals("F\n", s.rows("SELECT CODE FROM SYS_CODE_DTL_L"));
			onEdt(() -> {
				// isClosed is checked as soon as the close action returns, so the language screen
				// must close inside that action.
				frame.doDefaultCloseAction();
				return null;
			});
			assertTrue(languages.isClosed());
		}
	}

	@Test
	public void theBlankLanguageKeepsTheLanguageShown() throws Exception {
		try (MasterScreens s = MasterScreens.start("blankLanguage")) {
			SysCodeFrame frame = s.launch(SysCodeFrame.class, null, null);
			go(field(frame, "masterDataSet"), "CODE_TYPE", "GENDER");
			idle(frame);
			perform(frame, "langDetailAction");
			SysCodeDetailLanguageFrame languages = frame(SysCodeDetailLanguageFrame.class);
			idle(languages);
			JComboBox<?> language = field(languages, "langCodeCombo");
			onEdt(() -> {
				language.setSelectedIndex(2);
				return null;
			});
			idle(languages);
			// Queued with invokeLater, which keeps this thread free to answer the messages the
			// selection raises.
			SwingUtilities.invokeLater(() -> language.setSelectedIndex(0));
			// Refused (once per item event); the rows shown stay those of the language chosen before.
			answer(JOptionPane.OK_OPTION);
			answer(JOptionPane.OK_OPTION);
			// The edit goes to the rows still shown, which belong to the earlier language.
			cell(table(languages, "listTable"), row(field(languages, "dataSet"), "CODE", "F"), "DESCRIPTION", "女");
			tool(languages, "SAVE");
			idle(languages);
			// The saved translation carries zh_CN, showing the blank choice did not change the
			// language used by save.
			assertEquals("F|zh_CN\n", s.rows("SELECT CODE, LANG_CODE FROM SYS_CODE_DTL_L"));
		}
	}

	@Test
	public void codesOfOneTypeAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("codesOfType")) {
			// Launched the way the menu does it, with method config and argument UNIT_TYPE; the
			// title comes from that code type.
			SysCodeSingleFrame frame = s.launch(SysCodeSingleFrame.class, "config", "UNIT_TYPE");
			assertEquals("Unit type", frame.getTitle());
			DataSet codes = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");
			tool(frame, "NEW");
			// A new row with only a description is refused on save with a message naming Code.
			cell(table, 0, "DESCRIPTION", "Shop");
			tool(frame, "SAVE");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Code"));
			// The missing code is filled into the same row, which stays in the grid after the
			// refusal.
			cell(table, 0, "CODE", "SHOP");
			tool(frame, "NEW");
			cell(table, 1, "CODE", "WH");
			cell(table, 1, "DESCRIPTION", "Warehouse");
			// WH gets sequence 2; SHOP gets none and is stored as 0, as the query below shows.
			cell(table, 1, "SEQ_NUM", "2");
			tool(frame, "NEW");
			cell(table, 2, "CODE", "XX");
			cell(table, 2, "DESCRIPTION", "Wrong");
			// Saves SHOP, WH and XX together before XX is removed.
			tool(frame, "SAVE");
			idle(frame);
			cell(table, row(codes, "CODE", "WH"), "DESCRIPTION", "Central warehouse");
			go(codes, "CODE", "XX");
			// XX is deleted and the new WH description is kept, both in the same save.
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("SHOP|Shop|0\nWH|Central warehouse|2\n", s.rows(
					"SELECT CODE, DESCRIPTION, SEQ_NUM FROM SYS_CODE_DTL WHERE CODE_TYPE = 'UNIT_TYPE' ORDER BY CODE"));
			// Screens that list the codes of this type read them sorted by sequence number; a code
			// saved without one comes first.
			BufferPool.clearBuffer();
			assertEquals("SHOP\nWH\n", onEdt(() -> {
				StringBuilder text = new StringBuilder();
				// Read on the event thread, with one CODE per line in the order the lookup
				// returns.
				com.jalratro.econnect.dataformat.RecordSet set = SysCodeHelper.getRecordSet("UNIT_TYPE");
				for (int i = 0; i < set.recordCount(); i++) {
					text.append(set.getRecord(i).getField("CODE").getString()).append('\n');
				}
				return text.toString();
			}));
			// The screen's own data set lists the codes in the same order after the save.
			assertEquals("SHOP\nWH\n", rows(codes, "CODE"));
		}
	}

	@Test
	public void theCodePickerOfAUnitListsTheUnitsCodes() throws Exception {
		try (MasterScreens s = MasterScreens.start("unitCodePicker")) {
			// Sets the unit flag on GENDER and gives unit 1 its own code X, apart from the shared
			// F and M.
			s.server.execute("UPDATE SYS_CODE SET UNIT_IDP = 'T' WHERE CODE_TYPE = 'GENDER'");
			s.server.execute("INSERT INTO SYS_UNIT_CODE_DTL (UNIT_ID, CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES (1, 'GENDER', 'X', 'Not stated', 1)");
			// The code types are read again with the codes, as after the buffer is cleared.
			onEdt(() -> {
				// load reads the code types again so the flag set above is seen by the client.
				SysCodeHelper.load();
				return null;
			});
			// Queued with invokeLater for unit 1, so this thread can find the picker window.
			SwingUtilities.invokeLater(() -> SysCodeHelper.select(Workbench.workArea, BigDecimal.ONE, "GENDER", false));
			SysCodeSelectDialog picker = window(SysCodeSelectDialog.class);
			DataSet codes = field(picker, "dataSet");
			// The picker fills its list after it opens; waiting for a row avoids reading it empty.
			waitFor(() -> codes.getRowCount() > 0);
			// Only X is listed: the picker shows the unit's own codes, not the shared ones.
			assertEquals("X\n", rows(codes, "CODE"));
		}
	}
}
