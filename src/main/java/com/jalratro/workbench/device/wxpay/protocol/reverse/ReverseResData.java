package com.jalratro.workbench.device.wxpay.protocol.reverse;

import com.jalratro.workbench.device.wxpay.common.Util;

/**
 * Reverse reply, filled by Util.getObjectFromXML. recall Y asks for the reverse to be repeated.
 */
public class ReverseResData {

	private String return_code;
	private String return_msg;
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String sign;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String recall;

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

	public String getRecall() {
		return recall;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + Util.toMap(this);
	}
}
