/*
 * Runs a WeChat barcode payment through the WXPay service twice. Without a licence the call is
 * refused with the MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED text. With the WXPAY licence and the
 * merchant parameters pointing at a LocalGateway, answer() replies to the micropay request with a
 * signed FAIL carrying AUTHCODEEXPIRE. The service must then return false with that description
 * and leave the receipt empty. Because PAY_MODE_GATEWAY_LOG is on, it must also write exactly one
 * PYG_LOG row marked FL.
 */
package com.jalratro.workbench.device.wxpay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.LocalGateway;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.intf.WXPay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * WeChat Pay barcode payments as a till asks the server for them. WXPAY is refused by the empty
 * licence; behind it (set by the test on the service's licence object) a gateway on 127.0.0.1
 * that answers an expired payment code, signed with the merchant key, leaves the payment failed.
 */
public class WXPayWaiterTest {

	/**
	 * Stored as MIS_POS_WXPAY_KEY and used by answer() to sign, so the service's own sign check on
	 * the reply passes.
	 */
	private static final String KEY = "0123456789abcdefTESTKEY0123456789";

	/**
	 * total_fee is the string "1250", and the logged PAY_VAL is read back as 12.50.
	 */
	private static HashMap<String, String> payment() {
		HashMap<String, String> payment = new HashMap<String, String>();
		payment.put("auth_code", "130061098828009406");
		payment.put("body", "S01Main");
		payment.put("total_fee", "1250");
		payment.put("spbill_create_ip", "127.0.0.1");
		payment.put("PAY_MODE_CODE", "WX");
		payment.put("OP_ENTER", "P");
		payment.put("MACH_ID", "POS-01");
		return payment;
	}

	private static String answer(String request) {
		// The recorded request starts with the path, then a newline and the body, and any path
		// other than micropay gets an empty reply.
		if (!request.startsWith("/wxpay/pay/micropay")) {
			return "";
		}
		try {
			Map<String, String> sent = Util.getMapFromXML(request.substring(request.indexOf('\n') + 1));
			HashMap<String, String> config = new HashMap<String, String>();
			// Signature.getSign needs only the key, so the configuration holds nothing else.
			config.put(Signature.CONFIG_KEY, KEY);
			TreeMap<String, String> reply = new TreeMap<String, String>();
			reply.put("return_code", "SUCCESS");
			reply.put("result_code", "FAIL");
			reply.put("appid", sent.get("appid"));
			reply.put("mch_id", sent.get("mch_id"));
			// Keeps the request nonce's length, with "reply" replacing its first five characters.
			reply.put("nonce_str", "reply" + sent.get("nonce_str").substring(5));
			reply.put("err_code", "AUTHCODEEXPIRE");
			reply.put("err_code_des", "Payment code expired");
			StringBuilder xml = new StringBuilder("<xml>");
			for (Map.Entry<String, String> e : reply.entrySet()) {
				// Values are written without CDATA or escaping, which works for these plain
				// values.
				xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
			}
			// sign is appended after the sorted fields and is not part of the map it signs.
			return xml.append("<sign>").append(Signature.getSign(config, reply)).append("</sign></xml>").toString();
		} catch (Exception e) {
			// Any failure, such as a body that cannot be read, gives an empty reply.
			return "";
		}
	}

	@Test
	public void expiredCodeLeavesThePaymentFailed() throws Exception {
		try (TestServer wb = new TestServer("wxpay").signIn()) {
			VariantHolder<String> error = new VariantHolder<String>();
			assertFalse(wb.stub(WXPay.class).micropay(payment(), new VariantHolder<HashMap<String, Object>>(), error));
			assertEquals(ResourceBundle.getBundle("com.jalratro.workbench.waiterutil.Res")
					.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED"), error.value);
		}
		try (TestServer wb = new TestServer("wxpay").license("WXPAY").signIn();
				LocalGateway gateway = new LocalGateway(WXPayWaiterTest::answer)) {
			wb.setParameter("MIS_POS_WXPAY_APP_ID", "wxtestappid");
			wb.setParameter("MIS_POS_WXPAY_MACH_ID", "1900000109");
			wb.setParameter("MIS_POS_WXPAY_KEY", KEY);
			wb.setParameter("MIS_POS_WXPAY_CERT_LOCAL_PATH", "not-used-over-http.p12");
			wb.setParameter("MIS_POS_WXPAY_CERT_PASSWORD", "none");
			wb.setParameter("MIS_POS_WXPAY_API_URL", gateway.url("/wxpay"));
			wb.setParameter("PAY_MODE_GATEWAY_LOG", "T");
			VariantHolder<HashMap<String, Object>> receipt = new VariantHolder<HashMap<String, Object>>(
					new HashMap<String, Object>());
			VariantHolder<String> error = new VariantHolder<String>();

			assertFalse(wb.stub(WXPay.class).micropay(payment(), receipt, error));
			assertTrue(error.value.contains("Payment code expired"), error.value);
			assertTrue(receipt.value.isEmpty());
			try (Connection c = wb.jdbc(); ResultSet rs = c.createStatement().executeQuery(
					"SELECT PYG_STATUS, PAY_VAL, PAY_MODE_CODE FROM PYG_LOG")) {
				assertTrue(rs.next());
				assertEquals("FL", rs.getString(1));
				// compareTo is used because BigDecimal equals also compares scale, so 12.5 and
				// 12.50 would differ.
				assertEquals(0, rs.getBigDecimal(2).compareTo(new java.math.BigDecimal("12.50")));
				assertEquals("WX", rs.getString(3));
				assertFalse(rs.next());
			}
		}
	}
}
