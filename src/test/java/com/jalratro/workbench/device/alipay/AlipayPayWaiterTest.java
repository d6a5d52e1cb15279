/*
 * Tests Alipay 1.0 payments through the AlipayPay service on a TestServer, with payment parameters
 * pointing at a LocalGateway. Without the ALIPAY licence attribute, no request may reach the
 * gateway. With the attribute, the gateway's answer decides the outcome: a FAIL result surfaces
 * its detail text and, with gateway logging on, one failed PYG_LOG row. An empty answer to a
 * refund reports the timeout-or-no-data message.
 */
package com.jalratro.workbench.device.alipay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.LocalGateway;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Alipay 1.0 QR-code payments as a till or web program asks the server for them. The ALIPAY
 * licence attribute is refused by the empty licence; behind it (set by the test on the service's
 * licence object) a gateway on 127.0.0.1 that refuses the order leaves the payment failed.
 */
public class AlipayPayWaiterTest {

	/**
	 * Builds a fresh order map on every call, so each service call starts from the same fields.
	 */
	private static HashMap<String, String> order() {
		HashMap<String, String> order = new HashMap<String, String>();
		order.put("subject", "S01Main-C1");
		order.put("total_fee", "12.50");
		order.put("operator_id", "SA");
		order.put("PAY_MODE_CODE", "ALI");
		order.put("OP_ENTER", "P");
		order.put("SHOP_ID", "1");
		order.put("MACH_ID", "POS-01");
		return order;
	}

	@Test
	public void withoutTheLicenceAttributeNothingIsSent() throws Exception {
		try (TestServer wb = new TestServer("alipay").signIn();
				LocalGateway gateway = new LocalGateway(request -> "")) {
			// The gateway URL is set even without the licence, so any request that slipped through
			// would show up in gateway.requests.
			wb.setParameter("MIS_POS_ALIPAY_GATEWAY", gateway.url("/gateway.do"));
			AlipayPay pay = wb.stub(AlipayPay.class);
			VariantHolder<String> error = new VariantHolder<String>();
			// The refusal text here comes from the server-side waiterutil bundle, not from the
			// client bundle the tills use.
			String refused = ResourceBundle.getBundle("com.jalratro.workbench.waiterutil.Res")
					.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED");

			assertFalse(pay.precreate(order(), new VariantHolder<HashMap<String, Object>>(), error));
			assertEquals(refused, error.value);
			assertFalse(pay.createandpay(order(), new VariantHolder<HashMap<String, Object>>(), error));
			assertEquals(refused, error.value);
			assertTrue(gateway.requests.isEmpty());
		}
	}

	@Test
	public void refusedOrderIsLoggedFailed() throws Exception {
		try (TestServer wb = new TestServer("alipay").license("ALIPAY").signIn();
				LocalGateway gateway = new LocalGateway(request -> "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay>"
						+ "<is_success>T</is_success><response><alipay><result_code>FAIL</result_code>"
						+ "<detail_error_des>Seller account frozen</detail_error_des></alipay></response></alipay>")) {
			wb.setParameter("MIS_POS_ALIPAY_PARTNER", "2088000000000001");
			wb.setParameter("MIS_POS_ALIPAY_KEY", "k3y");
			wb.setParameter("MIS_POS_ALIPAY_GATEWAY", gateway.url("/gateway.do"));
			// With gateway logging set to T, the failed payment must leave exactly one PYG_LOG
			// row.
			wb.setParameter("PAY_MODE_GATEWAY_LOG", "T");
			VariantHolder<HashMap<String, Object>> receipt = new VariantHolder<HashMap<String, Object>>(
					new HashMap<String, Object>());
			VariantHolder<String> error = new VariantHolder<String>();

			assertFalse(wb.stub(AlipayPay.class).precreate(order(), receipt, error));
			assertEquals("Seller account frozen", error.value);
			// The receipt holder already holds an empty map, and a failure must add nothing to it.
			assertTrue(receipt.value.isEmpty());
			assertEquals(1, gateway.requests.size());
			assertTrue(gateway.requests.get(0).contains("service=alipay.acquire.precreate"));
			try (Connection c = wb.jdbc(); ResultSet rs = c.createStatement().executeQuery(
					"SELECT PYG_OP, PYG_STATUS, PAY_VAL, REF_NUM, MACH_ID FROM PYG_LOG")) {
				assertTrue(rs.next());
				assertEquals("PY", rs.getString(1));
				assertEquals("FL", rs.getString(2));
				// compareTo ignores scale, so a stored 12.5 or 12.500 also passes.
				assertEquals(0, rs.getBigDecimal(3).compareTo(new java.math.BigDecimal("12.50")));
				// REF_NUM must equal the out_trade_no actually sent to the gateway, which ties the
				// log row to the request.
				assertTrue(gateway.requests.get(0).contains("out_trade_no=" + rs.getString(4)));
				assertEquals("POS-01", rs.getString(5));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	public void refundWithoutReceiptHolderReportsTheGatewayError() throws Exception {
		try (TestServer wb = new TestServer("alipay").license("ALIPAY").signIn();
				LocalGateway gateway = new LocalGateway(request -> "")) {
			wb.setParameter("MIS_POS_ALIPAY_PARTNER", "2088000000000001");
			wb.setParameter("MIS_POS_ALIPAY_KEY", "k3y");
			wb.setParameter("MIS_POS_ALIPAY_GATEWAY", gateway.url("/gateway.do"));
			HashMap<String, String> refund = order();
			refund.put("out_trade_no", "201612150001");
			refund.put("refund_amount", "12.50");
			VariantHolder<String> error = new VariantHolder<String>();

			// The receipt holder is null here. The empty gateway answer must still produce an
			// error message.
			assertFalse(wb.stub(AlipayPay.class).refund(refund, null, error));
			assertEquals(ResourceBundle.getBundle("com.jalratro.workbench.device.alipay.waiter.Res")
					.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"), error.value);
		}
	}
}
