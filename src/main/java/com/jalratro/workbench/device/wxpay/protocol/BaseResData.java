/*
 * Common reply elements shared by all WeChat Pay reply classes. The fields have no setters, and
 * only five have getters.
 */
package com.jalratro.workbench.device.wxpay.protocol;

import com.jalratro.workbench.device.wxpay.common.Util;

/**
 * The elements every reply carries (return and result codes, error code and text, appid, mch_id,
 * nonce_str, sign); each reply class adds its own. Util.getObjectFromXML fills the fields of this
 * class too.
 */
public abstract class BaseResData {

	private String return_code;
	private String return_msg;
	private String appid;
	private String mch_id;
	private String nonce_str;
	private String sign;
	private String result_code;
	private String err_code;
	private String err_code_des;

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

	@Override
	public String toString() {
		// Uses getClass(), so the printed name is that of the concrete reply, such as
		// ScanPayResData.
		return getClass().getSimpleName() + Util.toMap(this);
	}
}
