/*
 * Tests the password, lock, single-address and wild-card rules by writing system parameters with
 * setParameter, calling SysUser through a stub, signing in, and reading the resulting SYS_USER
 * columns through JDBC. Each test owns a fresh TestServer that is already signed in as the
 * administrator, so the later sign-ins are further sessions on the same server. Refused sign-ins
 * surface as IllegalStateException, and the tests match words of its message.
 */
package com.jalratro.workbench.security.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.security.intf.SysUser;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The password and sign-in rules beneath the password and wild-card screens, through SysUser as
 * they call it and through the sign-in itself: the length, pattern and validity period set in the
 * system parameters, the lock after too many wrong passwords, and the wild card's authorisation
 * code, good for its own user only.
 */
public class SysUserWaiterTest {

	/**
	 * SysUser takes the user number and the unit id, unlike SysUserPa, which takes the numeric
	 * user id.
	 */
	private static final Object[] TOM = { "U010", BigDecimal.ONE };

	@Test
	public void passwordsFollowTheParameters() throws Exception {
		try (TestServer wb = new TestServer("passwordRules").signIn()) {
			wb.addUser(10, "U010", "Tom", "old");
			SysUser users = wb.stub(SysUser.class);
			VariantHolder<String> message = new VariantHolder<String>();

			// The parameters are set one at a time so each refusal has a single cause: abc is
			// shorter than 6, abcdef is long enough but fails [a-z]+[0-9]+, and abcde1 passes
			// both.
			wb.setParameter("USER_PASSWORD_MINIMAL_LENGTH", "6");
			assertFalse(users.resetPassword(TOM, "abc", message));
			assertTrue(message.value.contains("too short"), message.value);
			wb.setParameter("USER_PASSWORD_MATCHING_RULE", "[a-z]+[0-9]+");
			assertFalse(users.resetPassword(TOM, "abcdef", message));
			assertTrue(message.value.contains("invalid"), message.value);
			wb.setParameter("USER_PASSWORD_VALID_PERIOD", "30D");
			assertTrue(users.resetPassword(TOM, "abcde1", message), message.value);
			// The stored value is expected to equal Encrypter.encrypt of the plain text, so the
			// same input must encrypt to the same output.
			assertEquals(Encrypter.encrypt("abcde1"), value(wb, "USER_PSWD"));
			// 30D sets the expiry to today plus 30 days, read back as an ISO date string.
			assertEquals(LocalDate.now().plusDays(30).toString(), value(wb, "UP_EXPD_DATE"));
			assertNotNull(wb.signIn("U010", "abcde1"));

			// Once the password has expired it signs in no more.
			wb.execute("UPDATE SYS_USER SET UP_EXPD_DATE = ? WHERE USER_ID = 10", Date.valueOf(LocalDate.now().minusDays(1)));
			// The expiry is set to yesterday; the password still matches, yet the sign-in is
			// refused with restricted in the message.
			assertTrue(assertThrows(IllegalStateException.class, () -> wb.signIn("U010", "abcde1")).getMessage().contains("restricted"));
		}
	}

	@Test
	public void tooManyWrongPasswordsLockTheUser() throws Exception {
		try (TestServer wb = new TestServer("passwordLock").signIn()) {
			wb.addUser(10, "U010", "Tom", "right1");
			// With 2 retries allowed, two wrong passwords leave UP_FLT_TMS at 2, and the next
			// attempt is refused as restricted even with the right password.
			wb.setParameter("USER_PASSWORD_RETRYABLE_TIMES", "2");
			// 1H is the lock length; instead of waiting an hour, the test clears UP_ACT_TIME
			// below.
			wb.setParameter("USER_PASSWORD_LOCKED_PERIOD", "1H");

			for (int i = 0; i < 2; i++) {
				assertTrue(assertThrows(IllegalStateException.class, () -> wb.signIn("U010", "wrong")).getMessage().contains("invalid"));
			}
			assertEquals("2", value(wb, "UP_FLT_TMS"));
			assertTrue(assertThrows(IllegalStateException.class, () -> wb.signIn("U010", "right1")).getMessage().contains("restricted"));

			// Once the locked period is over the right password signs in again and clears the count.
			wb.execute("UPDATE SYS_USER SET UP_ACT_TIME = NULL WHERE USER_ID = 10");
			// After UP_ACT_TIME is cleared the right password signs in, and UP_FLT_TMS reads back
			// null, not 0.
			assertNotNull(wb.signIn("U010", "right1"));
			assertNull(value(wb, "UP_FLT_TMS"));
		}
	}

	@Test
	public void oneSessionPerIpAddress() throws Exception {
		try (TestServer wb = new TestServer("singleIp").signIn()) {
			wb.addUser(10, "U010", "Tom", "pw");
			// With CLIENT_SINGLE_IP_VALIDATION set to T, a second sign-in from the test's own
			// address is refused, naming the IP address.
			wb.setParameter("CLIENT_SINGLE_IP_VALIDATION", "T");
			// The administrator is signed in from the same address already.
			assertTrue(assertThrows(IllegalStateException.class, () -> wb.signIn("U010", "pw")).getMessage().contains("IP address"));
		}
	}

	@Test
	public void aWildCardSignsInItsOwnUserOnly() throws Exception {
		try (TestServer wb = new TestServer("wildCards").signIn()) {
			wb.addUser(10, "U010", "Tom", "pw");
			wb.addUser(11, "U011", "Ann", "pw");
			// The key is stored through Encrypter.encrypt, like the password column.
			wb.setParameter("SIGN_IN_WILD_CARD_CKC_KEY", Encrypter.encrypt("WILDKEY1"));
			wb.setParameter("SIGN_IN_WILD_CARD_VALID_PERIOD", "1H");
			VariantHolder<String> code = new VariantHolder<String>();
			VariantHolder<String> message = new VariantHolder<String>();
			// issueWildCard fills code for user U010 in unit 1 and reports failure through
			// message.
			assertTrue(wb.stub(SysUser.class).issueWildCard(TOM, code, message), message.value);

			assertNotNull(wb.signInWithAuthCode("U010", "pw", code.value));
			// The same code used by another user is refused, since it belongs to U010.
			assertTrue(assertThrows(IllegalStateException.class, () -> wb.signInWithAuthCode("U011", "pw", code.value))
					.getMessage().contains("authorization code is invalid"));
			// Swaps the character at index 6 between 0 and 1 (any other character becomes 0), so
			// other always differs from code at exactly one position; the code needs at least
			// seven characters.
			String other = code.value.substring(0, 6) + (code.value.charAt(6) == '0' ? '1' : '0') + code.value.substring(7);
			assertThrows(IllegalStateException.class, () -> wb.signInWithAuthCode("U010", "pw", other));
		}
	}

	/** A wild card requested as the sign-in dialog does arrives by SMS (SYSTEM.SMS in this server's licence). */
	@Test
	public void aRequestedWildCardIsSentToTheUsersMobile() throws Exception {
		try (TestServer wb = new TestServer("wildCardRequest").license("SYSTEM.SMS")) {
			wb.addUser(10, "U010", "Tom", "pw");
			wb.execute("UPDATE SYS_PRSNL SET MOBILE_NUM = ? WHERE PRSNL_ID = 10", "13900000010");
			// The user needs SYS_SIGN_IN_WILD_CARD_REQUEST to request a card himself, and the
			// quotas of 5 at unit and user level leave room for the message.
			wb.execute("INSERT INTO SYS_USER_PRIV (USER_ID, OWNER_ID, PRIV_ID, UNLIMITED) VALUES (10, 1, ?, 'T')", "SYS_SIGN_IN_WILD_CARD_REQUEST");
			wb.execute("INSERT INTO SMS_UNIT_CTRL (UNIT_ID, GR_QTY, USED_QTY) VALUES (1, 5, 0)");
			wb.execute("INSERT INTO SMS_USER_CTRL (UNIT_ID, USER_ID, GR_QTY, USED_QTY) VALUES (1, 10, 5, 0)");
			// testsmsjobs writes to target/sms-jobs/SMS_SEND.txt, the file read below; it is
			// deleted first so that only this run's lines are found.
			wb.setParameter("SMS_GATEWAY", "testsmsjobs");
			wb.setParameter("SIGN_IN_WILD_CARD_CKC_KEY", Encrypter.encrypt("WILDKEY1"));
			wb.setParameter("SIGN_IN_WILD_CARD_VALID_PERIOD", "1H");
			// The map carries what the sign-in dialog supplies: domain, user number and password.
			HashMap<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("domain", "HQ");
			parameters.put("user", "U010");
			parameters.put("password", "pw");
			Path sent = Paths.get("target", "sms-jobs", "SMS_SEND.txt");
			Files.deleteIfExists(sent);
			VariantHolder<String> message = new VariantHolder<String>();
			assertTrue(wb.stub(SysUser.class).requestWildCard(parameters, message), message.value);

			// Keeps the last line for the number and drops its 12-character prefix, the 11 digits
			// plus the colon, leaving the code.
			String code = Files.readAllLines(sent, Charset.defaultCharset()).stream()
					.filter(line -> line.startsWith("13900000010:")).reduce((a, b) -> b).orElseThrow().substring(12);
			assertNotNull(wb.signInWithAuthCode("U010", "pw", code));
		}
	}

	/**
	 * Reads one SYS_USER column of user 10 as a string; a SQL NULL comes back as null, which the
	 * lock test relies on.
	 */
	private static String value(TestServer wb, String column) throws Exception {
		try (java.sql.Connection c = wb.jdbc();
				java.sql.ResultSet r = c.createStatement().executeQuery("SELECT " + column + " FROM SYS_USER WHERE USER_ID = 10")) {
			r.next();
			return r.getString(1);
		}
	}
}
