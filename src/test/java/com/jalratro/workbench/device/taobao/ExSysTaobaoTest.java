/*
 * Checks that the gateway named testtaobao reports its id and authorisation URL, then runs a
 * product download through the ShopSync service twice. The first download is for a shop with no
 * stored access token, and the second comes after an ACCESS_TOKEN row exists in EX_SYS_CTRL and
 * fails on the gateway that cannot be reached. One error holder is shared by both calls, so it is
 * cleared between them. The final count shows that neither failure wrote a row to EX_SYS_PROD.
 */
package com.jalratro.workbench.device.taobao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.device.taobao.hosttest.intf.ShopSync;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The Taobao shop gateway "testtaobao" (src/test/resources/testtaobao.esg, gateway address on
 * 127.0.0.1). The Taobao SDK is a stand-in that reaches no gateway, so a product download of an
 * authorised shop stops at the first call and nothing is saved.
 */
public class ExSysTaobaoTest {

	@Test
	public void productDownloadNeedsAnAuthorisedShopAndTheGateway() throws Exception {
		ExSysGateway gateway = ExSysGatewayFactory.getDevice("testtaobao");
		VariantHolder<HashMap<String, Object>> answer = new VariantHolder<HashMap<String, Object>>(
				new HashMap<String, Object>());
		// authorize accepts a null first argument, returns true and fills the answer map with the
		// gateway id and its OAuth URL.
		assertTrue(gateway.authorize(null, answer, new VariantHolder<String>()));
		assertEquals("testtaobao", answer.value.get("id"));
		assertEquals("http://127.0.0.1:7090/taobao/authorize", answer.value.get("oauthUrl"));

		try (TestServer wb = new TestServer("taobao").signIn()) {
			wb.execute("INSERT INTO SHOP (SHOP_ID, UNIT_ID, SHOP_CODE, SHOP_NAME) VALUES (?, ?, ?, ?)", 5, 1, "S05",
					"Online shop");
			ShopSync shop = wb.stub(ShopSync.class);
			VariantHolder<String> error = new VariantHolder<String>();
			// With only the SHOP row and no token, the download fails and the error names the shop
			// code S05 rather than the id 5.
			assertFalse(shop.downloadProduct("testtaobao", BigDecimal.valueOf(5), error));
			assertTrue(error.value.contains("S05"), error.value);

			wb.execute("INSERT INTO EX_SYS_CTRL (EX_SYS_ID, OBJ_ID, ATTR_NAME, ATTR_VAL) VALUES (?, ?, ?, ?)",
					"testtaobao", 5, "ACCESS_TOKEN", "ACCESS_TOKEN:6201a0b2c3d4");
			// Cleared so that the next assertion sees only the message from the second call.
			error.value = null;
			assertFalse(shop.downloadProduct("testtaobao", BigDecimal.valueOf(5), error));
			assertTrue(error.value.contains("cannot be reached"), error.value);
			// Reads over a separate JDBC connection.
			try (Connection c = wb.jdbc();
					ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM EX_SYS_PROD")) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}
}
