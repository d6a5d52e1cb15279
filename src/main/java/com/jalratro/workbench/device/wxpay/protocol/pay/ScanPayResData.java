/*
 * Micropay reply elements on top of BaseResData. total_fee and cash_fee stay as reply text, unlike
 * the int fields of the request, and only transaction_id has its own getter.
 */
package com.jalratro.workbench.device.wxpay.protocol.pay;

import com.jalratro.workbench.device.wxpay.protocol.BaseResData;

/**
 * Barcode payment (micropay) reply, filled by Util.getObjectFromXML.
 */
public class ScanPayResData extends BaseResData {

	private String device_info;
	private String openid;
	private String trade_type;
	private String bank_type;
	private String total_fee;
	private String cash_fee;
	private String transaction_id;
	private String out_trade_no;
	private String attach;
	private String time_end;

	public String getTransaction_id() {
		return transaction_id;
	}
}
