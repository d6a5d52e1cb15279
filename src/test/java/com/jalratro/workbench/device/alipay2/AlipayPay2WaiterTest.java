/*
 * Tests Alipay 2.0 barcode payments through the AlipayPay2 service. Each test writes a settings
 * file pointing at a LocalGateway into a temporary folder, points the JVM-wide launch.directory
 * property there, and restores the property's old value in finally, so later tests see the
 * directory they started with. Without ALIPAY_APP_AUTH_TOKEN, nothing is sent. With the token, an
 * empty gateway answer leaves the payment failed and logged. The ALIPAY_ZFBINFO parameter selects
 * a differently named settings file.
 */
package com.jalratro.workbench.device.alipay2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.LocalGateway;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.device.alipay2.intf.AlipayPay2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Alipay 2.0 (face-to-face) barcode payments through the server. Behind the ALIPAY attribute (set
 * by the test on the service's licence object) a payment needs the app authorisation token, and a
 * gateway on 127.0.0.1 that gives no usable answer leaves it failed, never paid. The settings file
 * zfbinfo.properties is read from the launch directory, here the test's own folder.
 */
public class AlipayPay2WaiterTest {

	private static HashMap<String, Object> payment() {
		HashMap<String, Object> payment = new HashMap<String, Object>();
		payment.put("subject", "S01Main-C1");
		payment.put("total_fee", "12.50");
		payment.put("dynamic_id", "286000000000000000");
		payment.put("operator_id", "SA");
		payment.put("store_id", "S01");
		payment.put("PAY_MODE_CODE", "ALI2");
		payment.put("OP_ENTER", "P");
		return payment;
	}

	/** Writes a settings file for the gateway with a fresh key pair. */
	private static void writeSettings(Path file, LocalGateway gateway) throws Exception {
		// The private key and the public key come from two separate generated pairs and do not
		// belong together. open_api_domain sends every call to the local gateway.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Base64.Encoder base64 = Base64.getEncoder();
		Files.writeString(file, "open_api_domain=" + gateway.url("/gateway.do")
				+ "\nappid=2021000000000001\nmax_query_retry=1\nquery_duration=10\nprivate_key="
				+ base64.encodeToString(generator.generateKeyPair().getPrivate().getEncoded()) + "\nalipay_public_key="
				+ base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded()) + "\n");
	}

	@Test
	public void unansweredPaymentIsLoggedFailed(@TempDir Path launch) throws Exception {
		String launchBefore = System.getProperty("launch.directory");
		try (TestServer wb = new TestServer("alipay2").license("ALIPAY").signIn();
				LocalGateway gateway = new LocalGateway(request -> "")) {
			// The file is written before the property points at its folder, so the service can
			// find it as soon as it looks.
			writeSettings(launch.resolve("zfbinfo.properties"), gateway);
			System.setProperty("launch.directory", launch.toString());
			wb.setParameter("PAY_MODE_GATEWAY_LOG", "T");
			AlipayPay2 pay = wb.stub(AlipayPay2.class);
			VariantHolder<String> error = new VariantHolder<String>();

			assertFalse(pay.tradePay(payment(), new VariantHolder<HashMap<String, Object>>(), error));
			// The missing token is reported by name, and no request reaches the gateway.
			assertTrue(error.value.contains("ALIPAY_APP_AUTH_TOKEN"), error.value);
			assertTrue(gateway.requests.isEmpty());

			wb.setParameter("ALIPAY_APP_AUTH_TOKEN", "token-1");
			VariantHolder<HashMap<String, Object>> result = new VariantHolder<HashMap<String, Object>>(
					new HashMap<String, Object>());
			assertFalse(pay.tradePay(payment(), result, error));
			ResourceBundle messages = ResourceBundle.getBundle("com.jalratro.workbench.device.alipay2.waiter.Res");
			// An empty answer may end either as a failed payment or as an unknown result, so both
			// messages are accepted. Neither may ever be a success.
			assertTrue(error.value.equals(messages.getString("MSG_ALIPAY_TRADEPAY_FAILED"))
					|| error.value.equals(messages.getString("MSG_ALIPAY_UNKNOWN")), error.value);
			assertTrue(result.value.isEmpty());
			assertFalse(gateway.requests.isEmpty());
			// With gateway logging on, exactly one row is expected: status FL, with the pay mode
			// code from the payment.
			try (Connection c = wb.jdbc();
					ResultSet rs = c.createStatement().executeQuery("SELECT PYG_STATUS, PAY_MODE_CODE FROM PYG_LOG")) {
				assertTrue(rs.next());
				assertEquals("FL", rs.getString(1));
				assertEquals("ALI2", rs.getString(2));
				assertFalse(rs.next());
			}
		} finally {
			if (launchBefore == null) {
				System.clearProperty("launch.directory");
			} else {
				System.setProperty("launch.directory", launchBefore);
			}
		}
	}

	@Test
	public void paymentAndQrCodeUseTheSettingsFileOfTheParameter(@TempDir Path launch) throws Exception {
		String launchBefore = System.getProperty("launch.directory");
		try (TestServer wb = new TestServer("alipay2").license("ALIPAY").signIn();
				LocalGateway gateway = new LocalGateway(request -> "")) {
			// Only shop1.properties exists in the launch folder. Requests reaching this gateway
			// therefore show that the file named by ALIPAY_ZFBINFO was used in place of
			// zfbinfo.properties.
			writeSettings(launch.resolve("shop1.properties"), gateway);
			System.setProperty("launch.directory", launch.toString());
			wb.setParameter("ALIPAY_APP_AUTH_TOKEN", "token-1");
			wb.setParameter("ALIPAY_ZFBINFO", "shop1.properties");
			AlipayPay2 pay = wb.stub(AlipayPay2.class);
			VariantHolder<String> error = new VariantHolder<String>();

			assertFalse(pay.tradePay(payment(), new VariantHolder<HashMap<String, Object>>(new HashMap<String, Object>()), error));
			// Both tradePay and precreate must have sent their method to the gateway. Each call is
			// still expected to fail, because the answer is empty.
			assertTrue(gateway.requests.stream().anyMatch(r -> r.contains("alipay.trade.pay")), gateway.requests.toString());
			assertFalse(pay.precreate(payment(), new VariantHolder<HashMap<String, Object>>(new HashMap<String, Object>()), error));
			assertTrue(gateway.requests.stream().anyMatch(r -> r.contains("alipay.trade.precreate")), gateway.requests.toString());
		} finally {
			if (launchBefore == null) {
				System.clearProperty("launch.directory");
			} else {
				System.setProperty("launch.directory", launchBefore);
			}
		}
	}
}
