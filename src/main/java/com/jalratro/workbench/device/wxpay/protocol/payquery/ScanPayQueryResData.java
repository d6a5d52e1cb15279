package com.jalratro.workbench.device.wxpay.protocol.payquery;

import com.jalratro.workbench.device.wxpay.common.Util;

/**
 * Order query reply, filled by Util.getObjectFromXML. trade_state tells SUCCESS, REFUND,
 * NOTPAY, CLOSED, REVOKED, USERPAYING or PAYERROR.
 */
public class ScanPayQueryResData {

	private String return_code;
	private String return_msg;
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String sign;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String device_info;
	private String openid;
	private String trade_type;
	private String trade_state;
	private String trade_state_desc;
	private String bank_type;
	private String total_fee;
	private String cash_fee;
	private String transaction_id;
	private String out_trade_no;
	private String attach;
	private String time_end;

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

	public String getTrade_state() {
		return trade_state;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Util.toMap(this);
	}
}
