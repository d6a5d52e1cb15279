/*
 * Fetches each gateway setting from the system parameter service whenever a getter runs, so a
 * changed parameter applies to the next request. Every getter goes through getParameter, which
 * trims the value and turns a missing one into an empty string. Only the gateway falls back to a
 * default, so an empty partner or key reaches the caller; AlipaySubmit rejects an empty key.
 */
package com.jalratro.workbench.device.alipay.waiter;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;

/**
 * Settings of the Alipay 1.0 gateway, read from system parameters on each call:
 * MIS_POS_ALIPAY_PARTNER (partner id), MIS_POS_ALIPAY_KEY (MD5 signing key),
 * MIS_POS_ALIPAY_GATEWAY (gateway address, default DEFAULT_GATEWAY on this machine) and
 * MIS_POS_ALIPAY_NOTIFY_URL (asynchronous notice address, none by default).
 */
public class AlipayConfig {

	public static final String PARM_PARTNER = "MIS_POS_ALIPAY_PARTNER";
	public static final String PARM_KEY = "MIS_POS_ALIPAY_KEY";
	public static final String PARM_GATEWAY = "MIS_POS_ALIPAY_GATEWAY";
	public static final String PARM_NOTIFY_URL = "MIS_POS_ALIPAY_NOTIFY_URL";

	/** Gateway used while MIS_POS_ALIPAY_GATEWAY is empty: a local address, no outside host. */
	public static final String DEFAULT_GATEWAY = "http://127.0.0.1:7090/alipay/gateway.do";

	/** Character set of the requests, sent as _input_charset. */
	public static String input_charset = "utf-8";

	/** Signature type of the requests. */
	public static String sign_type = "MD5";

	/**
	 * Returns an empty string, never null, when the parameter is unset; the same holds for getKey
	 * and getNotifyUrl.
	 */
	public static String getPartner() throws Exception {
		return getParameter(PARM_PARTNER);
	}

	public static String getKey() throws Exception {
		return getParameter(PARM_KEY);
	}

	public static String getNotifyUrl() throws Exception {
		return getParameter(PARM_NOTIFY_URL);
	}

	public static String getGateway() throws Exception {
		String gateway = getParameter(PARM_GATEWAY);
		// A blank value picks DEFAULT_GATEWAY: for example, "  " is trimmed to "" in getParameter,
		// so its length is 0.
		return gateway.length() > 0 ? gateway : DEFAULT_GATEWAY;
	}

	private static String getParameter(String parameterId) throws Exception {
		// The service is looked up through WaiterFactory on every call rather than kept in a
		// field.
		SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		String value = sysParameterHome.getValue(parameterId);
		// Trimming makes a value of only spaces count as unset.
		return value != null ? value.trim() : "";
	}
}
