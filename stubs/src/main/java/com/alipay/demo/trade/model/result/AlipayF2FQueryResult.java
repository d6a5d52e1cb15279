/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.result;

import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.demo.trade.model.TradeStatus;

/**
 * Outcome of a trade query: the trade status and the gateway's response (never null; when no
 * response came, an empty one whose code and message tell why).
 */
public class AlipayF2FQueryResult {

	private final AlipayTradeQueryResponse response;
	private final TradeStatus tradeStatus;

	public AlipayF2FQueryResult(AlipayTradeQueryResponse response, TradeStatus tradeStatus) {
		this.response = response;
		this.tradeStatus = tradeStatus;
	}

	public AlipayTradeQueryResponse getResponse() {
		return response;
	}

	public TradeStatus getTradeStatus() {
		return tradeStatus;
	}
}
