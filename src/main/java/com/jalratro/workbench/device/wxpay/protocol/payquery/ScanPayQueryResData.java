/*
 * Order query reply. trade_state is the element that gives the order's current state, and
 * transaction_id names the payment on the WeChat Pay side.
 */
package com.jalratro.workbench.device.wxpay.protocol.payquery;

import com.jalratro.workbench.device.wxpay.protocol.BaseResData;

/**
 * Order query reply, filled by Util.getObjectFromXML. trade_state tells SUCCESS, REFUND,
 * NOTPAY, CLOSED, REVOKED, USERPAYING or PAYERROR.
 */
public class ScanPayQueryResData extends BaseResData {

	private String device_info;
	private String openid;
	private String trade_type;
	private String trade_state;
	private String trade_state_desc;
	private String bank_type;
	private String total_fee;
	private String cash_fee;
	private String transaction_id;
	private String out_trade_no;
	private String attach;
	private String time_end;

	public String getTrade_state() {
		return trade_state;
	}

	public String getTransaction_id() {
		return transaction_id;
	}
}
