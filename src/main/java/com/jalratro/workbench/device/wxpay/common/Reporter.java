/*
 * Runnable that sends one call report through ReportService using the configuration map and report
 * data given to its constructor. The outcome is only logged.
 */
package com.jalratro.workbench.device.wxpay.common;

import com.jalratro.workbench.device.wxpay.protocol.report.ReportReqData;
import com.jalratro.workbench.device.wxpay.service.ReportService;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one call report through ReportService. A report that cannot be sent is logged; it does
 * not change the outcome of the payment it reports on.
 */
public class Reporter implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(Reporter.class);

	private final HashMap<String, String> config;
	private final ReportReqData reportReqData;

	public Reporter(HashMap<String, String> config, ReportReqData reportReqData) {
		this.config = config;
		this.reportReqData = reportReqData;
	}

	@Override
	public void run() {
		try {
			String response = ReportService.request(config, reportReqData);
			logger.info("report: sent, reportReqData=" + reportReqData + " ,response=" + response);
		} catch (Exception e) {
			logger.warn("report: not sent, reportReqData=" + reportReqData + " ,error=" + e);
		}
	}
}
