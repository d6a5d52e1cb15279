/*
 * Runs one WeChat Pay refund. RefundService sends the request and returns the raw XML reply, Util
 * maps it to RefundResData, and Signature checks the raw reply. The header map is given both to
 * the constructor, which builds the RefundService, and to run, which passes it to the request and
 * the sign check. Exactly one ResultListener method is called per run unless the request throws.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundReqData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundResData;
import com.jalratro.workbench.device.wxpay.service.RefundService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a refund request, maps the XML reply to a RefundResData and reports exactly one outcome
 * through the ResultListener.
 */
public class RefundBusiness {

	private static Logger logger = LoggerFactory.getLogger(RefundBusiness.class);

	private RefundService refundService;

	public RefundBusiness(HashMap<String, String> header) throws Exception {
		refundService = new RefundService(header);
	}

	/**
	 * Runs one refund. The holder receives the parsed reply before any outcome is reported. A
	 * missing reply or return code, a return code of FAIL and an invalid signature are reported
	 * as such; a signed reply counts as a refund only with result_code SUCCESS.
	 */
	public void run(HashMap<String, String> header, RefundReqData refundReqData, VariantHolder<Object> holder,
			ResultListener resultListener) throws Exception {

		// An exception from the request propagates to the caller with no callback and with the
		// holder unchanged.
		String refundServiceResponseString = refundService.request(header, refundReqData);
		logger.info("wx refund run method: after invoke refundService.request and xml data returned, refundReqData="
				+ refundReqData.toString() + " ,refundServiceResponseString=" + refundServiceResponseString);

		RefundResData refundResData = (RefundResData) Util.getObjectFromXML(refundServiceResponseString,
				RefundResData.class);
		holder.value = refundResData;

		// An empty or unreadable reply still yields an object with all fields null, so it lands in
		// this first branch.
		if (refundResData.getReturn_code() == null) {
			resultListener.onFailByReturnCodeError(refundResData);
		} else if (refundResData.getReturn_code().equals("FAIL")) {
			resultListener.onFailByReturnCodeFail(refundResData);
		} else if (!Signature.checkIsSignValidFromResponseString(header, refundServiceResponseString)) {
			resultListener.onFailBySignInvalid(refundResData);
		} else if ("SUCCESS".equals(refundResData.getResult_code())) {
			resultListener.onRefundSuccess(refundResData);
		} else {
			resultListener.onRefundFail(refundResData);
		}
	}

	/**
	 * 退款结果接口
	 */
	public interface ResultListener {

		// 返回数据为空或return_code为空
		public void onFailByReturnCodeError(RefundResData refundResData);

		// return_code为FAIL
		public void onFailByReturnCodeFail(RefundResData refundResData);

		// 签名非法
		public void onFailBySignInvalid(RefundResData refundResData);

		// 退款失败
		public void onRefundFail(RefundResData refundResData);

		// 退款成功
		public void onRefundSuccess(RefundResData refundResData);
	}
}
