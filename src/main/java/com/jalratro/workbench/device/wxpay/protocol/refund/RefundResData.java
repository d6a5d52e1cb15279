/*
 * Refund reply elements. refund_id and the fees stay as reply text, and only transaction_id has a
 * getter besides those of BaseResData.
 */
package com.jalratro.workbench.device.wxpay.protocol.refund;

import com.jalratro.workbench.device.wxpay.protocol.BaseResData;

/**
 * Refund reply, filled by Util.getObjectFromXML.
 */
public class RefundResData extends BaseResData {

	private String device_info;
	private String transaction_id;
	private String out_trade_no;
	private String out_refund_no;
	private String refund_id;
	private String refund_fee;
	private String total_fee;
	private String cash_fee;

	public String getTransaction_id() {
		return transaction_id;
	}
}
