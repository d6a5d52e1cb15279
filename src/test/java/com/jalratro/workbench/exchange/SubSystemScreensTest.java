/*
 * Drives the exchange screens against two servers: the central one, started per test through
 * MasterScreens, and a sub-system server that setup gets from SubSystems.server and teardown
 * closes. Setup writes a connection file shop.con into a new temporary directory and points the
 * launch.directory property at it, so the exchange screen's connection combo can offer "Shop S1".
 * Each test works a screen through the MasterScreens helpers (tool, type, cell, perform), waits
 * with idle or waitFor, and closes each message with answer before checking rows on either server.
 * exchangeWithShop is the exchange step shared by three tests.
 */
package com.jalratro.workbench.exchange;

import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.document.client.MasterScreens.answer;
import static com.jalratro.workbench.document.client.MasterScreens.cell;
import static com.jalratro.workbench.document.client.MasterScreens.choose;
import static com.jalratro.workbench.document.client.MasterScreens.field;
import static com.jalratro.workbench.document.client.MasterScreens.frame;
import static com.jalratro.workbench.document.client.MasterScreens.go;
import static com.jalratro.workbench.document.client.MasterScreens.idle;
import static com.jalratro.workbench.document.client.MasterScreens.perform;
import static com.jalratro.workbench.document.client.MasterScreens.rows;
import static com.jalratro.workbench.document.client.MasterScreens.table;
import static com.jalratro.workbench.document.client.MasterScreens.tool;
import static com.jalratro.workbench.document.client.MasterScreens.type;
import static com.jalratro.workbench.document.client.MasterScreens.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.MasterScreens;
import com.jalratro.workbench.exchange.client.SysDataExchangeFrame;
import com.jalratro.workbench.exchange.client.SysDataExchangeLogFrame;
import com.jalratro.workbench.exchange.client.SysDownloadControlFrame;
import com.jalratro.workbench.exchange.client.SysUploadControlFrame;
import com.jalratro.workbench.maintenance.client.SysSubSystemFrame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The exchange screens, with a sub-system served by a second server on this machine
 * (connection "shop" in the launch directory): sub-systems kept and one built through Generate;
 * download and upload control rows typed in and exchanged; the exchange log listed, and refused to
 * a user without its view right.
 */
public class SubSystemScreensTest {

	/**
	 * Unit insert run on both servers; the three parameters are id, code and name, while shared,
	 * controlling unit 1, recruitable and status are fixed.
	 */
	private static final String UNIT = "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
			+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')";

	/**
	 * Created fresh before each test and deleted after it, together with the one file written into
	 * it.
	 */
	private Path launchDirectory;
	/**
	 * Sub-system server; it must be started before the connection file is written, because the
	 * file carries its port.
	 */
	private TestServer sub;

	@BeforeEach
	public void connectionToTheSubSystem() throws Exception {
		sub = SubSystems.server("shop");
		launchDirectory = Files.createTempDirectory("exchange");
		// The alias is the text the exchange screen shows in its connection combo, which is why
		// the tests choose "Shop S1".
		Files.writeString(launchDirectory.resolve("shop.con"),
				"alias=Shop S1\nhost=127.0.0.1\nport=" + sub.service.getPort() + "\n");
		// A system property is process-wide, so teardown clears it to keep it from reaching later
		// tests.
		System.setProperty("launch.directory", launchDirectory.toString());
		// As the desktop registers its connection after sign-in.
		Consumer.getDefaultConsumer().registerEnv("CONNECTION_NAME", "local");
	}

	@AfterEach
	public void closeTheSubSystem() throws Exception {
		Consumer.getDefaultConsumer().deregisterEnv("CONNECTION_NAME");
		System.clearProperty("launch.directory");
		// The file goes first, because Files.delete throws on a directory that is not empty.
		Files.delete(launchDirectory.resolve("shop.con"));
		Files.delete(launchDirectory);
		sub.close();
	}

	@Test
	public void subSystemsAreKeptAndOneIsBuilt() throws Exception {
		try (MasterScreens s = MasterScreens.start("subSystems")) {
			// The code list entry is what lets the type combo offer "Shop" for S1.
			s.server.execute("INSERT INTO SYS_CODE_DTL (CODE_TYPE, CODE, DESCRIPTION, SEQ_NUM) VALUES ('SUBSYS_TYPE', 'SHOP', 'Shop', 1)");
			SysSubSystemFrame frame = s.launch(SysSubSystemFrame.class, null, null);
			DataSet subSystems = field(frame, "masterDataSet");

			tool(frame, "NEW");
			type(frame, "subSysNameField", "Shop one");
			tool(frame, "SAVE");
			// The first save lacks the sub-system id and is refused; OK closes the message and the
			// typed name stays for the next try.
			assertEquals("A value is required for Sub-system id.", answer(JOptionPane.OK_OPTION));
			type(frame, "subSysIdField", "S1");
			choose(frame, "subSysTypeCombo", "Shop");
			type(frame, "dataDaysField", "30");
			perform(frame, "detailNewAction");
			// The detail row links S1 to unit HQ, which is unit 1, hence the offline unit row S1|1
			// below.
			cell(table(frame, "detailTable"), 0, "UNIT_CODE", "HQ");
			tool(frame, "SAVE");
			idle(frame);
			tool(frame, "NEW");
			type(frame, "subSysIdField", "S2");
			type(frame, "subSysNameField", "Depot two");
			// S2 gets no type, so its SUBSYS_TYPE reads null below.
			tool(frame, "SAVE");
			idle(frame);
			// A change of a sub-system is registered for download to it.
			type(frame, "dataDaysField", "7");
			tool(frame, "SAVE");
			idle(frame);
			assertEquals("S1|Shop one|SHOP|30\nS2|Depot two|null|7\n",
					s.rows("SELECT SUBSYS_ID, SUBSYS_NAME, SUBSYS_TYPE, DATA_DAYS FROM SYS_SUBSYS ORDER BY SUBSYS_ID"));
			assertEquals("S1|1\n", s.rows("SELECT SUBSYS_ID, UNIT_ID FROM SYS_OFFLINE_UNIT"));
			// Only S2, the sub-system saved a second time, has a download control row; S1's first
			// save left none.
			assertEquals("S2|SYS_SUBSYSTEM|S2|S2\n", s.rows("SELECT SUBSYS_ID, OBJ_TYPE, FROM_KEY, TO_KEY FROM SYS_DCT"));

			// Generate works on the current master row, so the cursor is moved to S1 first.
			go(subSystems, "SUBSYS_ID", "S1");
			perform(frame, "generateAction");
			SysDataExchangeFrame exchange = frame(SysDataExchangeFrame.class);
			// The exchange frame fills its fields after it opens, so the test waits for the name
			// before reading the id and the domain.
			waitFor(() -> "Shop one".equals(((JTextField) field(exchange, "subsystemNameField")).getText()));
			assertEquals("S1", onEdt(() -> ((JTextField) field(exchange, "subsystemIdField")).getText()));
			// The domain combo's first item is HQ, the unit given to S1 as its detail row.
			assertEquals("HQ", onEdt(() -> ((JComboBox<?>) field(exchange, "domainIdComboBox")).getItemAt(0)));
			exchangeWithShop(exchange);
			// The exchange's own connection to the sub-system is closed again.
			waitFor(() -> sub.service.getSessions().size() == 1);

			// Ordering PARM_ID descending puts SYSTEM_ID before OFFLINE, so "S1,T" reads as
			// SYSTEM_ID S1 and OFFLINE T on the sub-system.
			assertEquals("S1,T", sub.queryString("SELECT LISTAGG(PARM_VAL, ',') WITHIN GROUP (ORDER BY PARM_ID DESC) FROM SYS_PARAMETER"
					+ " WHERE PARM_ID IN ('SYSTEM_ID', 'OFFLINE')"));
			assertEquals("HQ", sub.queryString("SELECT DOMAIN_ID FROM SYS_DOMAIN"));
			assertEquals("Shop one", sub.queryString("SELECT SUBSYS_NAME FROM SYS_SUBSYS"));
			// The build leaves one exchange log row of type D and no pending download control rows
			// for S1.
			assertEquals("S1|D\n", s.rows("SELECT SUBSYS_ID, DEX_TYPE FROM SYS_DEX_LOG"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_DCT WHERE SUBSYS_ID = 'S1'"));
		}
	}

	@Test
	public void controlRowsTypedInAreExchanged() throws Exception {
		try (MasterScreens s = MasterScreens.start("controls")) {
			SubSystems.build(s.server, sub, "S1");
			// U10 exists only centrally and U20 only in the shop, so each direction has exactly
			// one unit to carry over.
			s.server.execute(UNIT, 10, "U10", "Counter 10");
			sub.execute(UNIT, 20, "U20", "Made in the shop");

			SysDownloadControlFrame download = s.launch(SysDownloadControlFrame.class, null, null);
			tool(download, "NEW");
			cell(table(download, "listTable"), 0, "SUBSYS_ID", "S1");
			cell(table(download, "listTable"), 0, "FROM_KEY", "U10");
			tool(download, "SAVE");
			// A row with sub-system and from key but no object type is refused at save.
			assertEquals("A value is required for Object type.", answer(JOptionPane.OK_OPTION));
			controlRow(download, "Unit", "U10", "Overwrite");
			// The descriptions typed in are stored as codes: "Unit" as SYS_UNIT and "Overwrite" as
			// O.
			assertEquals("S1|0|SYS_UNIT|U10|U10|O\n", s.rows("SELECT SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE FROM SYS_DCT"));

			SysUploadControlFrame upload = s.launch(SysUploadControlFrame.class, null, null);
			tool(upload, "NEW");
			cell(table(upload, "listTable"), 0, "SUBSYS_ID", "S9");
			// An unknown sub-system is refused as soon as the cell is typed, before any save.
			assertEquals("Unknown Sub-system: S9", answer(JOptionPane.OK_OPTION));
			cell(table(upload, "listTable"), 0, "SUBSYS_ID", "S1");
			cell(table(upload, "listTable"), 0, "FROM_KEY", "U20");
			controlRow(upload, "Unit", "U20", "Overwrite");
			assertEquals("S1|0|SYS_UNIT|U20|U20|O\n", s.rows("SELECT SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE FROM SYS_UCT"));

			SysDataExchangeFrame exchange = openExchange();
			exchangeWithShop(exchange);
			assertTrue(onEdt(() -> ((JTextArea) field(exchange, "logArea")).getText())
					.contains("Downloading SYS_UNIT data from Central system..."));
			// After one exchange U10 has reached the shop, U20 has reached the central system, and
			// neither control table holds rows.
			assertEquals("Counter 10", sub.queryString("SELECT UNIT_NAME FROM SYS_UNIT WHERE UNIT_CODE = 'U10'"));
			assertEquals("Made in the shop", s.value("SELECT UNIT_NAME FROM SYS_UNIT WHERE UNIT_CODE = 'U20'"));
			assertEquals(0, s.count("SELECT COUNT(*) FROM SYS_DCT") + s.count("SELECT COUNT(*) FROM SYS_UCT"));
		}
	}

	@Test
	public void deletingAControlRowWhoseSubSystemWasChangedAuditsTheDeletedOne() throws Exception {
		// Download and upload control screens share one check; only the row table, audit
		// checkpoint and expected audit text differ.
		deleteARowWhoseSubSystemWasChanged("controlDeleteAudit", SysDownloadControlFrame.class, "SYS_DCT",
				"SYS_DOWNLOAD_CONTROL_DELETE", "Delete download control: S1");
	}

	@Test
	public void deletingAnUploadRowWhoseSubSystemWasChangedAuditsTheDeletedOne() throws Exception {
		deleteARowWhoseSubSystemWasChanged("uploadDeleteAudit", SysUploadControlFrame.class, "SYS_UCT",
				"SYS_UPLOAD_CONTROL_DELETE", "Delete upload control: S1");
	}

	/** The saved row of S1 is switched to S2, then deleted: the row deleted, and audited, is S1's. */
	private static void deleteARowWhoseSubSystemWasChanged(String name, Class<? extends JInternalFrame> screen,
			String rowTable, String checkpoint, String audited) throws Exception {
		try (MasterScreens s = MasterScreens.start(name)) {
			// S2 must exist so that switching the row's sub-system to it is accepted before the
			// delete.
			s.server.execute("INSERT INTO SYS_SUBSYS (SUBSYS_ID, SUBSYS_NAME) VALUES ('S1', 'Shop one'), ('S2', 'Shop two')");
			s.server.execute("INSERT INTO " + rowTable + " (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE)"
					+ " VALUES ('S1', 1, 'SYS_CODE', 'A', 'Z', 'O')");
			JInternalFrame frame = s.launch(screen, null, null);
			// Refresh loads the seeded row, so it is a saved row and not a new one that gets
			// switched and deleted.
			tool(frame, "REFRESH");
			idle(frame);
			cell(table(frame, "listTable"), 0, "SUBSYS_ID", "S2");
			tool(frame, "DELETE");
			tool(frame, "SAVE");
			idle(frame);
			// The table held only the seeded S1 row, so an empty table means that row was deleted
			// and no S2 row was left or made.
			assertEquals(0, s.count("SELECT COUNT(*) FROM " + rowTable));
			assertEquals(audited, s.value("SELECT OP_CNT FROM SYS_AUDIT WHERE CKP_ID = ?", checkpoint));
		}
	}

	@Test
	public void exchangeLogIsListedToThoseAllowed() throws Exception {
		try (MasterScreens s = MasterScreens.start("exchangeLog")) {
			SubSystems.build(s.server, sub, "S1");
			sub.execute(UNIT, 20, "U20", "Made in the shop");
			// The pending upload row makes the exchange do an upload as well, so the log holds one
			// Download and one Upload row.
			s.server.execute("INSERT INTO SYS_UCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
					+ " VALUES ('S1', 0, 'SYS_UNIT', 'U20', 'U20', 'O', CURRENT_TIMESTAMP)");
			exchangeWithShop(openExchange());

			SysDataExchangeLogFrame log = s.launch(SysDataExchangeLogFrame.class, null, null);
			tool(log, "REFRESH");
			idle(log);
			assertEquals("S1|Shop S1|Download\nS1|Shop S1|Upload\n", rows(field(log, "dataSet"), "SUBSYS_ID", "SUBSYS_NAME", "DEX_TYPE_DESC"));

			// From here the default session is CLERK's, who is given no view right on the exchange
			// log.
			s.server.addUser(2, "CLERK", "Clerk", "clerk1");
			s.server.signInDefault("CLERK", "clerk1");
			BufferPool.clearBuffer();
			// Launched through invokeLater as the menu does, so the test thread is free to answer
			// the refusal dialog.
			SwingUtilities.invokeLater(() -> Workbench.launchFunction(SysDataExchangeLogFrame.class.getName(), null, null));
			String refused = answer(JOptionPane.OK_OPTION);
			assertTrue(refused.startsWith("You have not been granted the privilege"), refused);
			// One log frame stays open, the one opened as SA; the refused launch adds none.
			waitFor(() -> Arrays.stream(Workbench.workArea.getAllFrames()).filter(SysDataExchangeLogFrame.class::isInstance).count() == 1);
		}
	}

	/** Opens the exchange screen from the menu (it has no work to wait for until Exchange). */
	private static SysDataExchangeFrame openExchange() throws Exception {
		// Queued on the event thread rather than run here; frame then waits until the screen is
		// present.
		SwingUtilities.invokeLater(() -> Workbench.launchFunction(SysDataExchangeFrame.class.getName(), null, null));
		return frame(SysDataExchangeFrame.class);
	}

	/** Fills the object type, to key and update type of the new control row and saves it. */
	private static void controlRow(Object screen, String objectType, String toKey, String updateType) throws Exception {
		// Columns are filled by their descriptions, which the screen stores as codes.
		cell(table(screen, "listTable"), 0, "OBJ_TYPE_DESC", objectType);
		cell(table(screen, "listTable"), 0, "TO_KEY", toKey);
		cell(table(screen, "listTable"), 0, "UPD_TYPE_DESC", updateType);
		tool(screen, "SAVE");
		idle(screen);
	}

	/**
	 * Chooses connection "shop", runs the exchange as HQ/SA (an empty user number refused first)
	 * and closes the message that it is done.
	 */
	private static void exchangeWithShop(SysDataExchangeFrame exchange) throws Exception {
		choose(exchange, "connectionComboBox", "Shop S1");
		// A blank user number is refused before any connection is made.
		type(exchange, "userNumberField", " ");
		perform(exchange, "exchangeAction");
		assertEquals("User number is required.", answer(JOptionPane.OK_OPTION));
		type(exchange, "userNumberField", "SA");
		type(exchange, "userPasswordField", "admin");
		perform(exchange, "exchangeAction");
		assertEquals("The data exchange is done.", answer(JOptionPane.OK_OPTION));
	}
}
