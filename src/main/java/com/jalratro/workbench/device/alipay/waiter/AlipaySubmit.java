/*
 * Turns a parameter map into a signed form post to the Alipay 1.0 gateway and returns the raw
 * reply. buildRequest drives the chain: paraFilter drops empty and signing entries and sorts the
 * rest, createLinkString joins them into the text to sign, sign hashes that text with the key
 * appended, and toQueryString URL-encodes the full set for the body. One character set is used for
 * signing, encoding and decoding the reply. It is the request's own _input_charset when supported,
 * else AlipayConfig's.
 */
package com.jalratro.workbench.device.alipay.waiter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs Alipay 1.0 gateway requests and posts them to the gateway of AlipayConfig.
 */
public class AlipaySubmit {

	private static Logger log = LoggerFactory.getLogger(AlipaySubmit.class);

	/**
	 * Time limits in milliseconds: 10 s to open the connection and 30 s to wait for data.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * Signs params with the partner key and posts them to the gateway. Returns the reply text
	 * (the gateway's XML), or an empty string when the gateway answers with no body. A gateway
	 * that cannot be reached throws, so the caller treats the payment as not done.
	 */
	public static String buildRequest(HashMap<String, String> params) throws Exception {
		// The key is read for every request, and buildRequestPara throws before any network work
		// if it is blank.
		Map<String, String> request = buildRequestPara(params, AlipayConfig.getKey());
		String charset = charsetOf(params);
		String gateway = AlipayConfig.getGateway();
		String body = toQueryString(request, charset);

		log.info("alipay1.0 buildRequest: post to " + gateway + ", service=" + request.get("service")
				+ ", out_trade_no=" + request.get("out_trade_no"));

		// _input_charset also goes on the URL, joined with '?' or '&' depending on whether the
		// gateway already has a query; for example, .../gateway.do becomes
		// .../gateway.do?_input_charset=utf-8.
		HttpURLConnection conn = (HttpURLConnection) new URL(gateway + (gateway.indexOf('?') < 0 ? "?" : "&")
				+ "_input_charset=" + URLEncoder.encode(charset, charset)).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = conn.getOutputStream();
			// The body is encoded in the same charset the signature was computed in, so the
			// gateway can recompute the same MD5.
			out.write(body.getBytes(charset));
			out.close();

			int status = conn.getResponseCode();
			// Statuses of 400 and up are read from the error stream so the body is still drained
			// before the status check below.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			// A missing stream returns an empty string before that status check is reached.
			if (in == null) {
				return "";
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) != -1) {
				reply.write(buff, 0, len);
			}
			in.close();
			// The check comes only after the stream is fully read and closed.
			if (status >= 400) {
				throw new Exception("alipay gateway answered HTTP " + status);
			}
			return new String(reply.toByteArray(), charset);
		} finally {
			// disconnect runs on every path, including thrown exceptions.
			conn.disconnect();
		}
	}

	/**
	 * Returns the parameters to send: the non-empty entries of params without sign and
	 * sign_type, plus sign (MD5 of the sorted "name=value" pairs joined by '&' followed by key,
	 * lower-case hex) and sign_type MD5.
	 */
	public static Map<String, String> buildRequestPara(Map<String, String> params, String key) throws Exception {
		// A null or empty key is rejected with a message that names MIS_POS_ALIPAY_KEY.
		if (key == null || key.length() == 0) {
			throw new Exception("参数" + AlipayConfig.PARM_KEY + "不能为空！");
		}
		TreeMap<String, String> request = paraFilter(params);
		// The sign is computed over the filtered map before sign and sign_type are added, so
		// neither is signed. The TreeMap's ascending key order fixes the order for both signing
		// and the body. For example, {b=2, a=1, c=""} gives "a=1&b=2", hashed as "a=1&b=2"
		// followed by the key.
		request.put("sign", sign(createLinkString(request), key, charsetOf(params)));
		request.put("sign_type", AlipayConfig.sign_type);
		return request;
	}

	/**
	 * Sorted copy of params without empty values, sign and sign_type. Values are taken as text
	 * whatever their type.
	 */
	public static TreeMap<String, String> paraFilter(Map<String, String> params) {
		TreeMap<String, String> result = new TreeMap<String, String>();
		for (Map.Entry<String, ?> entry : params.entrySet()) {
			Object value = entry.getValue();
			String name = entry.getKey();
			// Names are compared ignoring case, so "SIGN" or "Sign_Type" are dropped too. An empty
			// value drops the entry entirely rather than sending "name=".
			if (name == null || value == null || value.toString().length() == 0
					|| name.equalsIgnoreCase("sign") || name.equalsIgnoreCase("sign_type")) {
				continue;
			}
			result.put(name, value.toString());
		}
		return result;
	}

	/**
	 * "a=1&b=2" of the entries in the map's order, values not encoded (the text that is signed).
	 */
	public static String createLinkString(Map<String, String> params) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The separator goes before every pair except the first, so an empty map gives an
			// empty string.
			if (text.length() > 0) {
				text.append('&');
			}
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return text.toString();
	}

	/**
	 * MD5 of text followed by key in the given character set, as lower-case hex.
	 */
	public static String sign(String text, String key, String charset) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The key is appended with no separator: text "a=1" with key K hashes "a=1K".
		byte[] digest = md5.digest((text + key).getBytes(charset));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// The mask turns a signed byte into 0..255, so -1 prints as "ff"; the 16 digest bytes
			// give 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private static String toQueryString(Map<String, String> params, String charset) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (text.length() > 0) {
				text.append('&');
			}
			// Unlike createLinkString, names and values are URL-encoded here, while the signature
			// stays over the unencoded text.
			text.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
					.append(URLEncoder.encode(entry.getValue(), charset));
		}
		return text.toString();
	}

	private static String charsetOf(Map<String, String> params) {
		Object charset = params.get("_input_charset");
		// A name the JVM reports as supported wins; a missing or unsupported one falls back to
		// AlipayConfig.input_charset.
		if (charset != null && Charset.isSupported(charset.toString())) {
			return charset.toString();
		}
		return AlipayConfig.input_charset;
	}
}
