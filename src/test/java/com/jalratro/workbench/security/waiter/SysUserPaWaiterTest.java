/*
 * Checks SysUserPa.validate and getStartingDate against rows written directly into the security
 * tables of a fresh, signed-in TestServer per test, closed by try-with-resources. Users are passed
 * as two-element arrays of user id and unit id. validate answers true or false and leaves its
 * reason in the message holder, while getStartingDate fills a Date holder that stays null when no
 * formula applies. Each test adds grants step by step and asserts after every step, so later
 * assertions depend on the earlier inserts of the same method.
 */
package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.security.intf.SysUserPa;
import com.jalratro.workbench.types.Global;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The privilege rules beneath the security screens, through SysUserPa as the client's helper asks
 * it: a user holds a privilege granted to him directly or through a role, the privileges it
 * depends on, those of the users he is deputy for, limited to the units of the grant; a domain's
 * administrator holds what his domain unit holds; and the starting date of a user's data follows
 * the privilege date formulas of the user, of those he is deputy for and of the domain.
 */
public class SysUserPaWaiterTest {

	/**
	 * The user id, then the unit signed in to; BigDecimal.ONE is the unit these tests treat as
	 * domain HQ.
	 */
	private static final Object[] TOM = { BigDecimal.valueOf(10), BigDecimal.ONE };
	private static final Object[] ANN = { BigDecimal.valueOf(11), BigDecimal.ONE };

	/**
	 * The same message holder is reused across calls, so a message is read right after the call
	 * that produced it.
	 */
	private static boolean holds(SysUserPa pa, Object[] user, String privilege, BigDecimal unit, VariantHolder<String> message)
			throws Exception {
		return pa.validate(user, privilege, unit, message);
	}

	/**
	 * With UNLIMITED 'T' the role holds for any unit; UG_ID and UNIT_ID are filled with -1.
	 */
	private static void grantRole(TestServer wb, int user, int owner, String role) throws Exception {
		wb.execute("INSERT INTO SYS_USER_ROLE (USER_ID, OWNER_ID, ROLE_ID, UNLIMITED, UG_ID, UNIT_ID) VALUES (?, ?, ?, 'T', -1, -1)",
				user, owner, role);
	}

	@Test
	public void privilegesComeThroughRolesDependenciesDeputiesAndUnits() throws Exception {
		try (TestServer wb = new TestServer("userPrivileges").signIn()) {
			wb.addUser(10, "U010", "Tom", "pw");
			wb.addUser(11, "U011", "Ann", "pw");
			SysUserPa pa = wb.stub(SysUserPa.class);
			VariantHolder<String> message = new VariantHolder<String>();

			// Before any grant user 10 lacks the privilege, and the refusal names it.
			assertFalse(holds(pa, TOM, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message));
			assertTrue(message.value.contains("SYS_AUDIT_VIEW"), message.value);
			// The administrator holds every privilege.
			assertTrue(holds(pa, new Object[] { Global.SA_ID, BigDecimal.ONE }, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message));

			// Through a role, and what the role's privilege depends on.
			wb.execute("INSERT INTO SYS_ROLE (ROLE_ID, DESCRIPTION) VALUES ('CLERK', 'Clerk')");
			// The role grants SYS_AUDIT_VIEW, and the dependency row makes that privilege bring
			// SYS_USER_VIEW with it; SYS_ROLE_VIEW comes from neither, so it stays refused.
			wb.execute("INSERT INTO SYS_ROLE_PRIV (ROLE_ID, PRIV_ID) VALUES ('CLERK', 'SYS_AUDIT_VIEW')");
			wb.execute("INSERT INTO SYS_PRIV_DEP (PRIV_ID, DEP_PRIV_ID) VALUES ('SYS_AUDIT_VIEW', 'SYS_USER_VIEW')");
			grantRole(wb, 10, 1, "CLERK");
			assertTrue(holds(pa, TOM, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message), message.value);
			assertTrue(holds(pa, TOM, "SYS_USER_VIEW", Global.UNKNOWN_ID, message), message.value);
			assertFalse(holds(pa, TOM, "SYS_ROLE_VIEW", Global.UNKNOWN_ID, message));

			// Ann acts for Tom while she is his deputy.
			assertFalse(holds(pa, ANN, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message));
			// USER_ID 10 names the user and DEPUTY_ID 11 the deputy, so user 11 now passes on user
			// 10's role.
			wb.execute("INSERT INTO SYS_USER_DPT (USER_ID, DEPUTY_ID) VALUES (10, 11)");
			assertTrue(holds(pa, ANN, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message), message.value);

			// A grant limited to unit 5 holds for unit 5 only (any unit when none is named).
			wb.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED, UG_ID, UNIT_ID) VALUES (11, 1, 'SYS_MACHINE_VIEW', 'F', -1, 5)");
			assertTrue(holds(pa, ANN, "SYS_MACHINE_VIEW", BigDecimal.valueOf(5), message), message.value);
			assertFalse(holds(pa, ANN, "SYS_MACHINE_VIEW", BigDecimal.valueOf(6), message));
			assertFalse(holds(pa, ANN, "SYS_MACHINE_VIEW", Global.GLOBAL_ID, message));
			assertTrue(holds(pa, ANN, "SYS_MACHINE_VIEW", Global.UNKNOWN_ID, message), message.value);

			// A privilege kept for offline services is refused online, even to the administrator.
			wb.execute("UPDATE SYS_PRIVILEGE SET PRIV_SCP = 'OF' WHERE PRIV_ID = 'SYS_AUDIT_VIEW'");
			// PRIV_SCP 'OF' is set on the very privilege the administrator held earlier, so this
			// refusal comes from the scope and not from a missing grant.
			assertFalse(holds(pa, new Object[] { Global.SA_ID, BigDecimal.ONE }, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message));
			assertTrue(message.value.contains("online"), message.value);
		}
	}

	@Test
	public void aDomainAdministratorHoldsWhatHisDomainUnitHolds() throws Exception {
		try (TestServer wb = new TestServer("unitPrivileges").signIn()) {
			// User 10 is given no grant of his own; everything he holds below comes through unit
			// 2, which is controlled by unit 1.
			wb.addUser(10, "BR1SA", "Branch administrator", "pw");
			wb.execute("INSERT INTO SYS_UNIT (UNIT_ID, UNIT_CODE, UNIT_NAME, SHARED, CTRL_UNIT_ID, UNIT_STATUS) VALUES (2, 'BR1', 'Branch', 'T', 1, 'A')");
			// SA_ID 10 makes user 10 the administrator of domain BR1 on unit 2.
			wb.execute("INSERT INTO SYS_DOMAIN (UNIT_ID, DOMAIN_ID, SA_ID, DOMAIN_STATUS) VALUES (2, 'BR1', 10, 'A')");
			wb.execute("INSERT INTO SYS_ROLE (ROLE_ID, DESCRIPTION) VALUES ('CLERK', 'Clerk')");
			wb.execute("INSERT INTO SYS_ROLE_PRIV (ROLE_ID, PRIV_ID) VALUES ('CLERK', 'SYS_AUDIT_VIEW')");
			// Unit 2 holds SYS_AUDIT_VIEW through role CLERK and SYS_MACHINE_VIEW directly; the
			// first two assertions check these two paths.
			wb.execute("INSERT INTO SYS_UNIT_ROLE (UNIT_ID, ROLE_ID) VALUES (2, 'CLERK')");
			wb.execute("INSERT INTO SYS_UNIT_PRIV (UNIT_ID, PRIV_ID) VALUES (2, 'SYS_MACHINE_VIEW')");
			SysUserPa pa = wb.stub(SysUserPa.class);
			VariantHolder<String> message = new VariantHolder<String>();
			// Signing in to unit 2 is what brings the domain rules into play; the same id with
			// unit 1 is checked at the end.
			Object[] administrator = { BigDecimal.valueOf(10), BigDecimal.valueOf(2) };

			assertTrue(holds(pa, administrator, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message), message.value);
			assertTrue(holds(pa, administrator, "SYS_MACHINE_VIEW", Global.UNKNOWN_ID, message), message.value);
			assertFalse(holds(pa, administrator, "SYS_USER_VIEW", Global.UNKNOWN_ID, message));
			// And what the unit's own and its roles' privileges depend on.
			wb.execute("INSERT INTO SYS_PRIV_DEP (PRIV_ID, DEP_PRIV_ID) VALUES ('SYS_MACHINE_VIEW', 'SYS_USER_VIEW'), ('SYS_AUDIT_VIEW', 'SYS_ROLE_VIEW')");
			// One insert adds a dependency for each path: the unit's own privilege leads to
			// SYS_USER_VIEW, the role's privilege to SYS_ROLE_VIEW.
			assertTrue(holds(pa, administrator, "SYS_USER_VIEW", Global.UNKNOWN_ID, message), message.value);
			assertTrue(holds(pa, administrator, "SYS_ROLE_VIEW", Global.UNKNOWN_ID, message), message.value);
			// In the domain HQ the same user is a stranger with no grants.
			assertFalse(holds(pa, new Object[] { BigDecimal.valueOf(10), BigDecimal.ONE }, "SYS_AUDIT_VIEW", Global.UNKNOWN_ID, message));
		}
	}

	@Test
	public void theStartingDateFollowsTheDateFormulas() throws Exception {
		try (TestServer wb = new TestServer("startingDates").signIn()) {
			wb.addUser(10, "U010", "Tom", "pw");
			wb.addUser(11, "U011", "Ann", "pw");
			SysUserPa pa = wb.stub(SysUserPa.class);

			// No formula is set yet, so the holder stays null and the helper returns null.
			assertNull(startingDate(pa, TOM));
			// An eight-digit formula is read as a fixed date: 20261201 gives 2026-12-01.
			wb.execute("UPDATE SYS_USER SET PRIV_DATE_FML = '20261201' WHERE USER_ID = 10");
			assertEquals("2026-12-01", startingDate(pa, TOM));

			// "3M" counts back three months from today.
			wb.execute("UPDATE SYS_USER SET PRIV_DATE_FML = '3M' WHERE USER_ID = 11");
			// The expected value is today minus three months by Calendar on the test's clock,
			// formatted the same way as startingDate.
			Calendar threeMonthsAgo = Calendar.getInstance();
			threeMonthsAgo.add(Calendar.MONTH, -3);
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(threeMonthsAgo.getTime()), startingDate(pa, ANN));

			// As Ann's deputy, Tom sees as far back as she does when that is further.
			wb.execute("UPDATE SYS_USER SET PRIV_DATE_FML = '20261101' WHERE USER_ID = 11");
			// USER_ID 11 and DEPUTY_ID 10 make user 10 deputy for user 11, the reverse of the
			// first test.
			wb.execute("INSERT INTO SYS_USER_DPT (USER_ID, DEPUTY_ID) VALUES (11, 10)");
			assertEquals("2026-11-01", startingDate(pa, TOM));

			// The domain's formula is a limit for everybody in it.
			wb.execute("UPDATE SYS_DOMAIN SET PRIV_DATE_FML = '20270101' WHERE UNIT_ID = 1");
			// The domain formula 20270101 is later than both user dates and wins, so the result is
			// the later of the domain date and the users' earliest date.
			assertEquals("2027-01-01", startingDate(pa, TOM));
		}
	}

	/**
	 * Formats as yyyy-MM-dd so dates compare as strings; a false return fails with the message
	 * text.
	 */
	private static String startingDate(SysUserPa pa, Object[] user) throws Exception {
		VariantHolder<Date> date = new VariantHolder<Date>();
		VariantHolder<String> message = new VariantHolder<String>();
		assertTrue(pa.getStartingDate(user, date, message), message.value);
		return date.value == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date.value);
	}
}
