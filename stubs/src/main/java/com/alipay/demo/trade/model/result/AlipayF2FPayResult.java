/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.result;

import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.demo.trade.model.TradeStatus;

/**
 * Outcome of a barcode payment: the trade status and the gateway's response (never null; when no
 * response came, an empty one whose code and message tell why).
 */
public class AlipayF2FPayResult {

	private final AlipayTradePayResponse response;
	private final TradeStatus tradeStatus;

	public AlipayF2FPayResult(AlipayTradePayResponse response, TradeStatus tradeStatus) {
		this.response = response;
		this.tradeStatus = tradeStatus;
	}

	public AlipayTradePayResponse getResponse() {
		return response;
	}

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}
}
