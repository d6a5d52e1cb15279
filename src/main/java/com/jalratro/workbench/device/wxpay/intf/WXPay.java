/*
 * Declares the six remote WeChat Pay calls of the payment waiter. Each call returns its outcome as
 * a boolean and fills receiptInfo and errMsg through VariantHolder out-parameters.
 * queryOrderStatus alone carries TxMode(0), and its input map holds Object values rather than
 * String values.
 */
package com.jalratro.workbench.device.wxpay.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * <code>WXPay</code> is the remote interface for the WeChat Pay barcode payments (WXPayWaiter).
 * Every method returns false on failure with the reason in errMsg.
 * 
 * @see com.jalratro.workbench.device.wxpay.homeintf.WXPayHome
 */
public interface WXPay {
	@TxMode(1)
	boolean micropay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean reverse(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Same parameters as reverse.
	 */
	@TxMode(1)
	boolean reverseByLoop(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(1)
	boolean refund(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	/**
	 * Only this call takes an opLogKey ahead of the input map.
	 */
	@TxMode(1)
	boolean queryPayResult(Object opLogKey, HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;

	@TxMode(0)
	boolean queryOrderStatus(HashMap<String, Object> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException;
}
