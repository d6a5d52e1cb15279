/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

/**
 * Builds the biz_content of a trade query (alipay.trade.query) by merchant order number.
 */
public class AlipayTradeQueryRequestBuilder extends RequestBuilder<AlipayTradeQueryRequestBuilder> {
}
