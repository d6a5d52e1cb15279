/*
 * Drives the analysis model screen, and the template screen it opens, through the MasterScreens
 * helpers, then reads the saved rows back with SQL. Each toolbar or action step is followed by
 * idle, so the screen has settled before the database is read. s.rows joins columns with a pipe
 * and ends each row with a newline. Single-row results are therefore trimmed, while multi-row
 * results are compared with their trailing newline. Each test opens its own named session, and
 * try-with-resources closes it even when an assertion fails.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.frame;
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
 * An analysis model defined with an entity, its fields (numbered per entity)
 * and a parameter, changed and deleted; and a template of a model kept from the model screen.
 */
public class SysAnalysisFramesTest {

	@Test
	public void analysisModelsAreDefined() throws Exception {
		try (MasterScreens s = MasterScreens.start("models")) {
			SysAnalysisModelFrame frame = s.launch(SysAnalysisModelFrame.class, null, null);
			tool(frame, "NEW");
			type(frame, "almIdField", "UNITS");
			tool(frame, "SAVE");
			// With only an id typed, the save is refused, and the message must name the missing
			// model name.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Analysis model name"));
			type(frame, "almNameField", "Units by type");
			JdbTable entities = table(frame, "detailTable");
			perform(frame, "detailNewAction");
			// Cells are set by column name through the table helper. The entity type is chosen by
			// its shown description, "Table", which is stored as the code T.
			cell(entities, 0, "ENT_ID", "U");
			cell(entities, 0, "ENT_NAME", "Unit");
			cell(entities, 0, "ENT_TYPE_DESC", "Table");
			cell(entities, 0, "TBL_ID", "SYS_UNIT");
			JdbTable fields = table(frame, "fldTable");
			// UNIT_CODE is bound to a result-set column and given no data type. UNIT_NAME below is
			// bound to none and carries its own type, length and decimals. The assertions expect
			// exactly that split, with null where nothing was given.
			perform(frame, "fldNewAction");
			cell(fields, 0, "ENT_ID", "U");
			cell(fields, 0, "FLD_ID", "UNIT_CODE");
			cell(fields, 0, "FLD_RS_ID", "SYS_UNIT.UNIT_CODE");
			perform(frame, "fldNewAction");
			cell(fields, 1, "ENT_ID", "U");
			cell(fields, 1, "FLD_ID", "UNIT_NAME");
			cell(fields, 1, "FLD_NAME", "Unit name");
			cell(fields, 1, "DATA_TYPE_DESC", "Varchar");
			cell(fields, 1, "DATA_LEN", "60");
			cell(fields, 1, "DATA_DEC", "0");
			JdbTable parameters = table(frame, "parmTable");
			// Yes/No cells are stored as T/F flags, so No, Yes, No becomes F|T|F.
			perform(frame, "parmNewAction");
			cell(parameters, 0, "PARM_ID", "STATUS");
			cell(parameters, 0, "PARM_RS_ID", "SYS_UNIT.UNIT_STATUS");
			cell(parameters, 0, "VAL_REQD_DESC", "No");
			cell(parameters, 0, "IGN_EMP_DESC", "Yes");
			cell(parameters, 0, "IS_ARRAY_DESC", "No");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("UNITS|Units by type", s.rows("SELECT ALM_ID, ALM_NAME FROM SYS_ALM").trim());
			// LINE_NUM is never typed: the single entity gets 1, and the fields get 1 and 2 in the
			// order they were added. VISIBLE is T although the test never sets it.
			assertEquals("U|1|T|SYS_UNIT|T", s.rows("SELECT ENT_ID, LINE_NUM, ENT_TYPE, TBL_ID, VISIBLE FROM SYS_ALM_ENT").trim());
			assertEquals("U|UNIT_CODE|1|SYS_UNIT.UNIT_CODE|null\nU|UNIT_NAME|2|null|VARCHAR\n", s.rows(
					"SELECT ENT_ID, FLD_ID, LINE_NUM, FLD_RS_ID, DATA_TYPE FROM SYS_ALM_FLD ORDER BY LINE_NUM"));
			assertEquals("STATUS|1|F|T|F", s.rows("SELECT PARM_ID, LINE_NUM, VAL_REQD, IGN_EMP, IS_ARRAY FROM SYS_ALM_PARM").trim());

			// A second save on the same model renames it and drops the UNIT_NAME field. The join
			// then shows only UNIT_CODE under the new name.
			type(frame, "almNameField", "Units");
			go(field(frame, "fldDataSet"), "FLD_ID", "UNIT_NAME");
			perform(frame, "fldDeleteAction");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Units|UNIT_CODE", s.rows("SELECT A.ALM_NAME, F.FLD_ID FROM SYS_ALM A JOIN SYS_ALM_FLD F ON F.ALM_ID = A.ALM_ID").trim());

			// Deleting asks for confirmation. Counts cannot be negative, so the sum is zero only
			// when the model, entity, field and parameter tables are all empty.
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_ALM") + s.count("SELECT COUNT(*) FROM SYS_ALM_ENT")
					+ s.count("SELECT COUNT(*) FROM SYS_ALM_FLD") + s.count("SELECT COUNT(*) FROM SYS_ALM_PARM"));
		}
	}

	@Test
	public void aModelKeepsItsObjectsUnderAChangedId() throws Exception {
		try (MasterScreens s = MasterScreens.start("modelKey")) {
			// The model and one object row are written directly, and the screen shows that model
			// on launch without any navigation.
			s.server.execute("INSERT INTO SYS_ALM (ALM_ID, ALM_NAME) VALUES ('UNITS', 'Units')");
			s.server.execute("INSERT INTO SYS_ALM_OBJ (ALM_ID, OBJ_ID, OBJ_NAME) VALUES ('UNITS', 'U', 'Unit')");
			SysAnalysisModelFrame frame = s.launch(SysAnalysisModelFrame.class, null, null);
			// Typing a new id over the key and saving must carry the SYS_ALM_OBJ row along, so the
			// object ends up under UNITS2.
			type(frame, "almIdField", "UNITS2");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("UNITS2|U", s.rows("SELECT ALM_ID, OBJ_ID FROM SYS_ALM_OBJ").trim());
		}
	}

	@Test
	public void templatesOfAModelAreKept() throws Exception {
		try (MasterScreens s = MasterScreens.start("templates")) {
			s.server.execute("INSERT INTO SYS_ALM (ALM_ID, ALM_NAME) VALUES ('UNITS', 'Units')");
			s.server.execute("INSERT INTO SYS_ALM_ENT (ALM_ID, ENT_ID, LINE_NUM, ENT_TYPE, TBL_ID, ENT_NAME, VISIBLE)"
					+ " VALUES ('UNITS', 'U', 1, 'T', 'SYS_UNIT', 'Unit', 'T')");
			SysAnalysisModelFrame models = s.launch(SysAnalysisModelFrame.class, null, null);
			// The model row must be loaded before the template action runs; the action opens the
			// template screen for the current model, UNITS.
			idle(models);
			perform(models, "atpTempAction");
			SysAnalysisTempletFrame frame = frame(SysAnalysisTempletFrame.class);
			idle(frame);
			tool(frame, "NEW");
			type(frame, "atpNumField", "T01");
			tool(frame, "SAVE");
			// As with models, a template without a name is refused, and the message names the
			// field.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Analysis template name"));
			type(frame, "atpNameField", "Units by code");
			// A system template belongs to no user.
			choose(frame, "atpTypeCombo", "System");
			perform(frame, "detailNewAction");
			JdbTable lines = table(frame, "detailTable");
			// Line and sort cells also take descriptions: Normal is stored as S, Count as CNT and
			// Descending as D.
			cell(lines, 0, "FLD_ID", "UNIT_CODE");
			cell(lines, 0, "FLD_KIND_DESC", "Normal");
			cell(lines, 0, "SUM_OPR_DESC", "Count");
			perform(frame, "sortNewAction");
			JdbTable sorts = table(frame, "sortTable");
			cell(sorts, 0, "FLD_ID", "UNIT_CODE");
			cell(sorts, 0, "TREND_DESC", "Descending");
			tool(frame, "SAVE");
			idle(frame);
			// The system template is stored with USER_ID 0 and ATP_TYPE S.
			assertEquals("UNITS|0|T01|Units by code|S", s.rows("SELECT ALM_ID, USER_ID, ATP_NUM, ATP_NAME, ATP_TYPE FROM SYS_ATP").trim());
			assertEquals("UNIT_CODE|1|S|CNT", s.rows("SELECT FLD_ID, LINE_NUM, FLD_KIND, SUM_OPR FROM SYS_ATP_FLD").trim());
			assertEquals("UNIT_CODE|D", s.rows("SELECT FLD_ID, TREND FROM SYS_ATP_SORT").trim());

			// A second save updates the name in place. Only one SYS_ATP row exists, so s.value
			// reads it.
			type(frame, "atpNameField", "Unit codes");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("Unit codes", s.value("SELECT ATP_NAME FROM SYS_ATP"));
			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Deleting the template must also remove its field and sort rows.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_ATP") + s.count("SELECT COUNT(*) FROM SYS_ATP_FLD")
					+ s.count("SELECT COUNT(*) FROM SYS_ATP_SORT"));
		}
	}
}
