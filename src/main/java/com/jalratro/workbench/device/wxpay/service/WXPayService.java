/*
 * Static entry points for the payment waiter. initSDKConfiguration reads the configuration map
 * from system parameters. That map then feeds the request constructors (appid, mch_id, signing)
 * and each service (URL, certificate), so it has to exist before any request object is built. Each
 * do…Business method creates a fresh business object from the map for that one call and runs it
 * with the request, the holder or log key, and a listener.
 */
package com.jalratro.workbench.device.wxpay.service;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.wxpay.business.RefundBusiness;
import com.jalratro.workbench.device.wxpay.business.ReverseBusiness;
import com.jalratro.workbench.device.wxpay.business.ScanPayBusiness;
import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayReqData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundReqData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseReqData;

import java.util.HashMap;

/**
 * Entry points of the WeChat Pay calls used by WXPayWaiter.
 */
public class WXPayService {

	/**
	 * The system parameters that make up the WeChat Pay configuration map.
	 */
	public static final String[] CONFIG_KEYS = { "MIS_POS_WXPAY_APP_ID", "MIS_POS_WXPAY_KEY",
			"MIS_POS_WXPAY_MACH_ID", "MIS_POS_WXPAY_CERT_LOCAL_PATH", "MIS_POS_WXPAY_CERT_PASSWORD",
			Configure.PARM_API_URL };

	/**
	 * Reads the configuration map from the system parameters CONFIG_KEYS (trimmed; a parameter
	 * that is not set maps to "").
	 */
	public static HashMap<String, String> initSDKConfiguration() throws Exception {
		// Looked up through WaiterFactory on every call, so the map always reflects the parameters
		// as they stand now.
		SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		HashMap<String, String> config = new HashMap<String, String>();
		for (String key : CONFIG_KEYS) {
			String value = sysParameterHome.getValue(key);
			// Trimming and the "" default mean config.get returns no null for these six keys, and
			// a stray space cannot change what is signed or which certificate file is opened.
			config.put(key, value != null ? value.trim() : "");
		}
		return config;
	}

	public static void doScanPayBusiness(HashMap<String, String> config, HashMap<String, String> options,
			Object payLogKey, ScanPayReqData scanPayReqData, ScanPayBusiness.ResultListener resultListener)
			throws Exception {
		// The business object is built from the same config it then runs with; nothing of it
		// outlives this call.
		new ScanPayBusiness(config).run(config, options, payLogKey, scanPayReqData, resultListener);
	}

	public static void doReverseBusiness(HashMap<String, String> config, ReverseReqData reverseReqData,
			VariantHolder<Object> holder, ReverseBusiness.ResultListener resultListener) throws Exception {
		// The holder is passed through unchanged to ReverseBusiness.run.
		new ReverseBusiness(config).run(config, reverseReqData, holder, resultListener);
	}

	public static void doRefundBusiness(HashMap<String, String> config, RefundReqData refundReqData,
			VariantHolder<Object> holder, RefundBusiness.ResultListener resultListener) throws Exception {
		new RefundBusiness(config).run(config, refundReqData, holder, resultListener);
	}
}
