/*
 * Builds a fresh AlipayTradeServiceImpl for each call, over the Configs that ConfigFactory gives
 * for the named config file.
 */
package com.jalratro.workbench.device.alipay2.sdk.service;

import com.jalratro.workbench.device.alipay2.sdk.config.ConfigFactory;

/**
 * Gives the trade service that uses the settings of one Alipay 2.0 config file.
 */
public class AlipayTradeServiceFactory {

	public static AlipayTradeService getTradeService(String configFileName) {
		return new AlipayTradeServiceImpl(ConfigFactory.getConfig(configFileName));
	}
}
