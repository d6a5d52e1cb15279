/*
 * Signed call report, built entirely in its constructor and sent by ReportService.request. The
 * return, result and error elements repeat those of the reported reply, as named in BaseResData.
 * execute_time_cost and time are the values this class measures or stamps.
 */
package com.jalratro.workbench.device.wxpay.protocol.report;

import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Call report request: which API was called, how long it took (milliseconds) and what it
 * answered. time is the time of the report (yyyyMMddHHmmss). The constructor draws nonce_str
 * and signs.
 */
public class ReportReqData {

	private String appid;
	private String mch_id;
	private String device_info;
	private String nonce_str;
	private String sign;
	private String interface_url;
	private int execute_time_cost;
	private String return_code;
	private String return_msg;
	private String result_code;
	private String err_code;
	private String err_code_des;
	private String out_trade_no;
	private String user_ip;
	private String time;

	public ReportReqData(HashMap<String, String> config, String deviceInfo, String interfaceUrl, int executeTimeCost,
			String returnCode, String returnMsg, String resultCode, String errCode, String errCodeDes,
			String outTradeNo, String userIp) {
		this.appid = config.get("MIS_POS_WXPAY_APP_ID");
		this.mch_id = config.get("MIS_POS_WXPAY_MACH_ID");
		this.device_info = deviceInfo;
		this.interface_url = interfaceUrl;
		this.execute_time_cost = executeTimeCost;
		this.return_code = returnCode;
		this.return_msg = returnMsg;
		this.result_code = resultCode;
		this.err_code = errCode;
		this.err_code_des = errCodeDes;
		this.out_trade_no = outTradeNo;
		this.user_ip = userIp;
		// A new SimpleDateFormat is created for each report, so no formatter instance is shared
		// between threads. The value uses the JVM default time zone and is always 14 digits.
		this.time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// time and nonce_str are both set before signing so that sign covers them.
		this.nonce_str = Util.getRandomStringByLength(32);
		this.sign = Signature.getSign(config, this);
	}

	/**
	 * The request as sent (XML).
	 */
	@Override
	public String toString() {
		return Util.toXML(this);
	}
}
