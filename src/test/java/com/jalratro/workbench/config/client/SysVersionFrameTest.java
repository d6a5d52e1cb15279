/*
 * Covers the version screen and the version check behind sign-in. The first test publishes a
 * version with one file in SysVersionFrame, changes it and deletes it, reading the tables after
 * each save. The second seeds three versions and their files with SQL. It then calls
 * SysVersion.checkVersion through a stub and reads the answer map and the file list from the
 * holders it fills.
 */
package com.jalratro.workbench.config.client;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbTable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.intf.SysVersion;
import com.jalratro.workbench.document.client.MasterScreens;

import java.sql.Timestamp;
import java.util.Map;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The version screen (a client version with its files published, changed and
 * deleted), and the check the sign-in makes with it: which versions lie between the client's and
 * the server's, whether one of them must be installed, and which files to fetch.
 */
public class SysVersionFrameTest {

	@Test
	public void versionsArePublished() throws Exception {
		try (MasterScreens s = MasterScreens.start("versions")) {
			SysVersionFrame frame = s.launch(SysVersionFrame.class, null, null);
			JdbTable files = table(frame, "detailTable");
			tool(frame, "NEW");
			type(frame, "verNumField", "1.0.1");
			tool(frame, "SAVE");
			// A version with no publish time is refused. The message names the field, and the form
			// stays open so the time can be set.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Publish time"));
			JdbDateTimePicker published = field(frame, "publTimePicker");
			onEdt(() -> {
				published.getSpinner().setValue(Timestamp.valueOf("2024-05-01 08:00:00"));
				return null;
			});
			// Yes in upgReqdCombo is stored as T and No as F, as the two reads of UPG_REQD show.
			choose(frame, "upgReqdCombo", "Yes");
			type(frame, "remarksArea", "Fixes the unit screen");
			perform(frame, "detailNewAction");
			cell(files, 0, "SOFT_DIR", "lib");
			cell(files, 0, "FILE_NAME", "workbench.jar");
			cell(files, 0, "SVR_DIR", "upgrade/1.0.1");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("1.0.1|T|2024-05-01 08:00:00", s.rows("SELECT VER_NUM, UPG_REQD, PUBL_TIME FROM SYS_VERSION").trim());
			assertEquals("lib|workbench.jar|upgrade/1.0.1", s.rows("SELECT SOFT_DIR, FILE_NAME, SVR_DIR FROM SYS_VERSION_DTL").trim());

			choose(frame, "upgReqdCombo", "No");
			cell(files, 0, "SVR_DIR", "upgrade/1.0.1b");
			tool(frame, "SAVE");
			idle(frame);
			// The join checks that the header change and the file-row change were both saved by
			// one SAVE.
			assertEquals("F|upgrade/1.0.1b", s.rows("SELECT V.UPG_REQD, D.SVR_DIR FROM SYS_VERSION V JOIN SYS_VERSION_DTL D ON D.VER_NUM = V.VER_NUM").trim());

			tool(frame, "DELETE");
			answer(JOptionPane.YES_OPTION);
			idle(frame);
			// Deleting the version must remove its file rows too.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_VERSION") + s.count("SELECT COUNT(*) FROM SYS_VERSION_DTL"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theClientVersionIsChecked() throws Exception {
		try (TestServer wb = new TestServer("versionCheck").signIn()) {
			// Only 1.0.2 requires an upgrade. a.jar is published in 1.0.1 and in 1.0.3, and b.jar
			// in 1.0.2, so one file appears in more than one version.
			Object[][] versions = { { "1.0.1", "F", "Small fixes" }, { "1.0.2", "T", "New tables" }, { "1.0.3", "F", "More fixes" } };
			for (Object[] v : versions) {
				wb.execute("INSERT INTO SYS_VERSION (VER_NUM, UPG_REQD, PUBL_TIME, REMARKS) VALUES (?, ?, CURRENT_TIMESTAMP, ?)", v);
			}
			wb.execute("INSERT INTO SYS_VERSION_DTL (VER_NUM, SOFT_DIR, FILE_NAME, SVR_DIR) VALUES ('1.0.1', 'lib', 'a.jar', 'up')");
			wb.execute("INSERT INTO SYS_VERSION_DTL (VER_NUM, SOFT_DIR, FILE_NAME, SVR_DIR) VALUES ('1.0.3', 'lib', 'a.jar', 'up')");
			wb.execute("INSERT INTO SYS_VERSION_DTL (VER_NUM, SOFT_DIR, FILE_NAME, SVR_DIR) VALUES ('1.0.2', 'lib', 'b.jar', 'up')");
			// The same holders are reused by both calls. checkVersion fills info with a map and
			// files with a RecordSet, and error.value becomes the assertion message if it returns
			// false.
			SysVersion check = wb.stub(SysVersion.class);
			VariantHolder<Object> info = new VariantHolder<Object>();
			VariantHolder<Object> files = new VariantHolder<Object>();
			VariantHolder<String> error = new VariantHolder<String>();

			// From 1.0.1 to 1.0.3: 1.0.2 must be installed; each file once, at its newest version.
			assertTrue(check.checkVersion("1.0.1", "1.0.3", info, files, error), error.value);
			// Client 1.0.1 against server 1.0.3 covers only 1.0.2 and 1.0.3. 1.0.2 makes
			// upgradeRequired true, and the remarks list just those two, in order, joined as HTML.
			Map<String, Object> answer = (Map<String, Object>) info.value;
			assertEquals(Boolean.TRUE, answer.get("upgradeRequired"));
			assertEquals("<html>1.0.2:New tables<br>1.0.3:More fixes</html>", answer.get("remarks"));
			// a.jar must appear once, at 1.0.3, and b.jar at 1.0.2, giving two records. The check
			// uses contains, so the order of the records is not fixed.
			RecordSet list = (RecordSet) files.value;
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < list.recordCount(); i++) {
				text.append(list.getRecord(i).getField("FILE_NAME").getString()).append('@')
						.append(list.getRecord(i).getField("VER_NUM").getString()).append(' ');
			}
			assertTrue(text.toString().contains("a.jar@1.0.3") && text.toString().contains("b.jar@1.0.2")
					&& list.recordCount() == 2, text.toString());

			// From 1.0.2 on nothing must be installed.
			assertTrue(check.checkVersion("1.0.2", "1.0.3", info, files, error), error.value);
			// Only 1.0.3 lies after 1.0.2, and it does not require an upgrade, so upgradeRequired
			// is false.
			assertFalse((Boolean) ((Map<String, Object>) info.value).get("upgradeRequired"));
		}
	}
}
