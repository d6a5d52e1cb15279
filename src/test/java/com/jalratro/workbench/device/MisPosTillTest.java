/*
 * Tests that the Alipay and WeChat Pay tills refuse payment on the licence check. For each till
 * id, the test builds the device, checks its id and capabilities, and expects pay to return false
 * with the client's "attribute has not been granted" text as the message.
 */
package com.jalratro.workbench.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * The Alipay and WeChat Pay tills (src/test/resources/testalipay.mps, testalipay2.mps,
 * testwxpay.mps). The client checks the ALIPAY and WXPAY licence attributes before anything is
 * sent; the empty licence grants neither, so every payment is refused at the till.
 */
public class MisPosTillTest {

	@Test
	public void tillPaymentsAreRefusedByTheLicence() throws Exception {
		// The expected text comes from the client bundle, so it matches the refusal word for word
		// in any locale.
		String refused = ResourceBundle.getBundle("com.jalratro.workbench.clientutil.Res")
				.getString("MSG_ATTRIBUTE_HAS_NOT_BEEN_GRANTED");
		for (String till : new String[] { "testalipay", "testalipay2", "testwxpay" }) {
			MisPos pos = MisPosFactory.getDevice(till);
			assertEquals(till, pos.getId());
			assertTrue(pos.canPay());
			assertFalse(pos.canSettleAccounts());
			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("PAY_VAL", new BigDecimal("12.50"));
			request.put("PAY_MODE_CODE", "ALI");
			VariantHolder<HashMap<String, Object>> result = new VariantHolder<HashMap<String, Object>>();
			VariantHolder<String> message = new VariantHolder<String>();
			// The till id is passed as the assertion message, so a failure names the till that did
			// not refuse.
			assertFalse(pos.pay(request, result, message), till);
			assertEquals(refused, message.value, till);
		}
	}
}
