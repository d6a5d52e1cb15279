/*
 * Implements ShopSync on the server by putting the shop id into a request map under SHOP_ID and
 * handing it to the gateway built for gatewayId. Any exception becomes a false result, with the
 * formatted message placed in error.
 */
package com.jalratro.workbench.device.taobao.hosttest.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.ExSysGatewayFactory;
import com.jalratro.workbench.device.taobao.hosttest.intf.ShopSync;

import java.math.BigDecimal;
import java.util.HashMap;

/** Builds the gateway from its configuration and runs the product download for one shop. */
public class ShopSyncWaiter implements ShopSync {
	@Override
	public boolean downloadProduct(String gatewayId, BigDecimal shopId, VariantHolder<String> error) {
		try {
			HashMap<String, Object> request = new HashMap<String, Object>();
			request.put("SHOP_ID", shopId);
			// The answer holder is created and then dropped, so only the boolean and error reach
			// the caller.
			return ExSysGatewayFactory.getDevice(gatewayId).downloadProduct(request,
					new VariantHolder<HashMap<String, Object>>(), error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			return false;
		}
	}
}
