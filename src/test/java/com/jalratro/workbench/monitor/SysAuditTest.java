/*
 * Exercises the audit trail end to end against a test server. Phrase and checkpoint deletions
 * write SYS_AUDIT rows, and the audit log screen shows them only in its global view. The SysAudit
 * service decides on each call whether the checkpoint and the caller's unit switch allow a row.
 * The checkpoint screen and the per-unit switch dialog save their Yes/No columns back as T/F. Each
 * test starts its own named server or screen harness in try-with-resources, sets data up with
 * direct SQL and checks it with direct queries, so no state passes between tests.
 */
package com.jalratro.workbench.monitor;

import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.row;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.config.intf.SysPhrase;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.monitor.client.SysAuditFrame;
import com.jalratro.workbench.monitor.client.SysCheckpointFrame;
import com.jalratro.workbench.monitor.client.SysUnitCheckpointDialog;
import com.jalratro.workbench.monitor.intf.SysAudit;
import com.jalratro.workbench.monitor.intf.SysCheckpoint;
import com.jalratro.workbench.security.client.SysDomainFrame;

import java.math.BigDecimal;

import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The audit trail the waiters write, the audit log screen (own
 * unit and global), the checkpoints and the per-unit switches opened from the domain screen.
 */
public class SysAuditTest {

	@Test
	public void deletionsAreAuditedAndShownInTheAuditLog() throws Exception {
		try (MasterScreens s = MasterScreens.start("auditLog")) {
			// The two phrases are inserted directly so that removing them through the service, not
			// through a screen, is what produces the audit rows.
			s.server.execute("INSERT INTO SYS_PHRASE (PH_TYPE, DESCRIPTION) VALUES ('GREETING', 'Greetings'), ('FAREWELL', 'Farewells')");
			SysPhrase phrases = s.server.stub(SysPhrase.class);
			VariantHolder<String> message = new VariantHolder<String>();
			// remove reports failure as false with its reason in message; passing message.value as
			// the assertion text shows that reason if the call fails.
			assertTrue(phrases.remove("GREETING", message), message.value);
			assertTrue(phrases.remove("FAREWELL", message), message.value);
			// Not kept per unit: both entries are logged under the global unit.
			assertEquals("0|SYS_PHRASE_DELETE|Delete phrase: FAREWELL\n0|SYS_PHRASE_DELETE|Delete phrase: GREETING\n",
					s.rows("SELECT UNIT_ID, CKP_ID, OP_CNT FROM SYS_AUDIT ORDER BY OP_CNT"));

			// The frame first shows only the signed-in unit's entries, and both rows sit under
			// unit 0, so the first refresh lists nothing.
			SysAuditFrame frame = s.launch(SysAuditFrame.class, null, null);
			DataSet audits = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// The row count is read through onEdt so that it is taken on the Swing event thread,
			// after idle has let the refresh finish.
			assertEquals(0, onEdt(audits::getRowCount));
			JToggleButton global = field(frame, "globalToggle");
			// doClick is run on the event thread, as Swing components expect; the lambda returns
			// null because onEdt is used here in its value-returning form.
			onEdt(() -> {
				global.doClick();
				return null;
			});
			tool(frame, "REFRESH");
			idle(frame);
			// The screen lists the rows in the order the two removals were made, GREETING first,
			// unlike the alphabetical ORDER BY OP_CNT above; USER_CODE is SA, the signed-in user.
			assertEquals("Delete phrase: GREETING|SA\nDelete phrase: FAREWELL|SA\n", rows(audits, "OP_CNT", "USER_CODE"));
		}
	}

	@Test
	public void checkpointsAndUnitSwitchesDecideWhatIsAudited() throws Exception {
		// The default sign-in here belongs to unit 1, as the written unit of ONE below shows once
		// that unit has its own switch.
		try (TestServer server = new TestServer("auditRules").signIn()) {
			SysAudit audit = server.stub(SysAudit.class);
			// audit returns null when nothing is written, otherwise an Object[] of the unit the
			// entry went under and its AUDIT_ID; the argument array {HQ, U1} ends up in the stored
			// text as 'User U1@HQ deleted'.
			Object[] written = (Object[]) audit.audit(null, "SYS_USER_DELETE", new Object[] { "HQ", "U1" });
			// ZERO because this checkpoint is not yet kept per unit, so the entry is logged under
			// the global unit.
			assertEquals(BigDecimal.ZERO, written[0]);
			assertEquals("User U1@HQ deleted", server.queryString("SELECT OP_CNT FROM SYS_AUDIT WHERE AUDIT_ID = ?", written[1]));
			// An unknown checkpoint id writes nothing and yields null rather than an exception.
			assertNull(audit.audit(null, "NO_SUCH_CHECKPOINT", "x"));

			server.execute("UPDATE SYS_CKP SET ENABLED = 'F' WHERE CKP_ID = 'SYS_USER_DELETE'");
			// With the checkpoint off and no per-unit keeping, U2 is refused.
			assertNull(audit.audit(null, "SYS_USER_DELETE", new Object[] { "HQ", "U2" }));

			// Kept per unit: the unit's own switch wins over the checkpoint's, and the entry is
			// logged under the caller's unit.
			server.execute("UPDATE SYS_CKP SET UNIT_ENABLED = 'T' WHERE CKP_ID = 'SYS_USER_DELETE'");
			// Now kept per unit, but unit 1 has no SYS_UNIT_CKP row, so it follows the checkpoint,
			// which is still off: U3 is refused.
			assertNull(audit.audit(null, "SYS_USER_DELETE", new Object[] { "HQ", "U3" }));
			server.execute("INSERT INTO SYS_UNIT_CKP (UNIT_ID, CKP_ID, ENABLED) VALUES (1, 'SYS_USER_DELETE', 'T')");
			// Unit 1's own T overrides the checkpoint's F, so U4 is written and logged under unit
			// 1.
			written = (Object[]) audit.audit(null, "SYS_USER_DELETE", new Object[] { "HQ", "U4" });
			assertEquals(BigDecimal.ONE, written[0]);
			server.execute("UPDATE SYS_CKP SET ENABLED = 'T' WHERE CKP_ID = 'SYS_USER_DELETE'");
			server.execute("UPDATE SYS_UNIT_CKP SET ENABLED = 'F' WHERE UNIT_ID = 1");
			// The reverse case, with the checkpoint on and unit 1 switched off: the unit wins and
			// U5 is refused.
			assertNull(audit.audit(null, "SYS_USER_DELETE", new Object[] { "HQ", "U5" }));
			// Another unit without a switch of its own follows the checkpoint.
			assertEquals(new BigDecimal(7), ((Object[]) audit.audit(new BigDecimal(7), "SYS_USER_DELETE", new Object[] { "HQ", "U6" }))[0]);
			// Only U1, U4 and U6 were written, and U2, U3 and U5 were refused; sorting by the text
			// happens to match the order written.
			assertEquals("User U1@HQ deleted\nUser U4@HQ deleted\nUser U6@HQ deleted\n",
					rowsOf(server, "SELECT OP_CNT FROM SYS_AUDIT ORDER BY OP_CNT"));

			// The global list needs its own privilege.
			RecordSet listed = new TransientRecordSet();
			// As with the other list calls in these tests, the result holder starts out holding an
			// empty record set.
			VariantHolder<Object> result = new VariantHolder<Object>(listed);
			VariantHolder<String> message = new VariantHolder<String>();
			// No privilege row is inserted for CLERK, unlike KEEPER in the last test, so the
			// global-list privilege is missing.
			server.addUser(50, "CLERK", "Clerk", "pw");
			// A stub built on the clerk's own session makes the service check the call against
			// CLERK, not the administrator.
			SysAudit clerks = (SysAudit) new RMIProxy(server.signIn("CLERK", "pw")).newStub(SysAudit.class);
			// A refusal comes back as false plus a non-empty reason, not as an exception.
			assertFalse(clerks.listAll(null, result, message));
			assertTrue(message.value.length() > 0);
		}
	}

	@Test
	public void checkpointsAreSwitchedInTheirScreen() throws Exception {
		try (MasterScreens s = MasterScreens.start("checkpoints")) {
			SysCheckpointFrame frame = s.launch(SysCheckpointFrame.class, null, null);
			DataSet checkpoints = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// row gives the index of the record with that CKP_ID, which is used as the table row
			// to edit.
			int phrase = row(checkpoints, "CKP_ID", "SYS_PHRASE_DELETE");
			// The grid edits the *_DESC display columns as Yes/No, and the save stores them as T/F
			// in ENABLED and UNIT_ENABLED.
			cell(table(frame, "listTable"), phrase, "ENABLED_DESC", "No");
			cell(table(frame, "listTable"), row(checkpoints, "CKP_ID", "SYS_CODE_DELETE"), "UNIT_ENABLED_DESC", "Yes");
			tool(frame, "SAVE");
			idle(frame);
			// Only the edited columns changed: SYS_CODE_DELETE now has UNIT_ENABLED T, and
			// SYS_PHRASE_DELETE has ENABLED F; each row's other column keeps the value it already
			// had.
			assertEquals("SYS_CODE_DELETE|T|T\nSYS_PHRASE_DELETE|F|F\n",
					s.rows("SELECT CKP_ID, UNIT_ENABLED, ENABLED FROM SYS_CKP WHERE CKP_ID IN ('SYS_PHRASE_DELETE', 'SYS_CODE_DELETE') ORDER BY 1"));

			// A new checkpoint without its switches is refused.
			tool(frame, "NEW");
			// After NEW the data set's current row is the added record, so getRow gives the index
			// to edit.
			int added = onEdt(checkpoints::getRow);
			cell(table(frame, "listTable"), added, "CKP_ID", "MY_CHECK");
			cell(table(frame, "listTable"), added, "DESCRIPTION", "My check {0}");
			tool(frame, "SAVE");
			// answer presses OK on the message box and returns its text, which names the missing
			// Unit enabled value.
			assertTrue(answer(JOptionPane.OK_OPTION).contains("A value is required for Unit enabled"));
			cell(table(frame, "listTable"), added, "UNIT_ENABLED_DESC", "No");
			cell(table(frame, "listTable"), added, "ENABLED_DESC", "Yes");
			tool(frame, "SAVE");
			idle(frame);
			// Joining both columns into one string lets a single comparison check both switches.
			assertEquals("F|T", s.value("SELECT UNIT_ENABLED || '|' || ENABLED FROM SYS_CKP WHERE CKP_ID = 'MY_CHECK'"));
		}
	}

	@Test
	public void deletingACheckpointWhoseIdWasChangedAuditsTheDeletedOne() throws Exception {
		try (MasterScreens s = MasterScreens.start("checkpointDeleteAudit")) {
			// MY_OLD is inserted as an already saved row, so the rename below changes a stored
			// record rather than a new one.
			s.server.execute("INSERT INTO SYS_CKP (CKP_ID, DESCRIPTION, UNIT_ENABLED, ENABLED, ACP_TYPE)"
					+ " VALUES ('MY_OLD', 'My check {0}', 'F', 'T', 'SYS')");
			SysCheckpointFrame frame = s.launch(SysCheckpointFrame.class, null, null);
			DataSet checkpoints = field(frame, "dataSet");
			tool(frame, "REFRESH");
			idle(frame);
			// The saved MY_OLD is renamed to MY_NEW, then deleted: the checkpoint deleted is MY_OLD.
			cell(table(frame, "listTable"), row(checkpoints, "CKP_ID", "MY_OLD"), "CKP_ID", "MY_NEW");
			// After the rename, the current row is moved onto the edited record, now found by its
			// new id, so that DELETE acts on it.
			go(checkpoints, "CKP_ID", "MY_NEW");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			// Nothing is left under the stored id, and the SYS_CHECKPOINT_DELETE entry names
			// MY_OLD, the id held in the database, not the edited MY_NEW.
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_CKP WHERE CKP_ID = 'MY_OLD'"));
			assertEquals("Delete checkpoint: MY_OLD", s.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = 'SYS_CHECKPOINT_DELETE'"));
		}
	}

	@Test
	public void unitSwitchesAreKeptFromTheDomainScreen() throws Exception {
		try (MasterScreens s = MasterScreens.start("unitCheckpoints")) {
			// These two checkpoints are made per-unit so that the unit dialog lists them; the test
			// then waits for exactly two rows.
			s.server.execute("UPDATE SYS_CKP SET UNIT_ENABLED = 'T' WHERE CKP_ID IN ('SYS_PHRASE_DELETE', 'SYS_CODE_DELETE')");
			SysDomainFrame domains = s.launch(SysDomainFrame.class, null, null);
			perform(domains, "refreshAction");
			idle(domains);
			// HQ is made the current domain so that the checkpoint dialog opens for it; the rows
			// it saves carry unit 1.
			go(field(domains, "masterDataSet"), "UNIT_CODE", "HQ");
			idle(domains);
			perform(domains, "checkpointAction");
			SysUnitCheckpointDialog dialog = window(SysUnitCheckpointDialog.class);
			idle(dialog);
			DataSet switches = field(dialog, "listDataSet");
			// The dialog fills its rows after it appears, so the test polls until both are
			// present.
			MasterScreens.waitFor(() -> switches.getRowCount() == 2);
			cell(table(dialog, "table"), row(switches, "CKP_ID", "SYS_PHRASE_DELETE"), "UNIT_ENABLED_DESC", "No");
			cell(table(dialog, "table"), row(switches, "CKP_ID", "SYS_CODE_DELETE"), "UNIT_ENABLED_DESC", "Yes");
			perform(dialog, "saveAction");
			idle(dialog);
			// Saving writes one SYS_UNIT_CKP row per switch for unit 1, with Yes and No stored as
			// T and F.
			assertEquals("1|SYS_CODE_DELETE|T\n1|SYS_PHRASE_DELETE|F\n", s.rows("SELECT UNIT_ID, CKP_ID, ENABLED FROM SYS_UNIT_CKP ORDER BY 2"));

			// Closing with a change not saved asks first; "no" drops it.
			cell(table(dialog, "table"), row(switches, "CKP_ID", "SYS_CODE_DELETE"), "UNIT_ENABLED_DESC", "No");
			perform(dialog, "closeAction");
			// NO drops the pending edit but still lets the dialog close.
			answer(JOptionPane.NO_OPTION);
			MasterScreens.waitFor(() -> !dialog.isShowing());
			// Still T: the dropped No was never stored.
			assertEquals("T", s.value("SELECT ENABLED FROM SYS_UNIT_CKP WHERE CKP_ID = 'SYS_CODE_DELETE'"));
			// SYS_PHRASE_DELETE is per-unit and switched off for the signed-in unit, so auditing
			// it writes nothing.
			assertNull(s.server.stub(SysAudit.class).audit(null, "SYS_PHRASE_DELETE", "X"));
		}
	}

	@Test
	public void theCheckpointRightsSufficeToSwitchACheckpoint() throws Exception {
		try (TestServer server = new TestServer("checkpointRights").signIn()) {
			server.addUser(51, "KEEPER", "Keeper", "pw");
			for (String privilege : new String[] { "SYS_CHECKPOINT_VIEW", "SYS_CHECKPOINT_MODIFY" }) {
				// KEEPER gets only the two checkpoint privileges, each for owner 1 with UNLIMITED
				// T.
				server.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (51, 1, ?, 'T')", privilege);
			}
			SysCheckpoint checkpoints = (SysCheckpoint) new RMIProxy(server.signIn("KEEPER", "pw")).newStub(SysCheckpoint.class);
			VariantHolder<Object> list = new VariantHolder<Object>(new TransientRecordSet());
			VariantHolder<String> message = new VariantHolder<String>();
			assertTrue(checkpoints.list(null, list, message), message.value);
			RecordSet listed = (RecordSet) list.value;
			// The edited record is a clone, so the listed record stays unchanged as the
			// before-image the delta carries.
			Record off = (Record) listed.getRecord(0).clone();
			off.getField("ENABLED").setString("F");
			DeltaRecordSet change = new DeltaRecordSet(listed.getFormat());
			// The delta entry gives the record index 0, the modified state, the new record and
			// then the old one.
			change.append(0, DeltaRecordSet.STATE_MODIFIED, off, listed.getRecord(0));
			assertTrue(checkpoints.flush(change, new VariantHolder<Object>(), message), message.value);
			// The first listed checkpoint, looked up by its own CKP_ID, is now stored as ENABLED
			// F.
			assertEquals("F", server.queryString("SELECT ENABLED FROM SYS_CKP WHERE CKP_ID = ?", off.getField("CKP_ID").getString()));
		}
	}

	/**
	 * Runs the query on a plain JDBC connection and returns each row's first column on its own
	 * line. No rows give an empty string, and a null column appends the text null.
	 */
	private static String rowsOf(TestServer server, String sql) throws Exception {
		StringBuilder text = new StringBuilder();
		try (java.sql.Connection c = server.jdbc(); java.sql.ResultSet r = c.createStatement().executeQuery(sql)) {
			while (r.next()) {
				text.append(r.getString(1)).append('\n');
			}
		}
		return text.toString();
	}
}
