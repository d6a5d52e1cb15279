/*
 * Tests AlipayTradeServiceImpl against an HTTP gateway on the loopback address built by
 * startGateway. That gateway merges each request's query and form parameters, records them in
 * requests, checks the RSA signature against the merchant public key, and replies with
 * {method_response: content, sign}, signed by whichever key the test chooses. configs feeds the
 * service the merchant private key and the gateway public key, so only replies signed with
 * gatewayPrivateKey verify. The tests cover confirmed, queried, waiting-then-cancelled, forged,
 * unreachable and unconfigured trades.
 */
package com.jalratro.workbench.device.alipay2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.demo.trade.model.ExtendParams;
import com.alipay.demo.trade.model.GoodsDetail;
import com.alipay.demo.trade.model.TradeStatus;
import com.alipay.demo.trade.model.builder.AlipayTradePayRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeQueryRequestBuilder;
import com.alipay.demo.trade.model.result.AlipayF2FPayResult;
import com.alipay.demo.trade.model.result.AlipayF2FQueryResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalratro.workbench.device.alipay2.sdk.config.Configs;
import com.jalratro.workbench.device.alipay2.sdk.service.AlipayTradeServiceImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Alipay 2.0 trade service against a local gateway on 127.0.0.1: requests must carry a
 * valid RSA signature of the merchant key, and only replies signed with the gateway key count.
 */
public class AlipayTradeServiceTest {

	/**
	 * Generated once for the class in makeKeys. The merchant private key signs requests and the
	 * gateway public key verifies replies, while the other two keys play the gateway's side.
	 */
	private static String merchantPrivateKey;
	private static String merchantPublicKey;
	private static String gatewayPrivateKey;
	private static String gatewayPublicKey;

	/**
	 * One server per test, stopped in stopServer. requests is an instance field, so each test
	 * starts with an empty list under JUnit's default per-method instance lifecycle.
	 */
	private HttpServer server;
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();

	@BeforeAll
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair merchant = generator.generateKeyPair();
		KeyPair gateway = generator.generateKeyPair();
		merchantPrivateKey = Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded());
		merchantPublicKey = Base64.getEncoder().encodeToString(merchant.getPublic().getEncoded());
		gatewayPrivateKey = Base64.getEncoder().encodeToString(gateway.getPrivate().getEncoded());
		gatewayPublicKey = Base64.getEncoder().encodeToString(gateway.getPublic().getEncoded());
	}

	@AfterEach
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private interface Answer {
		/** The content of the response node for one request, or null for a refusal. */
		String content(String method, JsonObject bizContent);
	}

	/**
	 * Starts a gateway that checks the merchant signature and answers with content signed by
	 * signingKey.
	 */
	private Configs startGateway(String signingKey, Answer answer) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				body = out.toString(StandardCharsets.UTF_8);
			}
			// The query string is parsed first and the body second, so a name present in both
			// keeps the body's value.
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			parseForm(body, params);
			requests.add(params);
			String method = params.get("method");
			// For example, "alipay.trade.pay" becomes the node "alipay_trade_pay_response".
			String node = method.replace('.', '_') + "_response";
			String reply;
			try {
				String content;
				// A request that fails the merchant signature check gets a 40002 invalid-signature
				// content instead of the test's answer. That content is still signed.
				if (!AlipaySignature.rsaCheckV2(new HashMap<String, String>(params), merchantPublicKey, "utf-8",
						params.get("sign_type"))) {
					content = "{\"code\":\"40002\",\"msg\":\"Invalid Arguments\",\"sub_code\":\"isv.invalid-signature\"}";
				} else {
					content = answer.content(method, JsonParser.parseString(params.get("biz_content")).getAsJsonObject());
				}
				String sign = AlipaySignature.rsaSign(content, signingKey, "utf-8", params.get("sign_type"));
				reply = "{\"" + node + "\":" + content + ",\"sign\":\"" + sign + "\"}";
			} catch (Exception e) {
				reply = "";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		return configs("http://127.0.0.1:" + server.getAddress().getPort() + "/gateway.do");
	}

	/**
	 * Pairs without '=' or with an empty name (eq of 0 or -1) are skipped. Names and values are
	 * URL-decoded as UTF-8.
	 */
	private static void parseForm(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static Configs configs(String domain) {
		Properties properties = new Properties();
		properties.setProperty("open_api_domain", domain);
		properties.setProperty("appid", "2021000000000001");
		properties.setProperty("private_key", merchantPrivateKey);
		properties.setProperty("alipay_public_key", gatewayPublicKey);
		// A query retry count of 2 bounds how often a waiting payment is queried before the
		// service gives up.
		properties.setProperty("max_query_retry", "2");
		properties.setProperty("query_duration", "10");
		return new Configs(properties);
	}

	private static AlipayTradePayRequestBuilder payBuilder() {
		ExtendParams extendParams = new ExtendParams();
		extendParams.setSysServiceProviderId("2088000000000000");
		GoodsDetail goods = new GoodsDetail();
		goods.setGoodsId("P01");
		goods.setGoodsName("Tea");
		goods.setQuantity(2);
		goods.setPrice(1250);
		List<GoodsDetail> goodsList = new ArrayList<GoodsDetail>();
		goodsList.add(goods);
		return new AlipayTradePayRequestBuilder().setOutTradeNo("201601010000001234").setSubject("S01Main")
				.setAuthCode("286000000000000000").setTotalAmount("25.00").setStoreId("S01")
				.setUndiscountableAmount("0.0").setBody("").setOperatorId("OP1").setExtendParams(extendParams)
				.setSellerId("").setGoodsDetailList(goodsList).setTimeoutExpress("5m").setAppAuthToken("token-1");
	}

	@Test
	public void signedPaymentIsConfirmed() throws Exception {
		// Code 10000 with the echoed out_trade_no and a trade_no, signed with the gateway key, is
		// the one reply shape the service confirms as SUCCESS.
		Configs configs = startGateway(gatewayPrivateKey, (method, biz) -> "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\""
				+ biz.get("out_trade_no").getAsString() + "\",\"trade_no\":\"2016010122001400000000000001\"}");
		AlipayF2FPayResult result = new AlipayTradeServiceImpl(configs).tradePay(payBuilder());

		assertEquals(TradeStatus.SUCCESS, result.getTradeStatus());
		assertEquals("2016010122001400000000000001", result.getResponse().getTradeNo());
		assertEquals(1, requests.size());
		assertEquals("alipay.trade.pay", requests.get(0).get("method"));
		assertEquals("token-1", requests.get(0).get("app_auth_token"));
		assertEquals("2021000000000001", requests.get(0).get("app_id"));
	}

	@Test
	public void queryConfirmsOnlyAPaidTrade() throws Exception {
		// Both replies carry code 10000, but only out_trade_no PAID reports TRADE_SUCCESS.
		// WAIT_BUYER_PAY must come out as FAILED, with the raw status kept in the response.
		Configs configs = startGateway(gatewayPrivateKey, (method, biz) -> "{\"code\":\"10000\",\"msg\":\"Success\",\"out_trade_no\":\""
				+ biz.get("out_trade_no").getAsString() + "\",\"trade_no\":\"T1\",\"trade_status\":\""
				+ (biz.get("out_trade_no").getAsString().equals("PAID") ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY") + "\"}");
		AlipayTradeServiceImpl service = new AlipayTradeServiceImpl(configs);

		AlipayF2FQueryResult paid = service.queryTradeResult(new AlipayTradeQueryRequestBuilder().setOutTradeNo("PAID"));
		assertEquals(TradeStatus.SUCCESS, paid.getTradeStatus());
		AlipayF2FQueryResult waiting = service.queryTradeResult(new AlipayTradeQueryRequestBuilder().setOutTradeNo("OPEN"));
		assertEquals(TradeStatus.FAILED, waiting.getTradeStatus());
		assertEquals("WAIT_BUYER_PAY", waiting.getResponse().getTradeStatus());
	}

	@Test
	public void waitingPaymentIsQueriedThenCancelled() throws Exception {
		// Pay answers 10003 (in process), every query answers WAIT_BUYER_PAY, and any other method
		// gets a success answer with action close.
		Configs configs = startGateway(gatewayPrivateKey, (method, biz) -> {
			if (method.equals("alipay.trade.pay")) {
				return "{\"code\":\"10003\",\"msg\":\"order success pay inprocess\"}";
			} else if (method.equals("alipay.trade.query")) {
				return "{\"code\":\"10000\",\"msg\":\"Success\",\"trade_status\":\"WAIT_BUYER_PAY\"}";
			}
			return "{\"code\":\"10000\",\"msg\":\"Success\",\"action\":\"close\"}";
		});
		AlipayF2FPayResult result = new AlipayTradeServiceImpl(configs).tradePay(payBuilder());

		assertEquals(TradeStatus.FAILED, result.getTradeStatus());
		// Request 0 is the pay and request 1 the first query. After the queries run out, the last
		// request must be the cancel.
		assertEquals("alipay.trade.query", requests.get(1).get("method"));
		assertEquals("alipay.trade.cancel", requests.get(requests.size() - 1).get("method"));
	}

	@Test
	public void replyWithForeignSignatureIsNeverASuccess() throws Exception {
		// The reply is signed with the merchant key, which the gateway public key in configs
		// cannot verify, so even a TRADE_SUCCESS body must not count.
		Configs configs = startGateway(merchantPrivateKey, (method, biz) -> "{\"code\":\"10000\",\"msg\":\"Success\",\"trade_no\":\"FORGED\","
				+ "\"trade_status\":\"TRADE_SUCCESS\"}");
		AlipayF2FPayResult result = new AlipayTradeServiceImpl(configs).tradePay(payBuilder());

		assertNotEquals(TradeStatus.SUCCESS, result.getTradeStatus());
		assertNotNull(result.getResponse());
	}

	@Test
	public void unreachableOrUnconfiguredGatewayFails() throws Exception {
		int port;
		// A socket on port 0 obtains a free port and is closed when the try ends, so nothing
		// listens there when the service connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		AlipayF2FPayResult refused = new AlipayTradeServiceImpl(configs("http://127.0.0.1:" + port + "/gateway.do"))
				.tradePay(payBuilder());
		assertEquals(TradeStatus.FAILED, refused.getTradeStatus());
		assertNotNull(refused.getResponse());

		// With empty properties, the service falls back to a loopback default domain. The pay must
		// still end FAILED and must not throw.
		AlipayF2FPayResult unconfigured = new AlipayTradeServiceImpl(new Configs(new Properties())).tradePay(payBuilder());
		assertEquals(TradeStatus.FAILED, unconfigured.getTradeStatus());
		assertTrue(new Configs(new Properties()).getOpenApiDomain().startsWith("http://127.0.0.1:"));
	}
}
