/*
 * Starts a TestServer, gets a client stub for SysInformation and checks its calls before and after
 * signing in. The token is unpacked by hand to pin its layout. The first and last 8 characters
 * together decrypt to the issue time, in seconds modulo 100000000. That time string is then the
 * key that decrypts the middle part to the global session id.
 */
package com.jalratro.workbench.waiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.Encrypter;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.intf.SysInformation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/**
 * Server information as another program reads it over the wire: the service clock, the database
 * kind and a single sign-on token that carries the caller's global session id, sealed with the
 * time it was issued (the form KernelPlugInWaiter accepts from service links for 8 seconds).
 */
public class SysInformationWaiterTest {

	@Test
	public void clockDatabaseAndSessionToken() throws Exception {
		// try-with-resources closes the server even when an assert fails.
		try (TestServer wb = new TestServer("info")) {
			SysInformation info = wb.stub(SysInformation.class);
			// Without a sign-in the session has no global session id to put into a token.
			assertThrows(RemoteException.class, info::sessionToken);

			// Signing in gives the session the global session id that sessionToken needs.
			wb.signIn();
			// The clock is read just before the call, so the 5000 ms allowance covers only the
			// call time and any gap between the two clocks.
			long before = System.currentTimeMillis();
			assertTrue(Math.abs(info.now().getTime() - before) < 5000);
			// The time of day alone, on the first day of 1970.
			assertEquals("1970-01-01", new SimpleDateFormat("yyyy-MM-dd").format(info.time()));
			assertEquals("H2", info.dbms());

			String token = info.sessionToken();
			// This is read after the token came back, so it is never earlier than the issue time.
			// The modulus keeps the last 8 decimal digits of the seconds: 1234567890 gives
			// 34567890.
			long issued = System.currentTimeMillis() / 1000 % 100000000;
			String key = Encrypter.decrypt(token.substring(0, 8) + token.substring(token.length() - 8));
			// The time text is trimmed only for parsing. At most 8 seconds may pass between issue
			// and this check, the same window that is granted to service links.
			assertTrue(issued - Long.parseLong(key.trim()) <= 8);
			// The untrimmed time text is the key here. assertEquals uses equals, so the
			// environment value must match the decrypted BigDecimal in type and scale.
			assertEquals(Consumer.getDefaultConsumer().getEnv("GLOBAL_SESSION_ID"),
					new BigDecimal(Encrypter.decrypt(key, token.substring(8, token.length() - 8))));
		}
	}
}
