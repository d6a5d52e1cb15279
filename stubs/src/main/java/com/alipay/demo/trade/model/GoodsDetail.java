/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One line of the goods_detail list of a trade request. The price is set in fen (1/100 yuan),
 * as the callers compute it, and sent in yuan.
 */
public class GoodsDetail {

	private String goodsId;
	private String goodsName;
	private int quantity;
	private long price;

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	/**
	 * The JSON members of this line: goods_id, goods_name, quantity and price in yuan.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("goods_id", goodsId);
		map.put("goods_name", goodsName);
		map.put("quantity", quantity);
		map.put("price", BigDecimal.valueOf(price, 2).toPlainString());
		return map;
	}
}
