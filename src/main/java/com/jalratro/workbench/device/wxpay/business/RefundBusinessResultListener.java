/*
 * Records the outcome of a refund as the last RefundBusiness.ResultListener callback delivered it.
 * Each callback stores one of the ON_* constants in result together with the response it was
 * handed, overwriting anything stored earlier. Callers branch on getResult and read details
 * through getResultDesc or getRefundResData, so these reads mean something only after a callback
 * has fired.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.workbench.device.wxpay.protocol.refund.RefundResData;

public class RefundBusinessResultListener implements RefundBusiness.ResultListener {

	public static final String ON_FAIL_BY_RETURN_CODE_ERROR = "ON_FAIL_BY_RETURN_CODE_ERROR";
	public static final String ON_FAIL_BY_RETURN_CODE_FAIL = "ON_FAIL_BY_RETURN_CODE_FAIL";
	public static final String ON_FAIL_BY_SIGN_INVALID = "ON_FAIL_BY_SIGN_INVALID";
	public static final String ON_FAIL = "ON_FAIL";
	public static final String ON_SUCCESS = "ON_SUCCESS";

	/**
	 * Starts empty, so getResult returns "" rather than null if no callback has run.
	 */
	private String result = "";
	private RefundResData refundResData = null;

	@Override
	public void onFailByReturnCodeError(RefundResData refundResData) {

		this.result = ON_FAIL_BY_RETURN_CODE_ERROR;
		this.refundResData = refundResData;

	}

	@Override
	public void onFailByReturnCodeFail(RefundResData refundResData) {

		this.result = ON_FAIL_BY_RETURN_CODE_FAIL;
		this.refundResData = refundResData;

	}

	@Override
	public void onFailBySignInvalid(RefundResData refundResData) {

		this.result = ON_FAIL_BY_SIGN_INVALID;
		this.refundResData = refundResData;

	}

	@Override
	public void onRefundFail(RefundResData refundResData) {

		this.result = ON_FAIL;
		this.refundResData = refundResData;

	}

	@Override
	public void onRefundSuccess(RefundResData refundResData) {

		this.result = ON_SUCCESS;
		this.refundResData = refundResData;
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

		String strResultDesc = "";
		// Reads from the stored response, so a callback must have stored a non-null one first.
		String strErrCodeDes = this.refundResData.getErr_code_des();
		// With no description the result stays "" even if an error code is present; for example,
		// description D with code C gives "D-C", and description D alone gives "D".
		if (strErrCodeDes != null && strErrCodeDes.length() > 0) {

			strResultDesc = strErrCodeDes;
			String strErrCode = this.refundResData.getErr_code();
			if (strErrCode != null && strErrCode.length() > 0) {
				strResultDesc += "-" + strErrCode;
			}
		}

		return strResultDesc;
	}

	public RefundResData getRefundResData() {
		return refundResData;
	}

	public void setRefundResData(RefundResData refundResData) {
		this.refundResData = refundResData;
	}

}
