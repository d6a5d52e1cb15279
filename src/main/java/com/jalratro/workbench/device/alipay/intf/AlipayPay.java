/*
 * Declares the remote calls of the Alipay 1.0 payment service: placing an order, looking up its
 * status, reversing or refunding it, and handling gateway notices. Inputs arrive as plain maps,
 * and every result goes back through VariantHolder arguments, so the boolean only reports whether
 * the call worked. All calls are marked TxMode(1) except queryOrderStatus, payNotify and post,
 * which are TxMode(0).
 */
package com.jalratro.workbench.device.alipay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <code>AlipayPay</code> is the remote interface for the Alipay 1.0 payments (AlipayPayWaiter).
 * Every method returns false on failure with the reason in errMsg; the calls that may write
 * payment gateway log rows run in a transaction.
 * 
 * @see com.jalratro.workbench.device.alipay.homeintf.AlipayPayHome
 */
public interface AlipayPay {
	/**
	 * Order fields come in as text in misInfo, and the reply fields come back through receiptInfo
	 * as a map of objects.
	 */
	@TxMode(1)
	boolean precreate(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Takes a payLogKey, typed Object, ahead of the same misInfo and receiptInfo pair that
	 * precreate uses; queryPayResult has exactly the same signature.
	 */
	@TxMode(1)
	boolean query(Object payLogKey, HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * The only lookup whose input is a map of objects rather than text, with its result returned
	 * in a separate output map.
	 */
	@TxMode(0)
	boolean queryOrderStatus(HashMap<String, Object> receiptInfoInput, VariantHolder<HashMap<String, Object>> receiptInfoOutput, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean createandpay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean cancel(HashMap<String, String> srcMap, VariantHolder<HashMap<String, Object>> outputMap, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Its output holder is named errInfo, but it has the same map type as the result holders of
	 * the other calls.
	 */
	@TxMode(1)
	boolean reverseByLoop(HashMap<String, String> payMisInfo, VariantHolder<HashMap<String, Object>> errInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean refund(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> outputInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean queryPayResult(Object payLogKey, HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Passes an asynchronous gateway notice to the session named by its session_id and, unless
	 * clus is true, to the other services of the cluster.
	 */
	@TxMode(0)
	boolean payNotify(Object postMap, VariantHolder<Object> result, boolean clus, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Shows a gateway notice on the client of this session.
	 */
	@TxMode(0)
	boolean post(HashMap<String, Object> params, VariantHolder<String> errMsg) throws RemoteException;
}
