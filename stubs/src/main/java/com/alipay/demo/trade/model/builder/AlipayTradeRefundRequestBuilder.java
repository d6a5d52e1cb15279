/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

/**
 * Builds the biz_content of a refund (alipay.trade.refund).
 */
public class AlipayTradeRefundRequestBuilder extends RequestBuilder<AlipayTradeRefundRequestBuilder> {

	public AlipayTradeRefundRequestBuilder setRefundAmount(String refundAmount) {
		return put("refund_amount", refundAmount);
	}

	public AlipayTradeRefundRequestBuilder setRefundReason(String refundReason) {
		return put("refund_reason", refundReason);
	}

	public AlipayTradeRefundRequestBuilder setOutRequestNo(String outRequestNo) {
		return put("out_request_no", outRequestNo);
	}

	public AlipayTradeRefundRequestBuilder setStoreId(String storeId) {
		return put("store_id", storeId);
	}
}
