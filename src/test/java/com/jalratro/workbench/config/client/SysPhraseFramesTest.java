/*
 * Exercises the phrase screens in a fresh MasterScreens session per test: a phrase type whose
 * lines are created, translated and deleted, a translation made by a user who holds only the
 * phrase view and modify rights, and the single-type line list opened the way the menu opens it.
 * Header fields are typed, detail lines are set with cell on the detail grid, and results are
 * checked by SQL. Translations are kept in a language screen opened from the phrase screen with
 * langDetailAction, and its combo index 2 gives the language stored as zh_CN.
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
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.document.client.MasterScreens;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * Phrase types with their lines and translations kept in the phrase screen,
 * and the lines of one phrase type kept in the screen the menu opens with config(phraseType).
 */
public class SysPhraseFramesTest {

	@Test
	public void phrasesAreKeptAndTranslated() throws Exception {
		try (MasterScreens s = MasterScreens.start("phrases")) {
			SysPhraseFrame frame = s.launch(SysPhraseFrame.class, null, null);
			JdbTable lines = table(frame, "detailTable");
			tool(frame, "NEW");
			// The header type and description are typed before any line is added.
			type(frame, "phTypeField", "GREETING");
			type(frame, "descriptionField", "Greetings");
			// detailNewAction adds a detail line; this first line has a phrase but no line number
			// yet.
			perform(frame, "detailNewAction");
			cell(lines, 0, "PHRASE", "Good morning");
			tool(frame, "SAVE");
			// The save refuses a line without a number, naming the Line number column, and leaves
			// the line in the grid to be fixed.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Line number"));
			cell(lines, 0, "LINE_NUM", "1");
			perform(frame, "detailNewAction");
			cell(lines, 1, "LINE_NUM", "2");
			cell(lines, 1, "PHRASE", "Good evening");
			// One save stores the header and both lines.
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Greetings", s.value("SELECT DESCRIPTION FROM SYS_PHRASE WHERE PH_TYPE = 'GREETING'"));
			assertEquals("1|Good morning\n2|Good evening\n", s.rows("SELECT LINE_NUM, PHRASE FROM SYS_PHRASE_DTL WHERE PH_TYPE = 'GREETING' ORDER BY 1"));

			// The language screen opens for the phrase type that is still current after the save.
			perform(frame, "langDetailAction");
			SysPhraseDetailLanguageFrame languages = frame(SysPhraseDetailLanguageFrame.class);
			idle(languages);
			JComboBox<?> language = field(languages, "langCodeCombo");
			onEdt(() -> {
				language.setSelectedIndex(2);
				return null;
			});
			idle(languages);
			DataSet translations = field(languages, "dataSet");
			JdbTable table = table(languages, "listTable");
			cell(table, row(translations, "LINE_NUM", "1"), "PHRASE", "早上好");
			tool(languages, "SAVE");
			idle(languages);
			assertEquals("1|早上好\n", s.rows("SELECT LINE_NUM, PHRASE FROM SYS_PHRASE_DTL_L WHERE PH_TYPE = 'GREETING' AND LANG_CODE = 'zh_CN'"));

			onEdt(() -> {
				// Closes the language screen before the phrase type is deleted.
				languages.doDefaultCloseAction();
				return null;
			});
			tool(frame, "DELETE");
			// The delete asks for confirmation; YES goes ahead and removes the type's lines with
			// it.
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_PHRASE_DTL WHERE PH_TYPE = 'GREETING'"));
		}
	}

	@Test
	public void thePhraseRightsSufficeToTranslateAPhrase() throws Exception {
		try (MasterScreens s = MasterScreens.start("phraseRights")) {
			s.server.execute("INSERT INTO SYS_PHRASE (PH_TYPE, DESCRIPTION) VALUES ('GREETING', 'Greetings')");
			s.server.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('GREETING', 1, 'Good morning')");
			// User 51 gets only SYS_PHRASE_VIEW and SYS_PHRASE_MODIFY, unlimited, under owner 1.
			s.server.addUser(51, "WRITER", "Writer", "pw");
			for (String privilege : new String[] { "SYS_PHRASE_VIEW", "SYS_PHRASE_MODIFY" }) {
				s.server.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (51, 1, ?, 'T')", privilege);
			}
			// Signs in as WRITER and clears the client buffer before the screen opens.
			s.server.signInDefault("WRITER", "pw");
			BufferPool.clearBuffer();
			SysPhraseFrame frame = s.launch(SysPhraseFrame.class, null, null);
			// REFRESH loads the seeded GREETING type, which go then makes current.
			tool(frame, "REFRESH");
			idle(frame);
			go(field(frame, "masterDataSet"), "PH_TYPE", "GREETING");
			perform(frame, "langDetailAction");
			SysPhraseDetailLanguageFrame languages = frame(SysPhraseDetailLanguageFrame.class);
			idle(languages);
			JComboBox<?> language = field(languages, "langCodeCombo");
			onEdt(() -> {
				language.setSelectedIndex(2);
				return null;
			});
			idle(languages);
			cell(table(languages, "listTable"), 0, "PHRASE", "早上好");
			tool(languages, "SAVE");
			idle(languages);
			// The saved translation shows that these two rights are enough to write a translation.
			assertEquals("1|早上好\n", s.rows("SELECT LINE_NUM, PHRASE FROM SYS_PHRASE_DTL_L WHERE PH_TYPE = 'GREETING' AND LANG_CODE = 'zh_CN'"));
		}
	}

	@Test
	public void phrasesOfOneTypeAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("phrasesOfType")) {
			s.server.execute("INSERT INTO SYS_PHRASE (PH_TYPE, DESCRIPTION) VALUES ('GREETING', 'Greetings')");
			s.server.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('GREETING', 1, 'Good morning')");
			s.server.execute("INSERT INTO SYS_PHRASE_DTL (PH_TYPE, LINE_NUM, PHRASE) VALUES ('GREETING', 2, 'Good evening')");
			// Launched the way the menu does it, with config and GREETING; the title is the type's
			// description.
			SysPhraseSingleFrame frame = s.launch(SysPhraseSingleFrame.class, "config", "GREETING");
			assertEquals("Greetings", frame.getTitle());
			DataSet phrases = field(frame, "dataSet");
			JdbTable table = table(frame, "listTable");
			assertEquals(2, phrases.getRowCount());
			tool(frame, "NEW");
			// Index of the new row, read on the event thread after NEW.
			int added = onEdt(phrases::getRow);
			cell(table, added, "PHRASE", "Good night");
			tool(frame, "SAVE");
			// A line number is required before the line can be saved.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Line number"));
			cell(table, added, "LINE_NUM", "3");
			cell(table, row(phrases, "LINE_NUM", "1"), "PHRASE", "Good morning!");
			go(phrases, "LINE_NUM", "2");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("1|Good morning!\n3|Good night\n", s.rows("SELECT LINE_NUM, PHRASE FROM SYS_PHRASE_DTL WHERE PH_TYPE = 'GREETING' ORDER BY 1"));
		}
	}
}
