/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model.builder;

import com.alipay.demo.trade.model.ExtendParams;
import com.alipay.demo.trade.model.GoodsDetail;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the trade request builders: the biz_content members, kept in the order they
 * are set, and the app_auth_token that travels beside biz_content.
 */
public abstract class RequestBuilder<B extends RequestBuilder<B>> {

	private final Map<String, Object> bizContent = new LinkedHashMap<String, Object>();
	private String appAuthToken;

	@SuppressWarnings("unchecked")
	protected B self() {
		return (B) this;
	}

	/**
	 * Sets or, for null and empty text, removes one biz_content member.
	 */
	protected B put(String name, Object value) {
		if (value == null || (value instanceof String && ((String) value).length() == 0)) {
			bizContent.remove(name);
		} else {
			bizContent.put(name, value);
		}
		return self();
	}

	protected Object get(String name) {
		return bizContent.get(name);
	}

	protected B putExtendParams(ExtendParams extendParams) {
		Map<String, Object> map = extendParams != null ? extendParams.toMap() : null;
		return put("extend_params", map != null && !map.isEmpty() ? map : null);
	}

	protected B putGoodsDetailList(List<GoodsDetail> goodsDetailList) {
		if (goodsDetailList == null || goodsDetailList.isEmpty()) {
			return put("goods_detail", null);
		}
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		for (GoodsDetail goodsDetail : goodsDetailList) {
			lines.add(goodsDetail.toMap());
		}
		return put("goods_detail", lines);
	}

	public B setAppAuthToken(String appAuthToken) {
		this.appAuthToken = appAuthToken;
		return self();
	}

	public String getAppAuthToken() {
		return appAuthToken;
	}

	public String getOutTradeNo() {
		return (String) get("out_trade_no");
	}

	public B setOutTradeNo(String outTradeNo) {
		return put("out_trade_no", outTradeNo);
	}

	/**
	 * The biz_content of the request as JSON.
	 */
	public String toJsonString() {
		return new Gson().toJson(bizContent);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + toJsonString();
	}
}
