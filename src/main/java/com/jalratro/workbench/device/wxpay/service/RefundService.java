/*
 * Ties BaseService to the refund path. The certificate is loaded once in the constructor, so one
 * RefundService can post several refunds, each signed with its own request's config.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundReqData;

import java.util.HashMap;

/**
 * Refund request of WeChat Pay.
 */
public class RefundService extends BaseService {

	public RefundService(HashMap<String, String> config) throws Exception {
		super(config, Configure.REFUND_PATH);
	}

	/**
	 * Sends the request and returns the reply XML.
	 */
	public String request(HashMap<String, String> config, RefundReqData refundReqData) throws Exception {
		return sendPost(config, refundReqData);
	}
}
