/*
 * Ties BaseService to the order query path. One object can post any number of queries, reusing the
 * SSLContext loaded in its constructor.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryReqData;

import java.util.HashMap;

/**
 * Order query request of WeChat Pay.
 */
public class ScanPayQueryService extends BaseService {

	public ScanPayQueryService(HashMap<String, String> config) throws Exception {
		super(config, Configure.ORDER_QUERY_PATH);
	}

	/**
	 * Sends the request and returns the reply XML.
	 */
	public String request(HashMap<String, String> config, ScanPayQueryReqData scanPayQueryReqData) throws Exception {
		return sendPost(config, scanPayQueryReqData);
	}
}
