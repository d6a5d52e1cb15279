/*
 * Runs the data exchange between two test servers and checks the rules beneath it. One server is
 * the central system; the other is sub-system S1, built from it by SubSystems.build. The SQL
 * constants insert units, download (SYS_DCT) and upload (SYS_UCT) control rows for UNIT_ID 0 with
 * update type 'O' and the current time. UNITS sorts and comma-joins all unit codes so that a whole
 * table compares as one string. Each test builds S1, seeds rows on either side, then calls
 * SysDataExchangeHelper.exchange or a service stub directly and asserts on both databases.
 */
package com.jalratro.workbench.exchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.exchange.client.SysDataExchangeHelper;
import com.jalratro.workbench.exchange.intf.SysDataExchange;
import com.jalratro.workbench.maintenance.intf.SysCreator;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * Rules beneath the data exchange, through SysDataExchangeHelper and
 * the waiters on two servers: the central system's download and upload control rows of a
 * sub-system choose what goes down and what comes up (key ranges, other sub-systems' rows kept);
 * an exchange needs one central system and one sub-system built from the current generation; a
 * system is built only on an empty database; the central system refuses data it did not ask for.
 */
public class DataExchangeRulesTest {

	private static final String UNIT = "INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
			+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')";
	private static final String DCT = "INSERT INTO SYS_DCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
			+ " VALUES (?, 0, ?, ?, ?, 'O', CURRENT_TIMESTAMP)";
	private static final String UCT = "INSERT INTO SYS_UCT (SUBSYS_ID, UNIT_ID, OBJ_TYPE, FROM_KEY, TO_KEY, UPD_TYPE, GEN_TIME)"
			+ " VALUES (?, 0, ?, ?, ?, 'O', CURRENT_TIMESTAMP)";
	private static final String UNITS = "SELECT LISTAGG(UNIT_CODE, ',') WITHIN GROUP (ORDER BY UNIT_CODE) FROM SYS_UNIT";

	@Test
	public void controlRowsChooseWhatIsExchanged() throws Exception {
		// Try-with-resources closes in reverse order, so central is closed before sub.
		try (TestServer sub = SubSystems.server("subControls"); TestServer central = new TestServer("centralControls").signIn()) {
			ClientSession shop = SubSystems.build(central, sub, "S1");
			// S2 exists so that a control row of another sub-system can be seen to survive S1's
			// exchange.
			central.execute("INSERT INTO SYS_SUBSYS (SUBSYS_ID, SUBSYS_NAME) VALUES ('S2', 'Depot')");
			for (int i = 10; i <= 12; i++) {
				central.execute(UNIT, i, "U" + i, "Counter " + i);
			}
			sub.execute(UNIT, 20, "U20", "Made in the shop");
			sub.execute(UNIT, 21, "U21", "Also made in the shop");
			// The key range U10 to U11 sends U10 and U11 down, while U12 stays central only.
			central.execute(DCT, "S1", "SYS_UNIT", "U10", "U11");
			// The "*" range of S2 must be left untouched by the exchange with S1.
			central.execute(DCT, "S2", "SYS_UNIT", "*", "*");
			// The upload range U20 to U20 takes U20 up, while U21 stays in the shop.
			central.execute(UCT, "S1", "SYS_UNIT", "U20", "U20");

			// The order of the two sessions does not matter: OFFLINE tells the sub-system.
			SysDataExchangeHelper.exchange(shop, central.session, null);

			// The sub-system gains U10 and U11 and keeps its own U20 and U21. The central system
			// gains only U20.
			assertEquals("HQ,U10,U11,U20,U21", sub.queryString(UNITS));
			assertEquals("HQ,U10,U11,U12,U20", central.queryString(UNITS));
			// Only S1's control rows are consumed. The S2 row and the whole SYS_UCT table show
			// this.
			assertEquals("S2 SYS_UNIT", central.queryString("SELECT SUBSYS_ID || ' ' || OBJ_TYPE FROM SYS_DCT"));
			assertEquals(0, central.queryInt("SELECT COUNT(*) FROM SYS_UCT"));
			// The log entries of S1 are checked in the order of DEX_LOG_ID.
			assertEquals("D,U,D", central.queryString("SELECT LISTAGG(DEX_TYPE, ',') WITHIN GROUP (ORDER BY DEX_LOG_ID)"
					+ " FROM SYS_DEX_LOG WHERE SUBSYS_ID = 'S1'"));
		}
	}

	@Test
	public void unitGridSchemesReplaceTheirOldRowsOnly() throws Exception {
		try (TestServer sub = SubSystems.server("subGrids"); TestServer central = new TestServer("centralGrids").signIn()) {
			ClientSession shop = SubSystems.build(central, sub, "S1");
			// Both sides hold the key G1 for unit 1. The central layout 'new' must replace 'old',
			// while the sub-system's SYS_UNIT_PF row must stay.
			central.execute("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, LAYOUT) VALUES ('G1', 1, 'new')");
			sub.execute("INSERT INTO SCM_UNIT_GRID (GRID_ID, UNIT_ID, LAYOUT) VALUES ('G1', 1, 'old')");
			sub.execute("INSERT INTO SYS_UNIT_PF (UNIT_ID, PARM_ID, PARM_VAL) VALUES (1, 'DEFAULT_MAX_ROWS', '50')");
			central.execute(DCT, "S1", "SCM_UNIT_GRID", "*", "*");

			SysDataExchangeHelper.exchange(shop, central.session, null);

			assertEquals("new", sub.queryString("SELECT LAYOUT FROM SCM_UNIT_GRID"));
			assertEquals("50", sub.queryString("SELECT PARM_VAL FROM SYS_UNIT_PF"));
		}
	}

	@Test
	public void exchangeAndBuildCheckTheSystemsFirst() throws Exception {
		try (TestServer sub = SubSystems.server("subChecks"); TestServer central = new TestServer("centralChecks").signIn()) {
			ClientSession shop = SubSystems.build(central, sub, "S1");

			Exception twoCentral = assertThrows(Exception.class,
					() -> SysDataExchangeHelper.exchange(central.session, central.signIn("SA", "admin"), null));
			assertEquals("Data can only be exchanged between the central system and a sub-system.", twoCentral.getMessage());

			// S1 generated again after this copy was built: the copy is no longer S1's.
			central.execute("UPDATE SYS_SUBSYS SET DB_CRTD_TIME = DATEADD(HOUR, 1, DB_CRTD_TIME) WHERE SUBSYS_ID = 'S1'");
			central.execute(DCT, "S1", "SYS_UNIT", "*", "*");
			Exception staleCopy = assertThrows(Exception.class, () -> SysDataExchangeHelper.exchange(central.session, shop, null));
			assertEquals("The database is not a valid copy of the central database.", staleCopy.getMessage());
			assertEquals(1, central.queryInt("SELECT COUNT(*) FROM SYS_DCT"));

			VariantHolder<String> error = new VariantHolder<String>();
			// A build called directly on the already built sub-system returns false and fills the
			// error holder.
			assertFalse(((SysCreator) new RMIProxy(shop).newStub(SysCreator.class)).build(new HashMap<String, Object>(), error));
			assertEquals("The system can not be built on a database that is not empty.", error.value);
		}
	}

	@Test
	public void centralSystemRefusesDataItDidNotAskFor() throws Exception {
		try (TestServer sub = SubSystems.server("subUnexpected"); TestServer central = new TestServer("centralUnexpected").signIn()) {
			ClientSession shop = SubSystems.build(central, sub, "S1");
			sub.execute(UNIT, 20, "U20", "Made in the shop");
			central.execute(UCT, "S1", "SYS_UNIT", "U20", "U20");
			SysDataExchange centralExchange = central.stub(SysDataExchange.class);
			VariantHolder<Object> list = new VariantHolder<Object>();
			VariantHolder<String> error = new VariantHolder<String>();
			assertTrue(centralExchange.getUploadList("S1", list, error), error.value);
			// list.value is an ArrayList whose first element is an Object[] with the record set at
			// index 1. Its record 0 is then passed unchanged to both download and upload.
			Record asked = ((RecordSet) ((Object[]) ((ArrayList<?>) list.value).get(0))[1]).getRecord(0);
			VariantHolder<Object> data = new VariantHolder<Object>();
			// The sub-system's own service serves the data for S1 and SYS_UNIT. The remaining
			// holders are passed but never read.
			assertTrue(((SysDataExchange) new RMIProxy(shop).newStub(SysDataExchange.class)).download("S1", "SYS_UNIT", asked,
					data, new VariantHolder<String>(), new VariantHolder<Object>(), error), error.value);
			// The upload control row is deleted meanwhile (upload control screen).
			central.execute("DELETE FROM SYS_UCT");

			// With the SYS_UCT row gone, the upload is refused, and the central system still holds
			// only HQ.
			assertFalse(centralExchange.upload("S1", "SYS_UNIT", asked, data.value, null, error));
			assertEquals("Data that is not offline can not be uploaded.", error.value);
			assertEquals("HQ", central.queryString(UNITS));
		}
	}
}
