/*
 * Runs one reversal exchange. run sends the request through the ReverseService built from the
 * header, maps the XML reply to a ReverseResData and hands it to the caller through the holder. It
 * then invokes one ResultListener callback, chosen by return code, signature and result code. The
 * same header map configures the service in the constructor and is used again in run, both for the
 * request and for checking the reply's signature.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseReqData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseResData;
import com.jalratro.workbench.device.wxpay.service.ReverseService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReverseBusiness {

	private static Logger logger = LoggerFactory.getLogger(ReverseBusiness.class);

	/**
	 * Static, so every instance reads and writes the same value through getResult and setResult.
	 */
	private static String result = "";
	private ReverseService reverseService;

	/**
	 * 构造函数
	 * 
	 */
	public ReverseBusiness(HashMap<String, String> header) throws IllegalAccessException, ClassNotFoundException,
			InstantiationException, Exception {
		reverseService = new ReverseService(header);
	}

	/**
	 * 执行撤销交易逻辑
	 * 
	 */
	public void run(HashMap<String, String> header, ReverseReqData reverseReqData, VariantHolder<Object> holder,
			ResultListener resultListener) throws Exception {
		 
		// 发送撤销请求
		String reverseServiceResponseString = reverseService.request(header, reverseReqData);
		logger.info("wx reverse run method: after invoke reverseService.request and xml data returned, out_trade_no="
				+ reverseReqData.getOut_trade_no() + " ,reverseReqData=" + reverseReqData.toString()
				+ " ,reverseServiceResponseString=" + reverseServiceResponseString);

		// 将从API返回的XML数据映射到Java对象
		ReverseResData reverseResData = (ReverseResData) Util.getObjectFromXML(reverseServiceResponseString,
				ReverseResData.class);
		// Set before the outcome is classified, so the caller receives the parsed object, possibly
		// null, whichever callback follows.
		holder.value = reverseResData;

		logger.info("wx reverse run method: after invoke reverseService.request and xml data returned, out_trade_no="
				+ reverseReqData.getOut_trade_no() + " ,reverseReqData=" + reverseReqData.toString()
				+ " ,reverseResData=" + reverseResData);

		// A missing response or missing return_code goes to onFailByReturnCodeError, and the later
		// branches rely on return_code being non-null.
		if (null == reverseResData || null == reverseResData.getReturn_code()) {
			resultListener.onFailByReturnCodeError(reverseResData);
		} else if (reverseResData.getReturn_code().equals("FAIL")) {
			resultListener.onFailByReturnCodeFail(reverseResData);
		} else {
			// 判断签名是否正确
			if (Signature.checkIsSignValidFromResponseString(header, reverseServiceResponseString)) {
				// Any result_code other than "FAIL" counts as success.
				if (reverseResData.getResult_code().equals("FAIL")) {
					resultListener.onReverseFail(reverseResData);
				} else {
					resultListener.onReverseSuccess(reverseResData);
				}
			} else {
				resultListener.onFailBySignInvalid(reverseResData);
			}
		}
	}

	/**
	 * Replaces the service the constructor created, so later run calls send through it.
	 */
	public void setRefundQueryService(ReverseService reverseService) {
		this.reverseService = reverseService;
	}

	public void setResult(String currResult, String code) {
		this.setResult(currResult);
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	/**
	 * 撤销交易结果接口
	 * 
	 */
	public interface ResultListener {

		// 交易信息错误
		public void onFailByReturnCodeError(ReverseResData reverseResData);

		// 通信错误
		public void onFailByReturnCodeFail(ReverseResData reverseResData);

		// 撤销失败
		public void onReverseFail(ReverseResData reverseResData);

		// 签名非法
		public void onFailBySignInvalid(ReverseResData reverseResData);

		// 撤销成功
		public void onReverseSuccess(ReverseResData reverseResData);

	}

}
