/*
 * Declares the remote calls of the Alipay 2.0 face-to-face service: pay, refund, precreate, query
 * and cancel. Each call takes its request as a map of objects and hands back a result map through
 * a VariantHolder. All five calls are marked TxMode(1).
 */
package com.jalratro.workbench.device.alipay2.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <code>AlipayPay2</code> is the remote interface for the Alipay 2.0 face-to-face payments
 * (AlipayPay2Waiter). Every method returns false on failure with the reason in exceptionInfo.
 * 
 * @see com.jalratro.workbench.device.alipay2.homeintf.AlipayPay2Home
 */
public interface AlipayPay2 {
	@TxMode(1)
	boolean tradePay(HashMap<String, Object> orderPayParam, VariantHolder<HashMap<String, Object>> orderPayResult, VariantHolder<String> exceptionInfo) throws RemoteException;

	@TxMode(1)
	boolean refund(HashMap<String, Object> orderRefundParam, VariantHolder<HashMap<String, Object>> refundResult, VariantHolder<String> exceptionInfo) throws RemoteException;

	/**
	 * The holder here is named orgPrecreateResult, but it has the same map type as the other
	 * result holders.
	 */
	@TxMode(1)
	boolean precreate(HashMap<String, Object> orderPrecreateParam, VariantHolder<HashMap<String, Object>> orgPrecreateResult, VariantHolder<String> exceptionInfo) throws RemoteException;

	/**
	 * Only query takes a leading key, typed Object, before its parameter map.
	 */
	@TxMode(1)
	boolean query(Object key, HashMap<String, Object> orderQueryParam, VariantHolder<HashMap<String, Object>> orderQueryResult, VariantHolder<String> exceptionInfo) throws RemoteException;

	@TxMode(1)
	boolean cancel(HashMap<String, Object> orderCancelParam, VariantHolder<HashMap<String, Object>> orderCancelResult, VariantHolder<String> exceptionInfo) throws RemoteException;
}
