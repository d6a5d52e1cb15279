package com.jalratro.workbench.device.alipay2.sdk.service;

import com.alipay.demo.trade.model.builder.AlipayTradePayRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradePrecreateRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeQueryRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeRefundRequestBuilder;
import com.alipay.demo.trade.model.result.AlipayF2FPayResult;
import com.alipay.demo.trade.model.result.AlipayF2FPrecreateResult;
import com.alipay.demo.trade.model.result.AlipayF2FQueryResult;
import com.alipay.demo.trade.model.result.AlipayF2FRefundResult;

/**
 * The Alipay 2.0 face-to-face trade calls. Each returns a result (never null) whose trade status
 * is SUCCESS only when the gateway confirmed the call, and whose response is never null.
 */
public interface AlipayTradeService {

	/**
	 * Barcode payment. A payment the gateway does not confirm at once is queried and, when it
	 * stays unconfirmed, cancelled.
	 */
	AlipayF2FPayResult tradePay(AlipayTradePayRequestBuilder builder);

	/**
	 * QR code order.
	 */
	AlipayF2FPrecreateResult tradePrecreate(AlipayTradePrecreateRequestBuilder builder);

	/**
	 * Refund.
	 */
	AlipayF2FRefundResult tradeRefund(AlipayTradeRefundRequestBuilder builder);

	/**
	 * Trade query; SUCCESS only for a paid trade (TRADE_SUCCESS or TRADE_FINISHED).
	 */
	AlipayF2FQueryResult queryTradeResult(AlipayTradeQueryRequestBuilder builder);
}
