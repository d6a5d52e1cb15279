/*
 * Remote payment contract with only pay, cancel and refund, each taking a parameter map, a
 * result-map holder and a message holder and returning a boolean; unlike the Alipay contracts it
 * has no query.
 */
package com.jalratro.workbench.device.web.pay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;

/**
 * <code>MisPosPayWx</code> is the remote interface for MisPosPayWx.
 * 
 * @see com.jalratro.workbench.device.web.pay.homeintf.MisPosPayWxHome
 */
public interface MisPosPayWx {
	boolean pay (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean cancel (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean refund (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
}
