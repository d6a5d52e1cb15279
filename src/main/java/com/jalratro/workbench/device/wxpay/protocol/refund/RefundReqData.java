/*
 * Signed refund request, built entirely in its constructor. RefundService posts it, and toString
 * gives the same XML that is sent.
 */
package com.jalratro.workbench.device.wxpay.protocol.refund;

import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;

import java.util.HashMap;

/**
 * Refund request, by WeChat transaction id or merchant order number (empty values are not
 * sent); total_fee and refund_fee in fen. op_user_id defaults to the merchant id. The
 * constructor draws nonce_str and signs.
 */
public class RefundReqData {

	private String appid;
	private String mch_id;
	private String device_info;
	private String nonce_str;
	private String sign;
	private String transaction_id;
	private String out_trade_no;
	private String out_refund_no;
	/**
	 * Whole order amount in fen; refunding 5.00 of a 20.00 order passes total_fee 2000 and
	 * refund_fee 500.
	 */
	private int total_fee;
	private int refund_fee;
	private String refund_fee_type;
	private String op_user_id;

	public RefundReqData(HashMap<String, String> config, String transactionID, String outTradeNo, String deviceInfo,
			String outRefundNo, int totalFee, int refundFee, String opUserID, String refundFeeType) {
		this.appid = config.get("MIS_POS_WXPAY_APP_ID");
		this.mch_id = config.get("MIS_POS_WXPAY_MACH_ID");
		this.device_info = deviceInfo;
		this.transaction_id = transactionID;
		this.out_trade_no = outTradeNo;
		this.out_refund_no = outRefundNo;
		this.total_fee = totalFee;
		this.refund_fee = refundFee;
		// A null or empty opUserID falls back to mch_id. For that, this line must stay after the
		// mch_id assignment above. If the config lacks MIS_POS_WXPAY_MACH_ID, both values are
		// null.
		this.op_user_id = opUserID != null && opUserID.length() > 0 ? opUserID : this.mch_id;
		this.refund_fee_type = refundFeeType;
		this.nonce_str = Util.getRandomStringByLength(32);
		// Signed last, so that op_user_id, refund_fee_type and nonce_str are all final first.
		this.sign = Signature.getSign(config, this);
	}

	/**
	 * The request as sent (XML).
	 */
	@Override
	public String toString() {
		return Util.toXML(this);
	}
}
