/*
 * Signed order query request, built entirely in its constructor. ReverseReqData extends this
 * class, so a reverse request is built by this same constructor and carries the same six elements.
 */
package com.jalratro.workbench.device.wxpay.protocol.payquery;

import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;

import java.util.HashMap;

/**
 * Order query request, by WeChat transaction id or merchant order number (empty values are not
 * sent). The constructor draws nonce_str and signs.
 */
public class ScanPayQueryReqData {

	private String appid;
	private String mch_id;
	private String transaction_id;
	private String out_trade_no;
	private String nonce_str;
	private String sign;

	public ScanPayQueryReqData(HashMap<String, String> config, String transactionID, String outTradeNo) {
		this.appid = config.get("MIS_POS_WXPAY_APP_ID");
		this.mch_id = config.get("MIS_POS_WXPAY_MACH_ID");
		this.transaction_id = transactionID;
		this.out_trade_no = outTradeNo;
		// The nonce is drawn before signing, so it is covered by sign and differs for every query
		// of the same order.
		this.nonce_str = Util.getRandomStringByLength(32);
		this.sign = Signature.getSign(config, this);
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	/**
	 * The request as sent (XML).
	 */
	@Override
	public String toString() {
		return Util.toXML(this);
	}
}
