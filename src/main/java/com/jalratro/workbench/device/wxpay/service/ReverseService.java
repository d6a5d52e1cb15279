/*
 * Ties BaseService to the reverse path. A ReverseService object can send several reverse requests
 * with one loaded certificate.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseReqData;

import java.util.HashMap;

/**
 * Reverse of a barcode payment request of WeChat Pay.
 */
public class ReverseService extends BaseService {

	public ReverseService(HashMap<String, String> config) throws Exception {
		super(config, Configure.REVERSE_PATH);
	}

	/**
	 * Sends the request and returns the reply XML.
	 */
	public String request(HashMap<String, String> config, ReverseReqData reverseReqData) throws Exception {
		return sendPost(config, reverseReqData);
	}
}
