/*
 * Signs and verifies WeChat Pay messages. getSign works on a protocol object through Util.toMap or
 * on a plain map. checkIsSignValidFromResponseString parses a reply with Util.getMapFromXML and
 * recomputes the sign over the other elements, so both directions share one canonical string.
 */
package com.jalratro.workbench.device.wxpay.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * MD5 signatures of WeChat Pay requests and replies, with the API key MIS_POS_WXPAY_KEY of the
 * configuration map: the non-empty parameters except sign, sorted by name, as
 * "a=1&amp;b=2&amp;key=KEY", MD5 in upper-case hex.
 */
public class Signature {

	public static final String CONFIG_KEY = "MIS_POS_WXPAY_KEY";

	/**
	 * The signature of a protocol object, over its non-empty fields.
	 */
	public static String getSign(HashMap<String, String> config, Object data) {
		return getSign(config, Util.toMap(data));
	}

	/**
	 * The signature of a set of parameters. Empty values and sign itself are left out.
	 */
	public static String getSign(HashMap<String, String> config, Map<String, String> parameters) {
		String key = config != null ? config.get(CONFIG_KEY) : null;
		if (key == null || key.length() == 0) {
			// A missing key throws here instead of signing with no key.
			throw new IllegalArgumentException("参数" + CONFIG_KEY + "不能为空！");
		}
		StringBuilder text = new StringBuilder();
		// The TreeMap copy gives name order without changing the caller's map. Example: {b=2, a=1,
		// c="", sign=X} gives "a=1&b=2&key=KEY".
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(parameters).entrySet()) {
			if (entry.getValue() == null || entry.getValue().length() == 0 || entry.getKey().equals("sign")) {
				continue;
			}
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		text.append("key=").append(key);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Each byte is masked to 0..255 and written as two upper-case hex digits, so byte
				// -1 becomes "FF" and the 16 bytes give 32 characters.
				hex.append(String.format("%02X", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when the reply carries a sign and it is the signature of the reply's other elements.
	 * A reply without sign, or one that cannot be read, is not valid.
	 */
	public static boolean checkIsSignValidFromResponseString(HashMap<String, String> config, String responseString) {
		try {
			Map<String, String> parameters = Util.getMapFromXML(responseString);
			// Removing sign yields the received value, and it also leaves the remaining map
			// exactly as it was signed.
			String sign = parameters.remove("sign");
			if (sign == null || sign.length() == 0) {
				return false;
			}
			String expected = getSign(config, parameters);
			// The received sign is trimmed and upper-cased, so a lower-case hex sign still
			// matches.
			return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
					sign.trim().toUpperCase().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// Also catches the IllegalArgumentException for a missing key, so a missing key reads
			// as an invalid sign rather than an error.
			return false;
		}
	}
}
