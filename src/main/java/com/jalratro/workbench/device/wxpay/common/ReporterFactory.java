/*
 * Creates a new Reporter for each report, passing through the configuration map and the report
 * data.
 */
package com.jalratro.workbench.device.wxpay.common;

import com.jalratro.workbench.device.wxpay.protocol.report.ReportReqData;

import java.util.HashMap;

/**
 * Gives the Reporter that sends one call report.
 */
public class ReporterFactory {

	public static Reporter getReporter(HashMap<String, String> config, ReportReqData reportReqData) {
		return new Reporter(config, reportReqData);
	}
}
