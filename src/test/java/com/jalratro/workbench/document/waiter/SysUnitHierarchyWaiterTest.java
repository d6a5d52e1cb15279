package com.jalratro.workbench.document.waiter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * The membership rules of unit hierarchies through SysUnitHierarchy as the screens call it: who
 * may be recruited, that a unit is a member once, what a dismissal takes with it, who is whose
 * subordinate, and the licence limit of the lists (one hierarchy without SYSTEM.MULTI-HIERARCHY).
 */
public class SysUnitHierarchyWaiterTest {

	private static final BigDecimal HQ = BigDecimal.ONE;
	private static final BigDecimal U01 = new BigDecimal(2);
	private static final BigDecimal U02 = new BigDecimal(3);
	private static final BigDecimal U03 = new BigDecimal(4);

	@Test
	public void recruitingAndMembership() throws Exception {
		try (TestServer wb = new TestServer("hierarchyRules").signIn()) {
			network(wb);
			SysUnitHierarchy hierarchies = wb.stub(SysUnitHierarchy.class);
			VariantHolder<String> message = new VariantHolder<String>();

			// Recruitable: HQ's own units of an allowed type that are recruitable and not members.
			wb.execute("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (5, 1, 'OFFICE')");
			wb.execute("UPDATE SYS_UNIT SET RECRUITABLE = 'F' WHERE UNIT_ID = 3");
			assertEquals("U01", codes(unrecruited(hierarchies, HQ)));
			assertTrue(hierarchies.recruit("SALES", U01, HQ, message), message.value);
			assertEquals("", codes(unrecruited(hierarchies, HQ)));
			assertTrue(hierarchies.recruit("SALES", U03, U01, message), message.value);

			// A member is not recruited twice: the message says so and nothing changes.
			message.value = null;
			hierarchies.recruit("SALES", U03, HQ, message);
			assertTrue(message.value != null && message.value.length() > 0);
			// Nor is a unit recruited under a parent that is no member (U04).
			assertFalse(hierarchies.recruit("SALES", U02, new BigDecimal(5), message));
			assertEquals("SALES|1|null||\nSALES|2|1||1|\nSALES|4|2||1|2|\n", rows(wb));

			assertTrue(hierarchies.isSubordinate("SALES", HQ, U03));
			assertTrue(hierarchies.isSubordinate(null, U01, U03));
			assertFalse(hierarchies.isSubordinate("SALES", U03, U01));
			assertFalse(hierarchies.isSubordinate("SALES", U01, U01));
			assertArrayEquals(new String[] { "SALES" }, hierarchies.getRelations(HQ, U03));
			assertNull(hierarchies.getRelations(U02, U03));

			// Dismissing U01 takes its branch with it; dismissing the root empties the hierarchy.
			assertTrue(hierarchies.dismiss("SALES", U01, message), message.value);
			assertEquals("SALES|1|null||\n", rows(wb));
			assertTrue(hierarchies.dismiss("SALES", HQ, message), message.value);
			assertEquals("", rows(wb));
			// A unit that is no member cannot be dismissed.
			assertFalse(hierarchies.dismiss("SALES", U02, message));
		}
	}

	@Test
	public void dismissingNeedsTheRecruitPrivilege() throws Exception {
		try (TestServer wb = new TestServer("hierarchyDismissRights").signIn()) {
			network(wb);
			wb.addUser(20, "CLERK", "Clerk", "clerk1");
			SysUnitHierarchy clerks = (SysUnitHierarchy) new RMIProxy(wb.signIn("CLERK", "clerk1"))
					.newStub(SysUnitHierarchy.class);
			VariantHolder<String> message = new VariantHolder<String>();

			// A user without the privilege leaves the hierarchy as it is.
			assertFalse(clerks.dismiss("SALES", HQ, message));
			assertEquals("SALES|1|null||\n", rows(wb));
		}
	}

	@Test
	public void listsShowOneHierarchyWithoutTheLicence() throws Exception {
		try (TestServer wb = new TestServer("oneHierarchy").signIn()) {
			network(wb);
			assertEquals(1, list(wb.stub(SysUnitHierarchy.class)).recordCount());
		}
		try (TestServer wb = new TestServer("hierarchies").license("SYSTEM.MULTI-HIERARCHY").signIn()) {
			network(wb);
			assertEquals(2, list(wb.stub(SysUnitHierarchy.class)).recordCount());
		}
	}

	/**
	 * The hierarchies SALES (shops and warehouses, HQ at the root) and LOGISTICS; units U01 (shop)
	 * and U02 (warehouse) of HQ, U03 (shop) of U01, U04 of HQ without an allowed type.
	 */
	private static void network(TestServer wb) throws Exception {
		wb.execute("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, VISIBLE) VALUES ('SALES', 'Sales network', 'T')");
		wb.execute("INSERT INTO SYS_UNIT_HIER (UNIT_HIER_ID, UNIT_HIER_NAME, VISIBLE) VALUES ('LOGISTICS', 'Logistics', 'T')");
		wb.execute("INSERT INTO SYS_UNIT_HIER_TYPE (UNIT_HIER_ID, UNIT_TYPE) VALUES ('SALES', 'SHOP')");
		wb.execute("INSERT INTO SYS_UNIT_HIER_TYPE (UNIT_HIER_ID, UNIT_TYPE) VALUES ('SALES', 'WH')");
		wb.execute("INSERT INTO SYS_UNIT_HIER_DTL (UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY) VALUES ('SALES', 1, NULL, '|')");
		Object[][] units = { { 2, "U01", 1, "SHOP" }, { 3, "U02", 1, "WH" }, { 4, "U03", 2, "SHOP" }, { 5, "U04", 1, null } };
		for (Object[] u : units) {
			BigDecimal id = new BigDecimal((Integer) u[0]);
			wb.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, RECRUITABLE, UNIT_STATUS)"
					+ " VALUES (?, ?, ?, 'T', 1, 'T', 'A')", id, u[1], "Unit " + u[1]);
			wb.execute("INSERT INTO SYS_UNIT_OWNER (UNIT_ID, OWNER_ID, UNIT_NUM, DELETED) VALUES (?, ?, ?, 'F')",
					id, new BigDecimal((Integer) u[2]), u[1]);
			if (u[3] != null) {
				wb.execute("INSERT INTO SYS_UNIT_CLSF (UNIT_ID, OWNER_ID, UNIT_TYPE) VALUES (?, ?, ?)",
						id, new BigDecimal((Integer) u[2]), u[3]);
			}
		}
	}

	private static RecordSet unrecruited(SysUnitHierarchy hierarchies, BigDecimal owner) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> message = new VariantHolder<String>();
		assertTrue(hierarchies.listUnrecruited("SALES", owner, result, message), message.value);
		return (RecordSet) result.value;
	}

	private static RecordSet list(SysUnitHierarchy hierarchies) throws Exception {
		VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
		VariantHolder<String> message = new VariantHolder<String>();
		assertTrue(hierarchies.list(null, result, message), message.value);
		return (RecordSet) result.value;
	}

	private static String codes(RecordSet units) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < units.recordCount(); i++) {
			text.append(i == 0 ? "" : ",").append(units.getRecord(i).getField("UNIT_CODE").getString());
		}
		return text.toString();
	}

	private static String rows(TestServer wb) throws Exception {
		StringBuilder text = new StringBuilder();
		try (Connection c = wb.jdbc(); ResultSet r = c.createStatement().executeQuery(
				"SELECT UNIT_HIER_ID, UNIT_ID, OWNER_ID, HIERARCHY FROM SYS_UNIT_HIER_DTL ORDER BY UNIT_ID")) {
			while (r.next()) {
				text.append(r.getString(1)).append('|').append(r.getString(2)).append('|').append(r.getString(3))
						.append('|').append(r.getString(4)).append('\n');
			}
		}
		return text.toString();
	}
}
