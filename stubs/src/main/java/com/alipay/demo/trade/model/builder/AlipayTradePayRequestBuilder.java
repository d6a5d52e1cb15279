/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

import com.alipay.demo.trade.model.ExtendParams;
import com.alipay.demo.trade.model.GoodsDetail;

import java.util.List;

/**
 * Builds the biz_content of a barcode payment (alipay.trade.pay, scene bar_code).
 */
public class AlipayTradePayRequestBuilder extends RequestBuilder<AlipayTradePayRequestBuilder> {

	public AlipayTradePayRequestBuilder() {
		put("scene", "bar_code");
	}

	/**
	 * In this stub, null or empty text given to any setter removes the member from biz_content.
	 * The demo kit's builder keeps an empty string and sends it as such.
	 */
	public AlipayTradePayRequestBuilder setSubject(String subject) {
		return put("subject", subject);
	}

	public AlipayTradePayRequestBuilder setAuthCode(String authCode) {
		return put("auth_code", authCode);
	}

	public AlipayTradePayRequestBuilder setTotalAmount(String totalAmount) {
		return put("total_amount", totalAmount);
	}

	public AlipayTradePayRequestBuilder setStoreId(String storeId) {
		return put("store_id", storeId);
	}

	public AlipayTradePayRequestBuilder setUndiscountableAmount(String undiscountableAmount) {
		return put("undiscountable_amount", undiscountableAmount);
	}

	public AlipayTradePayRequestBuilder setBody(String body) {
		return put("body", body);
	}

	public AlipayTradePayRequestBuilder setOperatorId(String operatorId) {
		return put("operator_id", operatorId);
	}

	public AlipayTradePayRequestBuilder setExtendParams(ExtendParams extendParams) {
		return putExtendParams(extendParams);
	}

	public AlipayTradePayRequestBuilder setSellerId(String sellerId) {
		return put("seller_id", sellerId);
	}

	public AlipayTradePayRequestBuilder setGoodsDetailList(List<GoodsDetail> goodsDetailList) {
		return putGoodsDetailList(goodsDetailList);
	}

	public AlipayTradePayRequestBuilder setTimeoutExpress(String timeoutExpress) {
		return put("timeout_express", timeoutExpress);
	}
}
