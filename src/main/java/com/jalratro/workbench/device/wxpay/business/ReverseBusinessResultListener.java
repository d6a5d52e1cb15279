/*
 * Captures the outcome of a reversal as delivered to ReverseBusiness.ResultListener. Each callback
 * overwrites result with one ON_* constant and keeps the response it received, so only the latest
 * callback counts. getResultDesc builds its text from that stored response.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseResData;

public class ReverseBusinessResultListener implements ReverseBusiness.ResultListener {

	public static final String ON_FAIL_BY_RETURN_CODE_ERROR = "ON_FAIL_BY_RETURN_CODE_ERROR";
	public static final String ON_FAIL_BY_RETURN_CODE_FAIL = "ON_FAIL_BY_RETURN_CODE_FAIL";
	public static final String ON_FAIL_BY_SIGN_INVALID = "ON_FAIL_BY_SIGN_INVALID";
	public static final String ON_FAIL = "ON_FAIL";
	public static final String ON_SUCCESS = "ON_SUCCESS";

	/**
	 * Stays "" until a callback runs.
	 */
	private String result = "";
	private ReverseResData reverseResData = null;

	@Override
	public void onFailByReturnCodeError(ReverseResData reverseResData) {

		this.result = ON_FAIL_BY_RETURN_CODE_ERROR;
		this.reverseResData = reverseResData;

	}

	@Override
	public void onFailByReturnCodeFail(ReverseResData reverseResData) {

		this.result = ON_FAIL_BY_RETURN_CODE_FAIL;
		this.reverseResData = reverseResData;

	}

	@Override
	public void onFailBySignInvalid(ReverseResData reverseResData) {

		this.result = ON_FAIL_BY_SIGN_INVALID;
		this.reverseResData = reverseResData;

	}

	@Override
	public void onReverseFail(ReverseResData reverseResData) {

		this.result = ON_FAIL;
		this.reverseResData = reverseResData;

	}

	@Override
	public void onReverseSuccess(ReverseResData reverseResData) {

		this.result = ON_SUCCESS;
		this.reverseResData = reverseResData;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * 获得结果描述
	 * 
	 * @return 结果描述（详细描述-错误代码）
	 */
	public String getResultDesc() {

		// Starts from the description itself, so a null description is returned as null rather
		// than ""; this also needs a non-null response stored by a callback.
		String strResultDesc = this.reverseResData.getErr_code_des();
		// A code is appended only to a non-empty description, so D with C gives "D-C", while an
		// empty description is returned unchanged.
		if (strResultDesc != null && strResultDesc.length() > 0) {

			String strErrCode = this.reverseResData.getErr_code();
			if (strErrCode != null && strErrCode.length() > 0) {
				strResultDesc += "-" + strErrCode;
			}
		}

		return strResultDesc;
	}

}
