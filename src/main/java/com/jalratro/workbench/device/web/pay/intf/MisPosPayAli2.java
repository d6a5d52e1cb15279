/*
 * Remote contract with the same shape as MisPosPayAli, except that query's extend parameters map
 * to Object values; MisPosPayAli2Waiter implements it. pay, cancel and refund take a parameter map
 * plus result and message holders, and query carries a TxMode annotation and may throw
 * RemoteException.
 */
package com.jalratro.workbench.device.web.pay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <code>MisPosPayAli2</code> is the remote interface for MisPosPayAli2.
 * 
 * @see com.jalratro.workbench.device.web.pay.homeintf.MisPosPayAli2Home
 */
public interface MisPosPayAli2 {
	boolean pay (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean cancel (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean refund (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	@TxMode(0)
	boolean query (HashMap<String, Object> params,  HashMap<String, Object> extendParams, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message)  throws RemoteException;
}
