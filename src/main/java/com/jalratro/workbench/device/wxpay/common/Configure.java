/*
 * Builds each WeChat Pay API address from a per-call configuration map: getApiUrl joins the
 * configured or default base with one of the path constants. It also holds the switch for sending
 * reports through a Reporter.
 */
package com.jalratro.workbench.device.wxpay.common;

import java.util.HashMap;

/**
 * Addresses of the WeChat Pay API. The base address is the system parameter
 * MIS_POS_WXPAY_API_URL (carried in the configuration map of WXPayService), else
 * DEFAULT_API_URL, a local address: no outside host is named here.
 */
public class Configure {

	public static final String PARM_API_URL = "MIS_POS_WXPAY_API_URL";

	public static final String DEFAULT_API_URL = "http://127.0.0.1:7090/wxpay";

	public static final String MICROPAY_PATH = "/pay/micropay";
	public static final String ORDER_QUERY_PATH = "/pay/orderquery";
	public static final String REVERSE_PATH = "/secapi/pay/reverse";
	public static final String REFUND_PATH = "/secapi/pay/refund";
	public static final String REPORT_PATH = "/payitil/report";

	/** Barcode payment address under the default base, named as interface_url in reports. */
	public static String PAY_API = DEFAULT_API_URL + MICROPAY_PATH;

	/**
	 * Reports are handed to a Reporter, which logs a failed report instead of failing the
	 * payment.
	 */
	private static boolean useThreadToDoReport = true;

	public static boolean isUseThreadToDoReport() {
		return useThreadToDoReport;
	}

	/**
	 * The address of one API path under the configured base address.
	 */
	public static String getApiUrl(HashMap<String, String> config, String path) {
		String base = config != null ? config.get(PARM_API_URL) : null;
		// Both a null map and a blank value fall back to the default base.
		if (base == null || base.trim().length() == 0) {
			base = DEFAULT_API_URL;
		}
		base = base.trim();
		// Trailing slashes are stripped because every path starts with one. A base ending in
		// "api//" becomes "api", then "api/secapi/pay/refund" for REFUND_PATH.
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + path;
	}
}
