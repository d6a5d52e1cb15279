/*
 * Checks the shop gateway with the id testtaobao in two ways: through its authorize and
 * control-setup calls, taken from the factory, and through the server's product download stub. The
 * download test seeds a shop and expects a failure naming the shop code while no access token is
 * stored. It then stores a token in EX_SYS_CTRL and expects a failure saying the gateway cannot be
 * reached, with no product rows written. The setup test drives the control dialog, types a product
 * sync time and reads back the control string saved for the shop.
 */
package com.jalratro.workbench.device.taobao;

import static com.jalratro.workbench.clientutil.ServiceScreens.assumeDisplay;
import static com.jalratro.workbench.clientutil.ServiceScreens.field;
import static com.jalratro.workbench.clientutil.ServiceScreens.later;
import static com.jalratro.workbench.clientutil.ServiceScreens.onEdt;
import static com.jalratro.workbench.clientutil.ServiceScreens.press;
import static com.jalratro.workbench.clientutil.ServiceScreens.waitFor;
import static com.jalratro.workbench.clientutil.ServiceScreens.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.device.ExSysGateway;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.TestServer;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.taobao.hosttest.intf.ShopSync;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The Taobao shop gateway "testtaobao" (src/test/resources/testtaobao.esg, gateway address on
 * 127.0.0.1). The Taobao SDK is a stand-in that reaches no gateway, so a product download of an
 * authorised shop stops at the first call and nothing is saved.
 */
public class ExSysTaobaoTest {

	@Test
	public void productDownloadNeedsAnAuthorisedShopAndTheGateway() throws Exception {
		// The gateway is taken from the factory by id, and authorize is called before any test
		// server exists.
		ExSysGateway gateway = ExSysGatewayFactory.getDevice("testtaobao");
		VariantHolder<HashMap<String, Object>> answer = new VariantHolder<HashMap<String, Object>>(
				new HashMap<String, Object>());
		// authorize fills the answer map with the gateway id and its oauthUrl, both checked below.
		assertTrue(gateway.authorize(null, answer, new VariantHolder<String>()));
		assertEquals("testtaobao", answer.value.get("id"));
		assertEquals("http://127.0.0.1:7090/taobao/authorize", answer.value.get("oauthUrl"));

		try (TestServer wb = new TestServer("taobao").signIn()) {
			// Shop 5 of unit 1 with code S05, which the first error message names.
			wb.execute("INSERT INTO SHOP (SHOP_ID, UNIT_ID, SHOP_CODE, SHOP_NAME) VALUES (?, ?, ?, ?)", 5, 1, "S05",
					"Online shop");
			ShopSync shop = wb.stub(ShopSync.class);
			VariantHolder<String> error = new VariantHolder<String>();
			// With no ACCESS_TOKEN row for shop 5, the download fails and the error names S05.
			assertFalse(shop.downloadProduct("testtaobao", BigDecimal.valueOf(5), error));
			assertTrue(error.value.contains("S05"), error.value);

			// Stores a token for object 5, so the download gets past the token check.
			wb.execute("INSERT INTO EX_SYS_CTRL (EX_SYS_ID, OBJ_ID, ATTR_NAME, ATTR_VAL) VALUES (?, ?, ?, ?)",
					"testtaobao", 5, "ACCESS_TOKEN", "ACCESS_TOKEN:6201a0b2c3d4");
			// Cleared so the next check reads only the second message.
			error.value = null;
			assertFalse(shop.downloadProduct("testtaobao", BigDecimal.valueOf(5), error));
			// With a token stored, the download fails on reaching the gateway.
			assertTrue(error.value.contains("cannot be reached"), error.value);
			// A failed download must save nothing, so EX_SYS_PROD stays empty.
			try (Connection c = wb.jdbc();
					ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM EX_SYS_PROD")) {
				rs.next();
				assertEquals(0, rs.getInt(1));
			}
		}
	}

	/** A sync time typed into the control setup dialog can be saved. */
	@Test
	public void controlSetupSavesATypedSyncTime() throws Exception {
		// Checked before the server starts, since this test needs a display for the dialog.
		assumeDisplay();
		try (TestServer wb = new TestServer("taobaoctl").signIn()) {
			wb.execute("INSERT INTO SHOP (SHOP_ID, UNIT_ID, SHOP_CODE, SHOP_NAME) VALUES (?, ?, ?, ?)", 5, 1, "S05",
					"Online shop");
			HashMap<String, Object> shop = new HashMap<String, Object>();
			// The map names the gateway and the shop whose control values the dialog edits.
			shop.put("EX_SYS_ID", "testtaobao");
			shop.put("SHOP_ID", BigDecimal.valueOf(5));
			ExSysGateway gateway = ExSysGatewayFactory.getDevice("testtaobao");
			// Started through later so this thread can find the dialog window.
			later(() -> gateway.controlSetup(shop, new VariantHolder<HashMap<String, Object>>(),
					new VariantHolder<String>()));
			ControlSetupDialog dialog = window(ControlSetupDialog.class);
			VisibleWireWorker worker = field(dialog, "worker");
			// Waits until the dialog shows shop S05 and its worker is idle, so the edits below
			// come after loading.
			waitFor("the shop", () -> "S05".equals(((JTextField) field(dialog, "shopCodeField")).getText())
					&& worker.isIdle());

			onEdt(() -> {
				// The editor text field inside the picker's spinner is typed into, and commitEdit
				// makes the spinner take the value.
				JFormattedTextField text = ((JSpinner.DefaultEditor) ((JDateTimePicker) field(dialog, "prodSyncPicker"))
						.getSpinner().getEditor()).getTextField();
				assertTrue(text.isEditable());
				text.setText("2026-01-02 03:04:05");
				text.commitEdit();
				return null;
			});
			JButton save = field(dialog, "saveButton");
			// The change must enable Save.
			assertTrue(onEdt(save::isEnabled));
			press(save);
			// Waits for the button to be disabled and the worker to be idle before the saved
			// string is read.
			waitFor("the save", () -> !save.isEnabled() && worker.isIdle());
			// The control string holds three NAME:value pairs joined by semicolons; the typed time
			// is stored as digits only, and the other two values are empty.
			assertEquals("LAST_PROD_SYNC_TIME:20260102030405;LAST_STK_SYNC_TIME:;LAST_ORDER_SYNC_TIME:",
					wb.queryString("SELECT ATTR_VAL FROM EX_SYS_CTRL WHERE EX_SYS_ID = ? AND OBJ_ID = ? AND ATTR_NAME = ?",
							"testtaobao", 5, "CTRL_STR"));
			press((JButton) field(dialog, "closeButton"));
			waitFor("the dialog to close", () -> !dialog.isShowing());
		}
	}
}
