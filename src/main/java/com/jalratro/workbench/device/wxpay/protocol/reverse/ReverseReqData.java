/*
 * Reverse request that reuses the order query constructor. It is therefore signed there with the
 * same appid, mch_id, ids and nonce. Only the class differs, which routes it to ReverseService.
 */
package com.jalratro.workbench.device.wxpay.protocol.reverse;

import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryReqData;

import java.util.HashMap;

/**
 * Reverse request of a barcode payment, by WeChat transaction id or merchant order number
 * (empty values are not sent); the same elements as the order query. The constructor draws
 * nonce_str and signs.
 */
public class ReverseReqData extends ScanPayQueryReqData {

	public ReverseReqData(HashMap<String, String> config, String transactionID, String outTradeNo) {
		super(config, transactionID, outTradeNo);
	}
}
