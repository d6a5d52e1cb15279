package com.jalratro.workbench.device.wxpay.protocol.refund;

import com.jalratro.workbench.device.wxpay.common.Util;

/**
 * Refund reply, filled by Util.getObjectFromXML.
 */
public class RefundResData {

	private String return_code;
	private String return_msg;
	private String appid;
	private String mch_id;
	private String device_info;
	private String nonce_str;
	private String sign;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String transaction_id;
	private String out_trade_no;
	private String out_refund_no;
	private String refund_id;
	private String refund_fee;
	private String total_fee;
	private String cash_fee;

	public String getReturn_code() {
		return return_code;
	}

	public String getReturn_msg() {
		return return_msg;
	}

	public String getResult_code() {
		return result_code;
	}

	public String getErr_code() {
		return err_code;
	}

	public String getErr_code_des() {
		return err_code_des;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Util.toMap(this);
	}
}
