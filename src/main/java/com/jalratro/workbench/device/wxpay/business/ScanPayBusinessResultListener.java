/*
 * Collects the outcome of one ScanPayBusiness run as plain state. Each callback stores a result
 * constant and its reply through setPayResult or setQueryResult, and the two success callbacks
 * also store the transaction id. After the run, callers read getResult, getTransactionId and the
 * description getters. Each callback overwrites result, so only the last one called is kept. The
 * class is meant for a single run.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayResData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryResData;

/**
 * Keeps the outcome of one ScanPayBusiness run: the result code of the last callback, the
 * replies it came with and, on success, the transaction id.
 */
public class ScanPayBusinessResultListener implements ScanPayBusiness.ResultListener {

	/**
	 * Each value equals its constant's name, so a result can be logged or compared as it stands.
	 */
	public static final String ON_FAIL_BY_RETURN_CODE_ERROR = "ON_FAIL_BY_RETURN_CODE_ERROR";
	public static final String ON_FAIL_BY_RETURN_CODE_FAIL = "ON_FAIL_BY_RETURN_CODE_FAIL";
	public static final String ON_FAIL_BY_SIGN_INVALID = "ON_FAIL_BY_SIGN_INVALID";
	public static final String ON_FAIL_BY_AUTH_CODE_EXPIRE = "ON_FAIL_BY_AUTH_CODE_EXPIRE";
	public static final String ON_FAIL_BY_AUTH_CODE_INVALID = "ON_FAIL_BY_AUTH_CODE_INVALID";
	public static final String ON_FAIL_BY_MONEY_NOT_ENOUGH = "ON_FAIL_BY_MONEY_NOT_ENOUGH";
	public static final String ON_FAIL = "ON_FAIL";
	/**
	 * The constants up to the next group are set with the payment reply through setPayResult.
	 */
	public static final String ORDER_SUCCESS_PAY_SUCCESS = "ORDER_SUCCESS_PAY_SUCCESS";
	public static final String ON_WAITING_USER_PAYING = "ON_WAITING_USER_PAYING";
	public static final String ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_SUCC = "ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_SUCC";
	public static final String ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_FAIL = "ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_FAIL";
	/**
	 * The constants from here on are set with the query reply through setQueryResult.
	 */
	public static final String ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT = "ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT";
	public static final String ON_FAIL_BY_QUERY_RESULT = "ON_FAIL_BY_QUERY_RESULT";
	public static final String ON_FAIL_BY_QUERY_RESULT_REFUND = "ON_FAIL_BY_QUERY_RESULT_REFUND";
	public static final String ON_FAIL_BY_QUERY_RESULT_NOTPAY = "ON_FAIL_BY_QUERY_RESULT_NOTPAY";
	public static final String ON_FAIL_BY_QUERY_RESULT_CLOSED = "ON_FAIL_BY_QUERY_RESULT_CLOSED";
	public static final String ON_FAIL_BY_QUERY_RESULT_REVOKED = "ON_FAIL_BY_QUERY_RESULT_REVOKED";
	public static final String ON_FAIL_BY_QUERY_RESULT_PAYERROR = "ON_FAIL_BY_QUERY_RESULT_PAYERROR";
	public static final String ON_UNKNOWN_BY_QUERY_RESULT = "ON_UNKNOWN_BY_QUERY_RESULT";
	public static final String ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_SUCCESS = "ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_SUCCESS";
	public static final String ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_FAILED = "ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_FAILED";

	/**
	 * Empty until a callback fires, so it stays distinct from every constant above.
	 */
	private String result = "";
	/**
	 * Written only by the two success callbacks, and no other callback clears it.
	 */
	private String transactionId = "";
	private ScanPayResData scanPayResData = null;
	private ScanPayQueryResData scanPayQueryResData = null;

	/**
	 * Replaces only the payment reply. A query reply stored earlier is kept, so after a pay
	 * callback and then a query callback both replies are available and result tells which came
	 * last.
	 */
	private void setPayResult(String result, ScanPayResData scanPayResData) {
		this.result = result;
		this.scanPayResData = scanPayResData;
	}

	/**
	 * Replaces only the query reply and leaves the payment reply in place.
	 */
	private void setQueryResult(String result, ScanPayQueryResData scanPayQueryResData) {
		this.result = result;
		this.scanPayQueryResData = scanPayQueryResData;
	}

	@Override
	public void onFailByReturnCodeError(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_RETURN_CODE_ERROR, scanPayResData);
	}

	@Override
	public void onFailByReturnCodeFail(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_RETURN_CODE_FAIL, scanPayResData);
	}

	@Override
	public void onFailBySignInvalid(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_SIGN_INVALID, scanPayResData);
	}

	@Override
	public void onFailByAuthCodeExpire(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_AUTH_CODE_EXPIRE, scanPayResData);
	}

	@Override
	public void onFailByAuthCodeInvalid(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_AUTH_CODE_INVALID, scanPayResData);
	}

	@Override
	public void onFailByMoneyNotEnough(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_MONEY_NOT_ENOUGH, scanPayResData);
	}

	@Override
	public void onFail(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL, scanPayResData);
	}

	@Override
	public void onSuccess(ScanPayResData scanPayResData, String transnumber) {
		setPayResult(ORDER_SUCCESS_PAY_SUCCESS, scanPayResData);
		// Set after the result, so getResult and getTransactionId agree once the callback returns.
		this.transactionId = transnumber;
	}

	@Override
	public void onWaitingUserPaying(ScanPayResData scanPayResData) {
		setPayResult(ON_WAITING_USER_PAYING, scanPayResData);
	}

	@Override
	public void onFailByUserPayingFailAndReverseSucc(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_SUCC, scanPayResData);
	}

	@Override
	public void onFailByUserPayingFailAndReverseFail(ScanPayResData scanPayResData) {
		setPayResult(ON_FAIL_BY_USER_PAYING_FAIL_AND_REVERSE_FAIL, scanPayResData);
	}

	@Override
	public void onSuccessByQueryResult(ScanPayQueryResData scanPayQueryResData, String transnumber) {
		setQueryResult(ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT, scanPayQueryResData);
		// The id comes from the caller together with the query reply, not from the payment reply.
		this.transactionId = transnumber;
	}

	@Override
	public void onFailByQueryResult(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT, scanPayQueryResData);
	}

	@Override
	public void onFailByQueryResultRefund(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT_REFUND, scanPayQueryResData);
	}

	@Override
	public void onFailByQueryResultNotPay(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT_NOTPAY, scanPayQueryResData);
	}

	@Override
	public void onFailByQueryResultClosed(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT_CLOSED, scanPayQueryResData);
	}

	@Override
	public void onFailByQueryResultRevoked(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT_REVOKED, scanPayQueryResData);
	}

	@Override
	public void onFailByQueryResultPayerror(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_FAIL_BY_QUERY_RESULT_PAYERROR, scanPayQueryResData);
	}

	@Override
	public void onUnknownByQueryResult(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_UNKNOWN_BY_QUERY_RESULT, scanPayQueryResData);
	}

	@Override
	public void onUnknownByQueryResultAndReverseSuccess(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_SUCCESS, scanPayQueryResData);
	}

	@Override
	public void onUnknownByQueryResultAndReverseFailed(ScanPayQueryResData scanPayQueryResData) {
		setQueryResult(ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_FAILED, scanPayQueryResData);
	}

	/**
	 * Returns the empty string when no callback has fired.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * The transaction id of a successful payment; empty otherwise.
	 */
	public String getTransactionId() {
		return transactionId;
	}

	/**
	 * 获得支付结果描述
	 * 
	 * @return 结果描述（详细描述-错误代码）, empty when the payment reply gave none
	 */
	public String getResultDesc() {
		// Reads the payment reply even when the last callback was a query one.
		return scanPayResData != null ? describe(scanPayResData.getErr_code_des(), scanPayResData.getErr_code()) : "";
	}

	/**
	 * 获得查询结果描述
	 * 
	 * @return 结果描述（详细描述-错误代码）, empty when the query reply gave none
	 */
	public String getResultDescByQueryResult() {
		// Null until a query callback has fired.
		return scanPayQueryResData != null
				? describe(scanPayQueryResData.getErr_code_des(), scanPayQueryResData.getErr_code()) : "";
	}

	/**
	 * "desc-CODE"; the code is added only to a description, and no description gives "".
	 */
	private static String describe(String description, String code) {
		// Example: ("balance too low", "NOTENOUGH") gives "balance too low-NOTENOUGH", (null,
		// "SYSTEMERROR") gives "", and ("timeout", "") gives "timeout".
		if (description == null || description.length() == 0) {
			return "";
		}
		return code != null && code.length() > 0 ? description + "-" + code : description;
	}
}
