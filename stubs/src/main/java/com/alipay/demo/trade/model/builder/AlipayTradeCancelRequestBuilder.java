/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

/**
 * Builds the biz_content of a trade cancel (alipay.trade.cancel) by merchant order number.
 */
public class AlipayTradeCancelRequestBuilder extends RequestBuilder<AlipayTradeCancelRequestBuilder> {
}
