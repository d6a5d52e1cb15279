/*
 * Declares the remote call a client makes to download one shop's products through a named gateway,
 * reporting failure as false with the reason in error.
 */
package com.jalratro.workbench.device.taobao.hosttest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Test host (not part of the program): the server side of a shop program that synchronises a
 * shop's products through an e-commerce gateway of the device library.
 */
public interface ShopSync {
	@TxMode(1)
	boolean downloadProduct(String gatewayId, BigDecimal shopId, VariantHolder<String> error) throws RemoteException;
}
