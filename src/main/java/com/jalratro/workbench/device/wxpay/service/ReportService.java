/*
 * Sends reports to the report path. request is static and builds a new ReportService on every
 * call, so for an https URL each report loads the certificate again.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.report.ReportReqData;

import java.util.HashMap;

/**
 * Call report (time taken and outcome of an API call) to WeChat Pay.
 */
public class ReportService extends BaseService {

	public ReportService(HashMap<String, String> config) throws Exception {
		super(config, Configure.REPORT_PATH);
	}

	/**
	 * Sends one report and returns the reply XML.
	 */
	public static String request(HashMap<String, String> config, ReportReqData reportReqData) throws Exception {
		return new ReportService(config).sendPost(config, reportReqData);
	}
}
