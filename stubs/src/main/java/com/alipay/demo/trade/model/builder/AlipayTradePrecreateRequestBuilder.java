/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

import com.alipay.demo.trade.model.ExtendParams;
import com.alipay.demo.trade.model.GoodsDetail;

import java.util.List;

/**
 * Builds the biz_content of a QR code order (alipay.trade.precreate).
 */
public class AlipayTradePrecreateRequestBuilder extends RequestBuilder<AlipayTradePrecreateRequestBuilder> {

	/**
	 * In this stub, null or empty text given to any setter removes the member from biz_content.
	 * The demo kit's builder sends an empty string as it is.
	 */
	public AlipayTradePrecreateRequestBuilder setSubject(String subject) {
		return put("subject", subject);
	}

	public AlipayTradePrecreateRequestBuilder setTotalAmount(String totalAmount) {
		return put("total_amount", totalAmount);
	}

	public AlipayTradePrecreateRequestBuilder setUndiscountableAmount(String undiscountableAmount) {
		return put("undiscountable_amount", undiscountableAmount);
	}

	public AlipayTradePrecreateRequestBuilder setSellerId(String sellerId) {
		return put("seller_id", sellerId);
	}

	public AlipayTradePrecreateRequestBuilder setBody(String body) {
		return put("body", body);
	}

	public AlipayTradePrecreateRequestBuilder setOperatorId(String operatorId) {
		return put("operator_id", operatorId);
	}

	public AlipayTradePrecreateRequestBuilder setStoreId(String storeId) {
		return put("store_id", storeId);
	}

	public AlipayTradePrecreateRequestBuilder setExtendParams(ExtendParams extendParams) {
		return putExtendParams(extendParams);
	}

	public AlipayTradePrecreateRequestBuilder setTimeoutExpress(String timeoutExpress) {
		return put("timeout_express", timeoutExpress);
	}

	public AlipayTradePrecreateRequestBuilder setGoodsDetailList(List<GoodsDetail> goodsDetailList) {
		return putGoodsDetailList(goodsDetailList);
	}
}
