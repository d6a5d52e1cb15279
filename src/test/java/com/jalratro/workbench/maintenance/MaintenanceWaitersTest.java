/*
 * Checks the rules beneath the maintenance screens by calling the services through stubs of a
 * signed-in TestServer. Every call returns a boolean and reports through VariantHolder
 * out-parameters: one holder gets the error text, others get lists, records or streams, and the
 * same holders are reused within a test. Upgrade scripts are written into the temporary directory
 * and found through the launch.directory property, set for the one test that needs it and restored
 * afterwards. Licensed services are tried first on a server without the licence and then on one
 * started with it.
 */
package com.jalratro.workbench.maintenance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteInputStream;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.maintenance.intf.SysCreator;
import com.jalratro.workbench.maintenance.intf.SysDataGuard;
import com.jalratro.workbench.maintenance.intf.SysDatabase;
import com.jalratro.workbench.maintenance.intf.SysFile;
import com.jalratro.workbench.maintenance.intf.SysServerFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules beneath the maintenance jobs, through the waiters as the screens call
 * them: which upgrade scripts run in which order, what backup and restore do on H2, the switch and
 * option rules of the initialisation, the licence checks of the data archive and the file centre
 * and the paths the server file browser keeps to.
 */
public class MaintenanceWaitersTest {

	/**
	 * A fresh temporary directory per test, for scripts, backup paths, archives and files.
	 */
	@TempDir
	Path dir;

	/**
	 * A script for another DBMS, written beside the H2 scripts to show it is not listed here.
	 */
	private static final String MSSQL_SCRIPT = "MSSQL$1.0.0$1.0.1.dbu";

	/**
	 * Writes an upgrade script, or any other file, into the temporary directory under the given
	 * name.
	 */
	private void script(String name, String text) throws Exception {
		Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void upgradeScriptsRunInOrderUpToTheTarget() throws Exception {
		// The first script starts with a # line and holds two statements; the second splits one
		// statement over two lines.
		script("H2$1.0.0$1.0.1.dbu", "# first\nCREATE TABLE UPG_NOTE (NOTE VARCHAR(20))\n/\nINSERT INTO UPG_NOTE VALUES ('one')\n/\n");
		script("H2$1.0.1$1.0.2.dbu", "INSERT INTO UPG_NOTE\nVALUES ('two')\n/\n");
		script("H2$1.0.2$1.0.3.dbu", "INSERT INTO UPG_NOTE VALUES ('three')\n/\n");
		script(MSSQL_SCRIPT, "SELECT TOP 1 * FROM SYS_PARAMETER\n/\n");
		// A .dbu file whose name does not follow the DBMS$from$to pattern, never listed.
		script("notes.dbu", "not a task");
		String before = System.getProperty("launch.directory");
		System.setProperty("launch.directory", dir.toString());
		try (TestServer wb = new TestServer("upgradeOrder").signIn()) {
			SysDatabase db = wb.stub(SysDatabase.class);
			VariantHolder<Object> tasks = new VariantHolder<Object>();
			VariantHolder<String> error = new VariantHolder<String>();
			// Before the test sets a target version the task list is empty; error.value is the
			// message the assertion shows on failure.
			assertTrue(db.listUpgradeTask(tasks, error), error.value);
			assertArrayEquals(new String[0], (String[]) tasks.value);

			wb.setParameter("DATABASE_TARGET_VERSION", "1.0.3");
			assertTrue(db.listUpgradeTask(tasks, error), error.value);
			// The H2 steps are listed by the version each leads to, in order; the MSSQL script and
			// notes.dbu are not.
			assertArrayEquals(new String[] { "1.0.1", "1.0.2", "1.0.3" }, (String[]) tasks.value);

			// Up to the chosen version, that one included.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("TARGET_VERSION", "1.0.2");
			// TARGET_VERSION 1.0.2 runs the first two scripts: 'one' then 'two' make two rows, and
			// the version becomes 1.0.2.
			assertTrue(db.upgrade(params, error), error.value);
			assertEquals("1.0.2", wb.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'DATABASE_VERSION'"));
			assertEquals(2, wb.queryInt("SELECT COUNT(*) FROM UPG_NOTE"));
			assertTrue(db.listUpgradeTask(tasks, error), error.value);
			// Only the step to 1.0.3 is left.
			assertArrayEquals(new String[] { "1.0.3" }, (String[]) tasks.value);

			// A failing statement stops the task, names it and leaves the version.
			script("H2$1.0.2$1.0.3.dbu", "INSERT INTO NO_SUCH_TABLE VALUES (1)\n/\n");
			// Empty params upgrade toward the configured target, 1.0.3, which reaches the replaced
			// failing script.
			assertFalse(db.upgrade(new HashMap<String, String>(), error));
			assertTrue(error.value.contains("SQL: INSERT INTO NO_SUCH_TABLE"), error.value);
			assertEquals("1.0.2", wb.queryString("SELECT PARM_VAL FROM SYS_PARAMETER WHERE PARM_ID = 'DATABASE_VERSION'"));

			// A target no script reaches is a broken list.
			wb.setParameter("DATABASE_TARGET_VERSION", "1.0.5");
			assertFalse(db.listUpgradeTask(tasks, error));
			assertEquals("The database upgrade list is broken.", error.value);
		} finally {
			// Restores launch.directory whether or not the test passed.
			if (before == null) {
				System.clearProperty("launch.directory");
			} else {
				System.setProperty("launch.directory", before);
			}
		}
	}

	@Test
	public void backupAndRestoreOnH2OnlyCheckThePrivilege() throws Exception {
		try (TestServer wb = new TestServer("backupH2").signIn()) {
			HashMap<String, String> params = new HashMap<String, String>();
			File file = dir.resolve("workbench.bak").toFile();
			params.put("DATA_FILE", file.getPath());
			VariantHolder<String> error = new VariantHolder<String>();
			SysDatabase db = wb.stub(SysDatabase.class);
			// On H2 both calls succeed for the administrator, and no backup file is written.
			assertTrue(db.backup(params, error), error.value);
			assertTrue(db.restore(params, error), error.value);
			assertFalse(file.exists());

			wb.addUser(901, "U901", "Clerk", "pw");
			// The stub is built on the clerk's own session, not wb.stub, so the calls run as that
			// user, who lacks the privilege.
			SysDatabase clerk = (SysDatabase) new RMIProxy(wb.signIn("U901", "pw")).newStub(SysDatabase.class);
			assertFalse(clerk.backup(params, error));
			// The refusal comes with a message.
			assertTrue(error.value.length() > 0);
			assertFalse(clerk.restore(params, error));
		}
	}

	/**
	 * Builds the initialisation options under the keys the service reads, each flag boxed as a
	 * Boolean.
	 */
	private static HashMap<String, Object> options(boolean transaction, boolean currentData, boolean document) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("resetTransaction", transaction);
		p.put("resetCurrentData", currentData);
		p.put("resetDocument", document);
		return p;
	}

	@Test
	public void initialisationNeedsTheSwitchAndNestedOptions() throws Exception {
		try (TestServer wb = new TestServer("initRules").signIn()) {
			SysCreator creator = wb.stub(SysCreator.class);
			VariantHolder<String> error = new VariantHolder<String>();
			// INITIALIZATION_ALLOWED is not set yet, so even a valid set of options is refused.
			assertFalse(creator.initialize(options(true, false, false), error));
			assertEquals("The initialization is not allowed.", error.value);

			wb.setParameter("INITIALIZATION_ALLOWED", "T");
			// Current data without transactions is refused, and documents without current data
			// too: each option needs the one before it.
			assertFalse(creator.initialize(options(false, true, false), error));
			assertFalse(creator.initialize(options(true, false, true), error));

			// Twice in a row (this run and the documents run below) with the SYS_CREATE checkpoint on;
			// each restarts the audit numbers.
			assertTrue(creator.initialize(options(true, false, false), error), error.value);
			// Documents: the units, users and personnel go, HQ and SA are built again (no password).
			wb.addUser(902, "U902", "Clerk", "pw");
			// A queued message the full run should remove.
			wb.execute("INSERT INTO SMS_QUEUE (UNIT_ID, SMS_ID, TO_NUM) VALUES (1, 1, '13800000000')");
			assertTrue(creator.initialize(options(true, true, true), error), error.value);
			assertEquals(0, wb.queryInt("SELECT COUNT(*) FROM SMS_QUEUE"));
			// One user is left, joined to the personnel code SA.
			assertEquals("1|1|SA", wb.queryString("SELECT COUNT(*) || '|' || MIN(U.USER_ID) || '|' || MIN(P.PRSNL_CODE) FROM SYS_USER U JOIN SYS_PRSNL P ON P.PRSNL_ID = U.USER_ID"));
			assertEquals("HQ", wb.queryString("SELECT DOMAIN_ID FROM SYS_DOMAIN"));
			// The audit holds only the run's own SYS_CREATE record, numbered 1.
			assertEquals("1|SYS_CREATE", wb.queryString("SELECT AUDIT_ID || '|' || CKP_ID FROM SYS_AUDIT"));
			// SA signs in with an empty password afterwards.
			wb.signIn("SA", "");
		}
	}

	@Test
	public void theDataArchiveNeedsItsLicenceAndTravelsBack() throws Exception {
		String archive = dir.resolve("archive").toString();
		// Only the SYS_AUDIT group is exported and imported.
		String[] groups = { "SYS_AUDIT" };
		HashMap<String, Object> params = new HashMap<String, Object>();
		VariantHolder<String> error = new VariantHolder<String>();
		try (TestServer plain = new TestServer("noDataGuard").signIn()) {
			// Without SYSTEM.DATA-GUARD in the licence, export and import are both refused with
			// the same message.
			assertFalse(plain.stub(SysDataGuard.class).exportData(archive, params, groups, error));
			assertEquals("This function is not granted by the licence.", error.value);
			assertFalse(plain.stub(SysDataGuard.class).importData(archive, params, groups, error));
		}
		try (TestServer wb = new TestServer("dataGuard").license("SYSTEM.DATA-GUARD").signIn()) {
			SysDataGuard guard = wb.stub(SysDataGuard.class);
			VariantHolder<Object> list = new VariantHolder<Object>(new RecordSet());
			assertTrue(guard.listExportable(list, error), error.value);
			// Three exportable groups are offered.
			assertEquals(3, ((RecordSet) list.value).recordCount());

			wb.execute("INSERT INTO SYS_AUDIT (UNIT_ID, AUDIT_ID, CKP_ID, OP_TIME, OP_CNT) VALUES (1, 1, 'A', CURRENT_TIMESTAMP, 'kept')");
			// Stamped far outside the window set below, so this row is not exported.
			wb.execute("INSERT INTO SYS_AUDIT (UNIT_ID, AUDIT_ID, CKP_ID, OP_TIME, OP_CNT) VALUES (1, 2, 'A', TIMESTAMP '2001-01-01 00:00:00', 'too old')");
			// Exported in batches of one row, each batch to a file of its own.
			wb.execute("INSERT INTO SYS_AUDIT (UNIT_ID, AUDIT_ID, CKP_ID, OP_TIME, OP_CNT) VALUES (1, 3, 'B', CURRENT_TIMESTAMP, 'kept too')");
			// Rows 1 and 3 fall in the window, so a limit of one row gives two batches.
			wb.setParameter("DATA_ARCHIVE_MAX_ROWS", "1");
			// Both the date and the time window run from today's midnight to the next midnight.
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			params.put("FROM_TIME", day.getTime());
			params.put("FROM_DATE", day.getTime());
			params.put("TO_DATE", day.getTime());
			day.add(Calendar.DATE, 1);
			params.put("TO_TIME", day.getTime());
			params.put("HALT_ON_ERROR", Boolean.TRUE);
			assertTrue(guard.exportData(archive, params, groups, error), error.value);
			// A second export into the same, now filled, directory is refused.
			assertFalse(guard.exportData(archive, params, groups, error), "the archive directory is not empty");

			// Changing every row and deleting row 2 lets the import show what it puts back.
			wb.execute("UPDATE SYS_AUDIT SET OP_CNT = 'changed'");
			wb.execute("DELETE FROM SYS_AUDIT WHERE AUDIT_ID = 2");
			VariantHolder<Object> info = new VariantHolder<Object>(new HashMap<String, Object>());
			VariantHolder<Object> content = new VariantHolder<Object>(new RecordSet());
			// getArchive reads the archive's system id and the groups it holds without importing.
			assertTrue(guard.getArchive(archive, info, content, error), error.value);
			assertEquals("HQ", ((HashMap<?, ?>) info.value).get("SYSTEM_ID"));
			assertEquals("SYS_AUDIT", ((RecordSet) content.value).getRecord(0).getField("DATA_ID").getString());
			HashMap<String, Object> importOptions = new HashMap<String, Object>();
			importOptions.put("HALT_ON_ERROR", Boolean.TRUE);
			importOptions.put("REQUIRED_TX", Boolean.TRUE);
			assertTrue(guard.importData(archive, importOptions, groups, error), error.value);
			// Rows 1 and 3 get their exported text back; row 2 was never exported, so it stays
			// deleted and one A row is left.
			assertEquals("kept", wb.queryString("SELECT OP_CNT FROM SYS_AUDIT WHERE AUDIT_ID = 1"));
			assertEquals(1, wb.queryInt("SELECT COUNT(*) FROM SYS_AUDIT WHERE CKP_ID = 'A'"));
			assertEquals("kept too", wb.queryString("SELECT OP_CNT FROM SYS_AUDIT WHERE AUDIT_ID = 3"));
		}
	}

	@Test
	public void theFileCentreNeedsItsLicence() throws Exception {
		VariantHolder<String> error = new VariantHolder<String>();
		RemoteInputStream text = new RemoteInputStream(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8)));
		try (TestServer plain = new TestServer("noFileCentre").signIn()) {
			// Without SYSTEM.FILE the upload is refused by the licence check.
			assertFalse(plain.stub(SysFile.class).upload(true, "a.txt", text, error));
			assertEquals("This function is not granted by the licence.", error.value);
		}
		try (TestServer wb = new TestServer("fileCentre").license("SYSTEM.FILE").signIn()) {
			// The file centre keeps its files in the temporary directory.
			wb.setParameter("FILE_SERVICE_PATH", dir.toString());
			SysFile files = wb.stub(SysFile.class);
			assertTrue(files.upload(true, "a.txt", text, error), error.value);
			// A name that leads out of the directory is refused.
			assertFalse(files.upload(true, "../escape.txt", text, error));
			VariantHolder<Object> list = new VariantHolder<Object>();
			// The *.txt pattern lists a.txt, the one file uploaded.
			assertTrue(files.list(true, "*.txt", list, error), error.value);
			assertEquals("a.txt", ((RecordSet) list.value).getRecord(0).getField("FILE_NAME").getString());
			VariantHolder<RemoteInputStream> in = new VariantHolder<RemoteInputStream>();
			assertTrue(files.download(true, "a.txt", in, error), error.value);
			assertEquals("hello", new String(in.value.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(files.delete(true, "a.txt", error), error.value);
			// The file is already gone, so a second delete fails.
			assertFalse(files.delete(true, "a.txt", error));
		}
	}

	@Test
	public void theServerFileBrowserKeepsToItsRoots() throws Exception {
		try (TestServer wb = new TestServer("serverFiles").signIn()) {
			Files.createDirectories(dir.resolve("logs"));
			Files.write(dir.resolve("logs/server.log"), "started".getBytes(StandardCharsets.UTF_8));
			Files.write(dir.resolve("logs/server.txt"), "x".getBytes(StandardCharsets.UTF_8));
			SysServerFileSystem fs = wb.stub(SysServerFileSystem.class);
			VariantHolder<String[]> roots = new VariantHolder<String[]>();
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(fs.listRoot(roots, error), error.value);
			// Before the test sets SERVER_FILE_SYSTEM_ROOTS, no roots are listed.
			assertEquals(0, roots.value.length);

			String root = dir.toString();
			// Roots are separated by semicolons; the empty entry and the repeat are dropped,
			// leaving one root.
			wb.setParameter("SERVER_FILE_SYSTEM_ROOTS", root + ";;" + root);
			assertTrue(fs.listRoot(roots, error), error.value);
			assertArrayEquals(new String[] { root }, roots.value);
			VariantHolder<Object> list = new VariantHolder<Object>();
			// The path is the root plus segments below it; *.log matches server.log but not
			// server.txt.
			assertTrue(fs.listFile(root, new String[] { "logs" }, "*.log", list, error), error.value);
			assertEquals(1, ((RecordSet) list.value).recordCount());
			assertEquals("server.log", ((RecordSet) list.value).getRecord(0).getField("FILE_NAME").getString());
			// A .. segment and a directory that is not itself a listed root are both refused.
			assertFalse(fs.listFile(root, new String[] { ".." }, null, list, error));
			assertFalse(fs.listFile(dir.resolve("logs").toString(), new String[0], null, list, error), "not a root");

			VariantHolder<RemoteInputStream> in = new VariantHolder<RemoteInputStream>();
			assertTrue(fs.downloadFile(root, new String[] { "logs" }, "server.log", in, error), error.value);
			assertEquals("started", new String(in.value.readAllBytes(), StandardCharsets.UTF_8));
			// A file name that climbs out of the directory is refused as well.
			assertFalse(fs.downloadFile(root, new String[] { "logs" }, "../../x", in, error));
		}
	}
}
