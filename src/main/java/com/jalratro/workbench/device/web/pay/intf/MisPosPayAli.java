/*
 * Remote contract for a point-of-sale payment service: pay, cancel and refund take a parameter map
 * and return a boolean, with a result-map holder and a message holder for output. query also takes
 * string-valued extend parameters, carries a TxMode annotation and may throw RemoteException.
 */
package com.jalratro.workbench.device.web.pay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <code>MisPosPayAli</code> is the remote interface for MisPosPayAli.
 * 
 * @see com.jalratro.workbench.device.web.pay.homeintf.MisPosPayAliHome
 */
public interface MisPosPayAli {
	boolean pay (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean cancel (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	boolean refund (HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message);
	@TxMode(0)
	boolean query (HashMap<String, Object> params,  HashMap<String, String> extendParams, VariantHolder<HashMap<String, Object>> inData, VariantHolder<String> message)  throws RemoteException;
}
