/*
 * Exercises the WeChat Pay request and reply classes directly. Request XML is parsed back with
 * Util.getMapFromXML and its sign is compared against md5Sign. Replies are built with reply() and
 * fed to Signature and Util.getObjectFromXML. Refunds run RefundBusiness against an HttpServer
 * started by startGateway. The server field is shared by startGateway and stopServer, so a gateway
 * is stopped after each test, and a test that starts several gateways stops each one before
 * starting the next.
 */
package com.jalratro.workbench.device.wxpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.wxpay.business.RefundBusiness;
import com.jalratro.workbench.device.wxpay.business.RefundBusinessResultListener;
import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayReqData;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayResData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryReqData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryResData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundReqData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundResData;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Request signing and reply parsing of the WeChat Pay classes that WXPayWaiter relies on. The
 * expected signatures are computed here from the protocol's rule (sorted non-empty parameters
 * without sign, "&key=KEY", MD5 upper-case hex), independently of Signature. The gateway is a
 * local server on 127.0.0.1.
 */
public class WXPaySigningTest {

	/**
	 * The merchant key is shared by config() and md5Sign, so both sides of every signature use the
	 * same value.
	 */
	private static final String KEY = "0123456789abcdefTESTKEY0123456789";

	/**
	 * Assigned by startGateway and overwritten on each call; it stays null in tests that start no
	 * gateway, which is the case stopServer checks for.
	 */
	private HttpServer server;

	@AfterEach
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds a configuration keyed by the MIS_POS_WXPAY_ parameter names, with apiUrl under
	 * Configure.PARM_API_URL; apiUrl may be null or empty when nothing is sent.
	 */
	private static HashMap<String, String> config(String apiUrl) {
		HashMap<String, String> config = new HashMap<String, String>();
		config.put("MIS_POS_WXPAY_APP_ID", "wxtestappid");
		config.put("MIS_POS_WXPAY_MACH_ID", "1900000109");
		config.put("MIS_POS_WXPAY_KEY", KEY);
		config.put("MIS_POS_WXPAY_CERT_LOCAL_PATH", "not-used-over-http.p12");
		config.put("MIS_POS_WXPAY_CERT_PASSWORD", "secret");
		config.put(Configure.PARM_API_URL, apiUrl);
		return config;
	}

	/** The protocol's MD5 signature, written out here as the oracle. */
	private static String md5Sign(Map<String, String> parameters) throws Exception {
		// TreeMap sorts the keys, so {total_fee=1234, appid=wx} gives
		// "appid=wx&total_fee=1234&key=" plus KEY before hashing.
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(parameters).entrySet()) {
			// Skips the sign field itself and any null or empty value, so a field that is left out
			// and a field sent empty both sign the same.
			if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		text.append("key=").append(KEY);
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// Each digest byte becomes two upper-case hex digits, giving 32 characters for the
			// 16-byte MD5.
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	/** A reply as the gateway writes it: CDATA values, signed unless sign is false. */
	private static String reply(Map<String, String> values, boolean sign) throws Exception {
		// Values go into CDATA without escaping, in the map's iteration order; sign, when present,
		// is computed over the same map and appended last.
		StringBuilder xml = new StringBuilder("<xml>\n");
		for (Map.Entry<String, String> e : values.entrySet()) {
			xml.append("  <").append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></")
					.append(e.getKey()).append(">\n");
		}
		if (sign) {
			xml.append("  <sign><![CDATA[").append(md5Sign(values)).append("]]></sign>\n");
		}
		return xml.append("</xml>").toString();
	}

	@Test
	public void payRequestIsSignedOverItsNonEmptyFields() throws Exception {
		// One argument is an empty string and several are null, and the assertions below show that
		// neither kind appears in the XML.
		ScanPayReqData request = new ScanPayReqData(config(null), "130061098828009406", "S01|Main", "", "201601010000001234",
				1234, null, "127.0.0.1", "20160101000000", null, null);
		Map<String, String> sent = Util.getMapFromXML(request.toString());

		assertEquals("wxtestappid", sent.get("appid"));
		assertEquals("1900000109", sent.get("mch_id"));
		assertEquals("130061098828009406", sent.get("auth_code"));
		assertEquals("1234", sent.get("total_fee"));
		assertEquals("S01|Main", sent.get("body"));
		assertFalse(sent.containsKey("attach"), "empty values are not sent");
		assertFalse(sent.containsKey("device_info"), "null values are not sent");
		// nonce_str is generated per request and is 32 characters long; the next test checks that
		// it varies between requests.
		assertEquals(32, sent.get("nonce_str").length());
		assertFalse(sent.containsValue(KEY), "the key itself is never sent");
		// The sign is recomputed over the parsed fields, so any field added, dropped or changed
		// after signing fails here.
		assertEquals(md5Sign(sent), sent.get("sign"));
		assertEquals("201601010000001234", request.getOut_trade_no());
		assertEquals("127.0.0.1", request.getSpbill_create_ip());
	}

	@Test
	public void twoRequestsDrawDifferentNonces() throws Exception {
		Map<String, String> a = Util.getMapFromXML(new ScanPayQueryReqData(config(null), "", "ORDER1").toString());
		Map<String, String> b = Util.getMapFromXML(new ScanPayQueryReqData(config(null), "", "ORDER1").toString());
		// The empty first argument keeps transaction_id out of the XML, while both nonces still
		// differ and each request signs correctly.
		assertFalse(a.containsKey("transaction_id"));
		assertTrue(!a.get("nonce_str").equals(b.get("nonce_str")));
		assertEquals(md5Sign(a), a.get("sign"));
		assertEquals(md5Sign(b), b.get("sign"));
	}

	@Test
	public void signedReplyIsParsedAndAccepted() throws Exception {
		Map<String, String> values = new TreeMap<String, String>();
		values.put("return_code", "SUCCESS");
		values.put("return_msg", "OK");
		values.put("appid", "wxtestappid");
		values.put("mch_id", "1900000109");
		values.put("nonce_str", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS");
		values.put("result_code", "SUCCESS");
		values.put("transaction_id", "4200000001201601010000000001");
		values.put("out_trade_no", "201601010000001234");
		values.put("total_fee", "1234");
		values.put("coupon_fee_0", "100");
		String xml = reply(values, true);

		// The check recomputes the sign from the reply's own fields using the configuration's key.
		assertTrue(Signature.checkIsSignValidFromResponseString(config(null), xml));

		ScanPayResData data = (ScanPayResData) Util.getObjectFromXML(xml, ScanPayResData.class);
		assertEquals("SUCCESS", data.getReturn_code());
		assertEquals("OK", data.getReturn_msg());
		assertEquals("SUCCESS", data.getResult_code());
		assertEquals("4200000001201601010000000001", data.getTransaction_id());
		// A field that is absent from the reply stays null on the parsed object.
		assertNull(data.getErr_code());
		assertTrue(data.toString().contains("out_trade_no=201601010000001234"));
	}

	@Test
	public void alteredUnsignedOrForeignReplyIsRejected() throws Exception {
		Map<String, String> values = new TreeMap<String, String>();
		values.put("return_code", "SUCCESS");
		values.put("result_code", "SUCCESS");
		values.put("trade_state", "SUCCESS");
		values.put("transaction_id", "4200000001201601010000000001");
		String signed = reply(values, true);

		// Changing a single digit after signing must fail, as must an unsigned copy, a different
		// key, broken markup and an empty body.
		String altered = signed.replace("4200000001201601010000000001", "4200000001201601010000000002");
		assertFalse(Signature.checkIsSignValidFromResponseString(config(null), altered));
		assertFalse(Signature.checkIsSignValidFromResponseString(config(null), reply(values, false)));

		HashMap<String, String> otherKey = config(null);
		otherKey.put("MIS_POS_WXPAY_KEY", "another-key");
		assertFalse(Signature.checkIsSignValidFromResponseString(otherKey, signed));
		assertFalse(Signature.checkIsSignValidFromResponseString(config(null), "<html>bad gateway</html"));
		assertFalse(Signature.checkIsSignValidFromResponseString(config(null), ""));
	}

	@Test
	public void queryReplyStatesAreRead() throws Exception {
		// err_code_des uses an entity outside CDATA, so parsing must turn &amp; into &.
		String xml = "<xml><return_code><![CDATA[SUCCESS]]></return_code><result_code><![CDATA[SUCCESS]]></result_code>"
				+ "<trade_state><![CDATA[NOTPAY]]></trade_state><err_code_des>a &amp; b</err_code_des></xml>";
		ScanPayQueryResData data = (ScanPayQueryResData) Util.getObjectFromXML(xml, ScanPayQueryResData.class);
		assertEquals("NOTPAY", data.getTrade_state());
		assertEquals("a & b", data.getErr_code_des());
	}

	@Test
	public void emptyOrUnreadableReplyGivesNoReturnCode() {
		// Null, empty and non-XML input, and a document that declares an external entity, all
		// parse to an object without a return code instead of throwing.
		assertNull(((ScanPayResData) Util.getObjectFromXML(null, ScanPayResData.class)).getReturn_code());
		assertNull(((ScanPayResData) Util.getObjectFromXML("", ScanPayResData.class)).getReturn_code());
		assertNull(((ScanPayResData) Util.getObjectFromXML("<html><body>502</body>", ScanPayResData.class)).getReturn_code());
		assertNull(((ScanPayResData) Util.getObjectFromXML(
				"<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><xml><return_code>&e;</return_code></xml>",
				ScanPayResData.class)).getReturn_code());
	}

	/** Starts a local gateway that answers every request with the text made from the request. */
	private String startGateway(AtomicReference<String> received, ReplyMaker maker) throws Exception {
		// Port 0 lets the system pick a free loopback port, which the returned URL reads back
		// before appending /wxpay as the API base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				body = out.toString(StandardCharsets.UTF_8);
			}
			// Records the path and body joined by the first newline, which the tests split apart
			// again.
			received.set(exchange.getRequestURI().getPath() + "\n" + body);
			byte[] answer;
			try {
				// A maker that throws, for example on a request without nonce_str, produces an
				// empty answer instead of breaking the exchange.
				answer = maker.make(Util.getMapFromXML(body)).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				answer = new byte[0];
			}
			// A length of -1 tells HttpServer that no body follows, so an empty answer is sent
			// with no content.
			exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/wxpay";
	}

	/**
	 * Works like a function from a request map to reply text, but may throw checked exceptions,
	 * because md5Sign and reply do.
	 */
	private interface ReplyMaker {
		String make(Map<String, String> request) throws Exception;
	}

	private static Map<String, String> refundReply(Map<String, String> request, String resultCode) {
		Map<String, String> values = new TreeMap<String, String>();
		values.put("return_code", "SUCCESS");
		values.put("result_code", resultCode);
		values.put("appid", request.get("appid"));
		values.put("mch_id", request.get("mch_id"));
		// Replaces the first five characters of the request nonce with "reply", keeping the length
		// at 32.
		values.put("nonce_str", "reply" + request.get("nonce_str").substring(5));
		values.put("out_trade_no", request.get("out_trade_no"));
		values.put("out_refund_no", request.get("out_refund_no"));
		values.put("refund_fee", request.get("refund_fee"));
		values.put("transaction_id", "4200000001201601010000000001");
		// Only a result other than SUCCESS carries an error code and description.
		if (!"SUCCESS".equals(resultCode)) {
			values.put("err_code", "NOTENOUGH");
			values.put("err_code_des", "余额不足");
		}
		return values;
	}

	private RefundBusinessResultListener refund(HashMap<String, String> config, VariantHolder<Object> holder) throws Exception {
		// Refunds 500 of a total of 1234 for order 201601010000001234 under refund number
		// R201601010000001; the assertions below show op_user_id falling back to the merchant id.
		RefundReqData request = new RefundReqData(config, null, "201601010000001234", null, "R201601010000001",
				1234, 500, null, null);
		RefundBusinessResultListener listener = new RefundBusinessResultListener();
		// run fills holder with the parsed reply and reports the outcome to the listener, which
		// the caller reads afterwards.
		new RefundBusiness(config).run(config, request, holder, listener);
		return listener;
	}

	@Test
	public void refundSentSignedAndSignedSuccessAccepted() throws Exception {
		AtomicReference<String> received = new AtomicReference<String>();
		HashMap<String, String> config = config(startGateway(received, request -> {
			// The gateway checks the request's sign itself and answers with an unsigned FAIL on a
			// mismatch, so a badly signed refund cannot pass as a success.
			if (!md5Sign(request).equals(request.get("sign"))) {
				Map<String, String> fail = new TreeMap<String, String>();
				fail.put("return_code", "FAIL");
				fail.put("return_msg", "签名错误");
				return reply(fail, false);
			}
			return reply(refundReply(request, "SUCCESS"), true);
		}));
		VariantHolder<Object> holder = new VariantHolder<Object>();
		RefundBusinessResultListener listener = refund(config, holder);

		// Splits off the path recorded by startGateway, because the refund goes to
		// secapi/pay/refund under the configured /wxpay base.
		String[] sent = received.get().split("\n", 2);
		assertEquals("/wxpay/secapi/pay/refund", sent[0]);
		Map<String, String> request = Util.getMapFromXML(sent[1]);
		assertEquals("500", request.get("refund_fee"));
		assertEquals("1234", request.get("total_fee"));
		assertEquals("1900000109", request.get("op_user_id"), "op_user_id defaults to the merchant id");
		assertEquals(RefundBusinessResultListener.ON_SUCCESS, listener.getResult());
		assertNotNull(holder.value);
		assertEquals("4200000001201601010000000001", ((RefundResData) holder.value).getTransaction_id());
	}

	@Test
	public void refundWithUnsignedOrFailedReplyIsNotASuccess() throws Exception {
		HashMap<String, String> unsigned = config(startGateway(new AtomicReference<String>(),
				request -> reply(refundReply(request, "SUCCESS"), false)));
		assertEquals(RefundBusinessResultListener.ON_FAIL_BY_SIGN_INVALID,
				refund(unsigned, new VariantHolder<Object>()).getResult());
		// Stopped here because startGateway overwrites server, so stopServer only reaches the last
		// gateway.
		server.stop(0);

		HashMap<String, String> refused = config(startGateway(new AtomicReference<String>(),
				request -> reply(refundReply(request, "FAIL"), true)));
		RefundBusinessResultListener listener = refund(refused, new VariantHolder<Object>());
		assertEquals(RefundBusinessResultListener.ON_FAIL, listener.getResult());
		// The failure description is err_code_des, then a dash, then err_code.
		assertEquals("余额不足-NOTENOUGH", listener.getResultDesc());
		server.stop(0);

		// An empty body has no return_code, so the result is the return-code error rather than a
		// sign error.
		HashMap<String, String> silent = config(startGateway(new AtomicReference<String>(), request -> ""));
		assertEquals(RefundBusinessResultListener.ON_FAIL_BY_RETURN_CODE_ERROR,
				refund(silent, new VariantHolder<Object>()).getResult());
	}

	@Test
	public void unreachableGatewayThrows() throws Exception {
		int port;
		// Binds a free port and closes it again, so the URL points at a port with nothing
		// listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		HashMap<String, String> config = config("http://127.0.0.1:" + port + "/wxpay");
		assertThrows(Exception.class, () -> refund(config, new VariantHolder<Object>()));
	}

	@Test
	public void defaultGatewayIsThisMachine() {
		assertTrue(Configure.getApiUrl(config(""), Configure.MICROPAY_PATH).startsWith("http://127.0.0.1:"));
		assertTrue(Configure.PAY_API.startsWith("http://127.0.0.1:"));
		assertEquals("http://127.0.0.1:1/x/pay/orderquery", Configure.getApiUrl(config("http://127.0.0.1:1/x/"), Configure.ORDER_QUERY_PATH));
	}
}
