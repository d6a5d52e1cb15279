/*
 * Ties BaseService to the micropay path. The certificate is loaded once at construction, and each
 * request call posts one signed payment.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayReqData;

import java.util.HashMap;

/**
 * Barcode payment (micropay) request of WeChat Pay.
 */
public class ScanPayService extends BaseService {

	public ScanPayService(HashMap<String, String> config) throws Exception {
		super(config, Configure.MICROPAY_PATH);
	}

	/**
	 * Sends the request and returns the reply XML.
	 */
	public String request(HashMap<String, String> config, ScanPayReqData scanPayReqData) throws Exception {
		return sendPost(config, scanPayReqData);
	}
}
