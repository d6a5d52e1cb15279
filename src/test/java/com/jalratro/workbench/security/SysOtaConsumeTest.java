/*
 * Spends one one-time authorisation through the OtaConsumer stub. A SYS_OTA row with status CK and
 * one SYS_OTA_PRIV privilege is inserted directly, then consumed three times in order. A privilege
 * the row does not grant is refused; the granted privilege succeeds and closes the row, which is
 * then checked over JDBC; and a second use of the closed row is refused with a message.
 */
package com.jalratro.workbench.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.security.hosttest.intf.OtaConsumer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * Spending a one-time authorisation: an approved (CK) request of the signed-in user is validated
 * for the privilege and unit it grants and closed on the object it was used for, once only.
 */
public class SysOtaConsumeTest {

	@Test
	public void approvedAuthorisationIsSpentOnce() throws Exception {
		try (TestServer wb = new TestServer("ota").signIn()) {
			// Expiry is set an hour ahead (3600000 ms), so the request is still valid when it is
			// consumed.
			Timestamp expires = new Timestamp(System.currentTimeMillis() + 3600000L);
			// Request 7, with status CK and approval and application times set to now. Approver,
			// owner, applicant and unit are all 1.
			wb.execute("INSERT INTO SYS_OTA (OTA_ID, APVR_ID, OWNER_ID, APLCT_ID, OTA_UNIT_ID, APP_TIME, APV_TIME,"
					+ " EXPD_TIME, OTA_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 7, 1, 1, 1, 1,
					new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), expires, "CK");
			// The only privilege the request grants.
			wb.execute("INSERT INTO SYS_OTA_PRIV (OTA_ID, PRIV_ID) VALUES (?, ?)", 7, "SYS_USER_DELETE");
			BigDecimal ota = BigDecimal.valueOf(7);
			BigDecimal unit = BigDecimal.ONE;
			VariantHolder<String> error = new VariantHolder<String>();

			OtaConsumer module = wb.stub(OtaConsumer.class);
			// Another privilege than the one granted is refused and the request stays unspent.
			assertFalse(module.consume(ota, "SYS_USER_MODIFY", unit, "SYS_USER", "1;SA", error));
			// The granted privilege on unit 1 is accepted, and the object type and key are handed
			// in for recording.
			assertTrue(module.consume(ota, "SYS_USER_DELETE", unit, "SYS_USER", "1;SA", error), error.value);
			try (Connection c = wb.jdbc();
					PreparedStatement s = c.prepareStatement("SELECT OTA_STATUS, OBJ_TYPE, OBJ_KEY FROM SYS_OTA WHERE OTA_ID = ?")) {
				s.setInt(1, 7);
				ResultSet rs = s.executeQuery();
				assertTrue(rs.next());
				// Consuming moves the status from CK to CL and stores the object type and key on
				// the request.
				assertEquals("CL", rs.getString(1));
				assertEquals("SYS_USER", rs.getString(2));
				assertEquals("1;SA", rs.getString(3));
			}
			// A closed authorisation is spent: the second use is refused.
			error.value = null;
			assertFalse(module.consume(ota, "SYS_USER_DELETE", unit, "SYS_USER", "2;X", error));
			assertTrue(error.value != null && error.value.length() > 0);
		}
	}
}
