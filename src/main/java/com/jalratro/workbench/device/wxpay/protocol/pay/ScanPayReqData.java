/*
 * Builds a signed micropay request. Every element is fixed in the constructor, so the object is
 * complete once created. ScanPayService posts it through BaseService.sendPost, which sends
 * Util.toXML of the object, the same text that toString returns.
 */
package com.jalratro.workbench.device.wxpay.protocol.pay;

import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;

import java.util.HashMap;

/**
 * Barcode payment (micropay) request. The constructor takes appid and mch_id from the
 * configuration map (MIS_POS_WXPAY_APP_ID, MIS_POS_WXPAY_MACH_ID), draws nonce_str and signs;
 * empty values are not sent. total_fee is in fen.
 */
public class ScanPayReqData {

	private String appid;
	private String mch_id;
	private String device_info;
	private String nonce_str;
	private String sign;
	private String body;
	private String attach;
	private String out_trade_no;
	/**
	 * In fen as an int: a sale of 12.34 is passed as 1234.
	 */
	private int total_fee;
	private String spbill_create_ip;
	private String time_start;
	private String time_expire;
	private String goods_tag;
	private String auth_code;

	public ScanPayReqData(HashMap<String, String> config, String authCode, String body, String attach,
			String outTradeNo, int totalFee, String deviceInfo, String spBillCreateIP, String timeStart,
			String timeExpire, String goodsTag) {
		this.appid = config.get("MIS_POS_WXPAY_APP_ID");
		this.mch_id = config.get("MIS_POS_WXPAY_MACH_ID");
		this.auth_code = authCode;
		this.body = body;
		this.attach = attach;
		this.out_trade_no = outTradeNo;
		this.total_fee = totalFee;
		this.device_info = deviceInfo;
		this.spbill_create_ip = spBillCreateIP;
		this.time_start = timeStart;
		this.time_expire = timeExpire;
		this.goods_tag = goodsTag;
		// The nonce is drawn fresh for each object, so two requests for the same sale still differ
		// in nonce_str and sign.
		this.nonce_str = Util.getRandomStringByLength(32);
		// Signing comes last and is given the finished object; a field assigned after this line
		// would not be reflected in sign.
		this.sign = Signature.getSign(config, this);
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public String getDevice_info() {
		return device_info;
	}

	public String getSpbill_create_ip() {
		return spbill_create_ip;
	}

	/**
	 * The request as sent (XML).
	 */
	@Override
	public String toString() {
		return Util.toXML(this);
	}
}
