/*
 * Drives three till payment services through stubs on a signed-in TestServer that has only the
 * ALIPAY licence. The first Alipay call fails because this machine is not yet a cash register.
 * After a shop, a CSH_RGST row for the machine and the Alipay parameters are stored, the call
 * reaches the LocalGateway, and its canned ORDER_FAIL reply becomes the error text. WeChat is then
 * refused for lacking a licence, and the second Alipay service fails on a missing app token;
 * neither sends a request.
 */
package com.jalratro.workbench.device.web.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.LocalGateway;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.device.web.pay.intf.MisPosPayAli;
import com.jalratro.workbench.device.web.pay.intf.MisPosPayAli2;
import com.jalratro.workbench.device.web.pay.intf.MisPosPayWx;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The payment entry points of the web till: the signed-in machine must be a cash register of a
 * shop, then the payment goes to the Alipay or WeChat service. Here only ALIPAY is set on the
 * service's licence object (by the test), and the Alipay gateway on 127.0.0.1 refuses the order.
 */
public class MisPosPayWebTest {

	/**
	 * Builds the payment map that the entry points read, where only PAY_TYPE varies to choose
	 * barcode or QR-code payment and PAY_VAL is the BigDecimal 12.50.
	 */
	private static HashMap<String, Object> payment(String payType) {
		HashMap<String, Object> payment = new HashMap<String, Object>();
		payment.put("PAY_TYPE", payType);
		payment.put("PAY_VAL", new BigDecimal("12.50"));
		payment.put("AUTH_CODE", "286000000000000000");
		payment.put("PAY_MODE_CODE", "ALI");
		payment.put("OP_ENTER", "W");
		payment.put("IS_PORTAL", "T");
		return payment;
	}

	@Test
	public void webTillPaymentsNeedACashRegisterAndAPayingGateway() throws Exception {
		try (TestServer wb = new TestServer("webpay").license("ALIPAY").signIn();
				LocalGateway gateway = new LocalGateway(request -> "<?xml version=\"1.0\" encoding=\"utf-8\"?><alipay>"
						+ "<is_success>T</is_success><response><alipay><result_code>ORDER_FAIL</result_code>"
						+ "<detail_error_des>Balance too low</detail_error_des></alipay></response></alipay>")) {
			VariantHolder<HashMap<String, Object>> answer = new VariantHolder<HashMap<String, Object>>(
					new HashMap<String, Object>());
			VariantHolder<String> error = new VariantHolder<String>();
			MisPosPayAli alipay = wb.stub(MisPosPayAli.class);
			assertFalse(alipay.pay(payment("BARCODE_PAY_OFFLINE"), answer, error));
			// Before registration, the error names this machine's MACHINE_ID as taken from the
			// default consumer's environment.
			assertTrue(error.value.contains(Consumer.getDefaultConsumer().getEnv("MACHINE_ID").toString()), error.value);

			wb.execute("INSERT INTO SHOP (SHOP_ID, UNIT_ID, SHOP_CODE, SHOP_NAME) VALUES (?, ?, ?, ?)", 1, 1, "S01", "Main");
			wb.execute("INSERT INTO CSH_RGST (MACH_ID, UNIT_ID, SHOP_ID) VALUES (?, ?, ?)",
					Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), 1, 1);
			wb.setParameter("MIS_POS_ALIPAY_PARTNER", "2088000000000001");
			wb.setParameter("MIS_POS_ALIPAY_KEY", "k3y");
			wb.setParameter("MIS_POS_ALIPAY_GATEWAY", gateway.url("/gateway.do"));
			assertFalse(alipay.pay(payment("BARCODE_PAY_OFFLINE"), answer, error));
			// The detail_error_des of the gateway reply is passed through unchanged as the whole
			// error.
			assertEquals("Balance too low", error.value);
			assertTrue(gateway.requests.get(0).contains("service=alipay.acquire.createandpay"));
			// The subject starts with the shop code and name joined, S01 and Main, followed by a
			// dash.
			assertTrue(gateway.requests.get(0).contains("subject=S01Main-"));
			assertTrue(gateway.requests.get(0).contains("dynamic_id=286000000000000000"));

			// Cleared so that the WeChat assertion compares only the message from its own call.
			error.value = null;
			assertFalse(wb.stub(MisPosPayWx.class).pay(payment("BARCODE_PAY_OFFLINE"), answer, error));
			assertEquals(ResourceBundle.getBundle("com.jalratro.workbench.waiterutil.Res")
					.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED"), error.value);

			assertFalse(wb.stub(MisPosPayAli2.class).pay(payment("QR_CODE_OFFLINE"), answer, error));
			assertTrue(error.value.contains("ALIPAY_APP_AUTH_TOKEN"), error.value);
			// Only the first registered barcode payment reached the gateway; the WeChat and
			// QR-code calls stopped before sending anything.
			assertEquals(1, gateway.requests.size());
		}
	}
}
