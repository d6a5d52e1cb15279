/*
 * Opens maintenance screens through MasterScreens as the menu does and works them as a user would.
 * A test types into named fields, runs named actions, waits for the frame to go idle and answers
 * the message dialog a job ends with, checking its text. Each test opens and closes its own
 * MasterScreens and also checks the database through s.server.
 */
package com.jalratro.workbench.maintenance;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dbswing.JdbTable;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.maintenance.client.SysBackupFrame;
import com.jalratro.workbench.maintenance.client.SysCreatorFrame;
import com.jalratro.workbench.maintenance.client.SysDataExportFrame;
import com.jalratro.workbench.maintenance.client.SysDatabaseUpgraderFrame;
import com.jalratro.workbench.maintenance.client.SysFileCenterFrame;
import com.jalratro.workbench.maintenance.client.SysRestoreFrame;
import com.jalratro.workbench.maintenance.client.SysServerFileSystemFrame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maintenance jobs in their screens, opened as the menu opens them and used as
 * a user uses them: backup and restore on H2, an upgrade to a chosen version, an initialisation,
 * the licence refusals of the data archive and the file centre, and the server file browser.
 */
public class MaintenanceScreensTest {

	/**
	 * A fresh temporary directory per test, for the backup file, the upgrade scripts, the archive
	 * target and the browsed server files.
	 */
	@TempDir
	Path dir;

	@Test
	public void backupAndRestoreAskForTheFileOfTheirDbms() throws Exception {
		try (MasterScreens s = MasterScreens.start("backupScreens")) {
			SysBackupFrame backup = s.launch(SysBackupFrame.class, null, null);
			// On H2 neither the Access nor the SQL Server field is read: the file is always missing.
			type(backup, "accessFileField", dir.resolve("wb.bak").toString());
			perform(backup, "backupAction");
			// answer presses OK on the message shown and returns its text, compared here in full.
			assertEquals("A data file is required.", answer(JOptionPane.OK_OPTION));
			// Restore is refused the same way, with no file typed at all.
			SysRestoreFrame restore = s.launch(SysRestoreFrame.class, null, null);
			perform(restore, "restoreAction");
			assertEquals("A data file is required.", answer(JOptionPane.OK_OPTION));
		}
	}

	@Test
	public void theDatabaseIsUpgradedToTheChosenVersion() throws Exception {
		// Each script's name gives the DBMS and the versions it leads from and to, and each
		// statement ends with a line holding a slash; these two lead from 1.0.0 to 1.0.2.
		Files.write(dir.resolve("H2$1.0.0$1.0.1.dbu"), "CREATE TABLE UPG_NOTE (NOTE VARCHAR(20))\n/\n".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("H2$1.0.1$1.0.2.dbu"), "INSERT INTO UPG_NOTE VALUES ('two')\n/\n".getBytes(StandardCharsets.UTF_8));
		// The upgrader finds its scripts through the launch.directory property; its old value is
		// kept so finally can put it back.
		String before = System.getProperty("launch.directory");
		System.setProperty("launch.directory", dir.toString());
		try (MasterScreens s = MasterScreens.start("upgradeScreen")) {
			SysDatabaseUpgraderFrame frame = s.launch(SysDatabaseUpgraderFrame.class, null, null);
			// No target version is set yet, so no step applies.
			perform(frame, "updateAction");
			assertEquals("No new version was found.", answer(JOptionPane.OK_OPTION));
			frame.dispose();

			// A target of 1.0.2 makes both steps available; a new frame is launched so it lists
			// them.
			s.server.setParameter("DATABASE_TARGET_VERSION", "1.0.2");
			SysDatabaseUpgraderFrame upgrader = s.launch(SysDatabaseUpgraderFrame.class, null, null);
			JList<?> versions = field(upgrader, "versionList");
			JCheckBox all = field(upgrader, "selectAllBox");
			onEdt(() -> {
				// Clearing select-all leaves the choice to the version list, where nothing is
				// selected yet.
				all.setSelected(false);
				return null;
			});
			// Neither all nor a version chosen: nothing runs.
			perform(upgrader, "updateAction");
			// idle waits for the job to end, so the unchanged version 1.0.0 shows nothing ran.
			idle(upgrader);
			assertEquals("1.0.0", s.server.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'DATABASE_VERSION'"));
			onEdt(() -> {
				// Choosing only the first entry, 1.0.1, runs the first script alone.
				versions.setSelectedIndex(0);
				return null;
			});
			perform(upgrader, "updateAction");
			assertEquals("The update is done.", answer(JOptionPane.OK_OPTION));
			assertEquals("1.0.1", onEdt(() -> ((JTextField) field(upgrader, "versionField")).getText()));
			assertEquals("1.0.1", s.server.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'DATABASE_VERSION'"));
			// UPG_NOTE exists but is empty: the script that creates it ran, the insert belongs to
			// the 1.0.2 step.
			assertEquals(0, s.server.queryInt("SELECT COUNT(*) FROM UPG_NOTE"));
		} finally {
			// Restores launch.directory whether or not the test passed, so other tests see it as
			// before.
			if (before == null) {
				System.clearProperty("launch.directory");
			} else {
				System.setProperty("launch.directory", before);
			}
		}
	}

	@Test
	public void theSystemIsInitialisedOnceAllowed() throws Exception {
		try (MasterScreens s = MasterScreens.start("initScreen")) {
			// An audit row under checkpoint A shows later whether the initialisation ran.
			s.server.execute("INSERT INTO SYS_AUDIT (UNIT_ID, AUDIT_ID, CKP_ID, OP_TIME) VALUES (1, 1, 'A', CURRENT_TIMESTAMP)");
			SysCreatorFrame frame = s.launch(SysCreatorFrame.class, null, null);
			perform(frame, "executeAction");
			// No option is ticked yet.
			assertEquals("Choose at least one initialization option.", answer(JOptionPane.OK_OPTION));
			onEdt(() -> {
				((JCheckBox) field(frame, "resetCurrentDataCheckBox")).setSelected(true);
				return ((JCheckBox) field(frame, "resetTransactionCheckBox")).isSelected();
			});
			perform(frame, "executeAction");
			// With INITIALIZATION_ALLOWED not set, the job is refused and the audit row stays.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("The initialization is not allowed."));
			assertEquals(1, s.server.queryInt("SELECT COUNT(*) FROM SYS_AUDIT WHERE CKP_ID = 'A'"));

			s.server.setParameter("INITIALIZATION_ALLOWED", "T");
			// The same options now run, and the audit row is gone.
			perform(frame, "executeAction");
			assertEquals("The system initialization is done.", answer(JOptionPane.OK_OPTION));
			assertEquals(0, s.server.queryInt("SELECT COUNT(*) FROM SYS_AUDIT WHERE CKP_ID = 'A'"));
		}
	}

	@Test
	public void theDataArchiveAndTheFileCentreAreRefusedWithoutLicence() throws Exception {
		try (MasterScreens s = MasterScreens.start("licensedScreens")) {
			SysDataExportFrame export = s.launch(SysDataExportFrame.class, null, null);
			type(export, "directoryField", dir.resolve("archive").toString());
			perform(export, "exportAction");
			// With no data group ticked in the tree, the export is refused with a message
			// mentioning Data.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("Data"));
			JTree tree = field(export, "dataTree");
			CheckTreeManager checks = field(export, "checkTreeManager");
			onEdt(() -> {
				TreeNode root = (TreeNode) tree.getModel().getRoot();
				// Ticks the root's first group through the check tree's selection model.
				checks.getSelectionModel().addSelectionPath(new TreePath(new Object[] { root, root.getChildAt(0) }));
				return null;
			});
			perform(export, "exportAction");
			// With a group chosen the export reaches the licence check, which this server does not
			// pass.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("not granted by the licence"));

			SysFileCenterFrame files = s.launch(SysFileCenterFrame.class, null, null);
			// The file centre is refused on its first refresh for the same reason.
			perform(files, "refreshAction");
			assertTrue(answer(JOptionPane.OK_OPTION).contains("not granted by the licence"));
		}
	}

	@Test
	public void serverFilesAreBrowsed() throws Exception {
		Files.createDirectories(dir.resolve("logs"));
		Files.write(dir.resolve("logs/a.log"), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("logs/b.log"), "second".getBytes(StandardCharsets.UTF_8));
		try (MasterScreens s = MasterScreens.start("serverFiles")) {
			// The temporary directory is the only browsable root.
			s.server.setParameter("SERVER_FILE_SYSTEM_ROOTS", dir.toString());
			SysServerFileSystemFrame frame = s.launch(SysServerFileSystemFrame.class, null, null);
			JTree tree = field(frame, "directoryTree");
			onEdt(() -> {
				TreeNode root = (TreeNode) tree.getModel().getRoot();
				TreeNode top = root.getChildAt(0);
				// Selecting the root's first child, the one configured root, lists its contents on
				// the worker.
				tree.setSelectionPath(new TreePath(new Object[] { root, top }));
				return null;
			});
			idle(frame);
			JdbTable list = field(frame, "listTable");
			// Only the logs directory sits directly under the root, flagged T in IS_PATH; the two
			// log files inside it are not listed.
			assertEquals("logs|T", rows(list.getDataSet(), "FILE_NAME", "IS_PATH").trim());
		}
	}
}
