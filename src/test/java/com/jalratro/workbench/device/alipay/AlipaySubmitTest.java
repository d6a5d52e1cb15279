/*
 * Tests AlipaySubmit.buildRequestPara, which returns the parameters to send, dropping empty ones
 * and adding an MD5 signature under the given key. The expected signature is recomputed here with
 * md5 over the sorted "name=value" string with the key appended. Further tests check that a
 * changed value or key changes the signature, that an empty or null key throws, and that the
 * default gateway is on the loopback address.
 */
package com.jalratro.workbench.device.alipay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.workbench.device.alipay.waiter.AlipayConfig;
import com.jalratro.workbench.device.alipay.waiter.AlipaySubmit;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Signing of Alipay 1.0 gateway requests. The expected signature is written out here from the
 * protocol's rule: non-empty parameters except sign and sign_type, sorted, "a=1&b=2", followed
 * by the key, MD5 in lower-case hex.
 */
public class AlipaySubmitTest {

	/**
	 * Two lower-case hex digits per byte; %02x keeps leading zeros, so the result is always 32
	 * characters.
	 */
	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void requestIsSignedOverSortedNonEmptyParameters() throws Exception {
		// A raw map, so that a BigDecimal and a null value can sit next to the strings.
		HashMap params = new HashMap();
		params.put("service", "alipay.acquire.query");
		params.put("partner", "2088000000000001");
		params.put("_input_charset", "utf-8");
		params.put("out_trade_no", "201601010000001234");
		params.put("subject", "门店S01");
		params.put("total_fee", new BigDecimal("12.50"));
		params.put("body", "");
		// A null value is dropped just like the empty body. The stale sign and sign_type are left
		// out of the signed text and replaced in the result, with sign_type becoming MD5 even
		// though RSA was given.
		params.put("seller_id", null);
		params.put("sign", "stale");
		params.put("sign_type", "RSA");

		Map<String, String> request = AlipaySubmit.buildRequestPara(params, "k3y");

		// The keys are sorted as plain strings, so _input_charset comes first ('_' is 95, below
		// 'a' at 97). The Chinese subject is signed as UTF-8 text, not URL-encoded, and the
		// BigDecimal appears as "12.50".
		String signed = "_input_charset=utf-8&out_trade_no=201601010000001234&partner=2088000000000001"
				+ "&service=alipay.acquire.query&subject=门店S01&total_fee=12.50";
		assertEquals(md5(signed + "k3y"), request.get("sign"));
		assertEquals("MD5", request.get("sign_type"));
		assertFalse(request.containsKey("body"));
		assertFalse(request.containsKey("seller_id"));
		assertEquals("12.50", request.get("total_fee"));
	}

	@Test
	public void changedParameterChangesTheSignature() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service", "alipay.acquire.cancel");
		params.put("out_trade_no", "A1");
		String first = AlipaySubmit.buildRequestPara(params, "k3y").get("sign");
		params.put("out_trade_no", "A2");
		// Changing out_trade_no from A1 to A2, or changing the key, must change the signature.
		assertTrue(!first.equals(AlipaySubmit.buildRequestPara(params, "k3y").get("sign")));
		assertTrue(!first.equals(AlipaySubmit.buildRequestPara(params, "other").get("sign")));
	}

	@Test
	public void missingKeyIsRefused() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service", "alipay.acquire.query");
		assertThrows(Exception.class, () -> AlipaySubmit.buildRequestPara(params, ""));
		assertThrows(Exception.class, () -> AlipaySubmit.buildRequestPara(params, null));
	}

	@Test
	public void defaultGatewayIsThisMachine() {
		// Without a configured gateway, requests go to this machine and never to an outside host.
		assertTrue(AlipayConfig.DEFAULT_GATEWAY.startsWith("http://127.0.0.1:"));
	}
}
