/*
 * Reads a seller's on-sale items from Taobao and writes stock quantities back. getProdClsList
 * pages through on-sale items and, via getProdList, replaces each item that has SKUs with one
 * entry per SKU, building PROD_CODE (outer id) and EX_PROD_CODE (num_iid, or num_iid@sku_id)
 * pairs. updateSkuStock reads the same EX_PROD_CODE format: a plain id updates the item's own
 * quantity, while num_iid@sku_id entries are grouped by item and sent in SKU quantity batches.
 * Every API failure is thrown as an exception carrying the sub-message, or the message when the
 * sub-message is empty.
 */
package com.jalratro.workbench.device.taobao;

import com.taobao.api.domain.Item;
import com.taobao.api.domain.Sku;
import com.taobao.api.request.ItemSkusGetRequest;
import com.taobao.api.request.ItemUpdateRequest;
import com.taobao.api.request.ItemsOnsaleGetRequest;
import com.taobao.api.request.SkusQuantityUpdateRequest;
import com.taobao.api.response.ItemSkusGetResponse;
import com.taobao.api.response.ItemUpdateResponse;
import com.taobao.api.response.ItemsOnsaleGetResponse;
import com.taobao.api.response.SkusQuantityUpdateResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaobaoProduct {
	/**
	 * Appends to the caller's prodClsList and returns it, so calls for successive time windows
	 * build up one list. startTime and endTime bound the modified time only when non-null.
	 */
	public static List<Map<String, String>> getProdClsList(String sessionKey, Date startTime,
			Date endTime, List<Map<String, String>> prodClsList) throws Exception {
		ItemsOnsaleGetRequest req = new ItemsOnsaleGetRequest();
		// 获取当前用户在架的商品
		req.setFields("num_iid,outer_id,modified");
		req.setOrderBy("modified:desc");
		if (startTime != null) {
			req.setStartModified(startTime);
		}
		if (endTime != null) {
			req.setEndModified(endTime);
		}
		// Pages are requested from 1 upward, and the loop ends on an empty page or once the items
		// counted reach totalResults; with 250 results in pages of 100, fetched goes 100, 200, 300
		// and the loop stops after page 3.
		long pageNo = 0L;
		long fetched = 0L;
		boolean hasMore;
		do {
		hasMore = false;
		req.setPageNo(++pageNo);
		ItemsOnsaleGetResponse response = TaobaoUtil.getClient().execute(req, sessionKey);
		if (response.isSuccess()) {
			List<Item> items = response.getItems();
			if (items != null && items.size() > 0) {
				fetched += items.size();
				hasMore = fetched < response.getTotalResults();

				// The page is processed directly unless both totalResults and the page size reach
				// 20000; in that case the method recurses with the last item's modified time as
				// the end bound and no start bound.
				StringBuffer numIids = new StringBuffer();
				// 结果不足20000条时直接处理，否则按最后修改时间继续获取
				if (response.getTotalResults() < 20000 || items.size() < 20000) {
					List<Sku> skus = null;
					Long tNumIid = null;
					String tOuterId = null;

					numIids.setLength(0);
					for (int i = 0; i < items.size(); i++) {
						Item item = items.get(i);
						tNumIid = item.getNumIid();
						tOuterId = item.getOuterId();

						// 商品号
						if (tOuterId != null) {
							// An item without an outer id gets no plain entry, but its num_iid
							// still joins the batch so its SKUs are listed.
							Map<String, String> prodMap = new HashMap<>();
							prodMap.put("EX_PROD_CODE", tNumIid.toString());
							prodMap.put("PROD_CODE", tOuterId.toString());
							prodClsList.add(prodMap);
						}

						if (numIids.length() > 0) {
							numIids.append(",");
						}
						numIids.append(tNumIid);

						skus = null;
						// 每40个商品查询一次SKU信息
						if (i != 0 && i % 40 == 0) {
							// Batches flush when i reaches 40, 80 and so on, so the first holds
							// items 0 to 40 and later ones 40 items each; the last item flushes
							// whatever remains.
							skus = getProdList(sessionKey, numIids.toString());
							if (skus != null && skus.size() > 0) {
								// Walks backwards so remove(j) shifts only entries already
								// visited; an entry whose EX_PROD_CODE equals a returned SKU's
								// num_iid is dropped because that item is now listed by its SKUs.
								for (int j = prodClsList.size() - 1; j >= 0; j--) {
									String NumIid = prodClsList.get(j).get("EX_PROD_CODE");
									for (Sku sku : skus) {
										if (NumIid.equals(sku.getNumIid().toString())) {
											prodClsList.remove(j);
											break;
										}
									}
								}
								// 商品号@SKU号
								for (Sku sku : skus) {
									// Each SKU with an outer id is added as num_iid@sku_id; item
									// 123 with SKU 9 becomes 123@9, the form updateSkuStock splits
									// on @.
									if (sku.getOuterId() != null) {
										Map<String, String> prodMap = new HashMap<>();
										prodMap.put("EX_PROD_CODE",
												sku.getNumIid() + "@" + sku.getSkuId().toString());
										prodMap.put("PROD_CODE", sku.getOuterId().toString());
										prodClsList.add(prodMap);
									}
								}
							}
							numIids.setLength(0);
						} else if (i == items.size() - 1) { // 最后一个
							// Same replacement as above, for the final partial batch.
							skus = getProdList(sessionKey, numIids.toString());
							if (skus != null && skus.size() > 0) {
								for (int j = prodClsList.size() - 1; j >= 0; j--) {
									String NumIid = prodClsList.get(j).get("EX_PROD_CODE");
									for (Sku sku : skus) {
										if (NumIid.equals(sku.getNumIid().toString())) {
											prodClsList.remove(j);
											break;
										}
									}
								}
								// 商品号@SKU号
								for (Sku sku : skus) {
									if (sku.getOuterId() != null) {
										Map<String, String> prodMap = new HashMap<>();
										prodMap.put("EX_PROD_CODE",
												sku.getNumIid() + "@" + sku.getSkuId().toString());
										prodMap.put("PROD_CODE", sku.getOuterId().toString());
										prodClsList.add(prodMap);
									}
								}
							}
							numIids.setLength(0);
						}
					}
				} else {
					// 分批从淘宝获取
					Date modifyTime = items.get(items.size() - 1).getModified();
					// Items come sorted by modified time descending, so the last item carries the
					// oldest time on the page; the recursive call reads from there back, adding to
					// the same list.
					prodClsList = getProdClsList(sessionKey, null, modifyTime, prodClsList);
				}
			}

		} else {
			throw new Exception(response.getSubMsg() != null && response.getSubMsg().length() > 0
					? response.getSubMsg() : response.getMsg());
		}
		} while (hasMore);
		return prodClsList;
	}

	/**
	 * 获取商品信息
	 * @param sessionKey
	 * @param numIids
	 * @return
	 * @throws Exception
	 */
	public static List<Sku> getProdList(String sessionKey, String numIids) throws Exception {
		// numIids is a comma-separated list of item ids; the result holds the num_iid, sku_id and
		// outer_id of their SKUs.
		ItemSkusGetRequest reqSku = new ItemSkusGetRequest();
		reqSku.setFields("num_iid,sku_id,outer_id");
		reqSku.setNumIids(numIids);
		ItemSkusGetResponse rspSku = TaobaoUtil.getClient().execute(reqSku, sessionKey);
		if (rspSku.isSuccess()) {
			return rspSku.getSkus();
		} else {
			throw new Exception(rspSku.getSubMsg() != null && rspSku.getSubMsg().length() > 0
					? rspSku.getSubMsg() : rspSku.getMsg());
		}
	}

	/**
	 * 批量更新商品库存信息
	 * 
	 * @param sessionKey 令牌
	 * @param prodList 商品列表[numIid@skuId,qty]
	 * @return
	 * @throws Exception
	 */
	public static boolean updateSkuStock(String sessionKey, List<Map<String, Object>> prodList)
			throws Exception {
		// Returns true for a null or empty list, and otherwise true once every request succeeds,
		// since a rejected request is thrown.
		boolean result = true;
		if (prodList != null && prodList.size() > 0) {
			// Mkey:numIid
			// Mvalue:skuId:qty
			Map<String, List<String>> skumap = new HashMap<>();
			for (int m = 0; m < prodList.size(); m++) {
				Map<String, Object> prod = prodList.get(m);
				String exProdCode = (String) prod.get("EX_PROD_CODE");
				String numIid = "";
				String skuId = "";
				// 商品号@SKU号
				if (exProdCode != null && exProdCode.split("@").length == 2) {
					// Only a code that splits into exactly two parts on @ is read as item and SKU;
					// anything else, such as 123, is taken whole as the item id.
					numIid = exProdCode.split("@")[0];
					skuId = exProdCode.split("@")[1];
				} else {
					numIid = exProdCode;
				}
				BigDecimal qty = (BigDecimal) prod.get("QTY");
				// An item without a SKU gets its own item update request, with num set to QTY's
				// long value, fraction dropped.
				if (skuId.length() == 0) {
					// 单品
					ItemUpdateRequest req = new ItemUpdateRequest();
					req.setNumIid(Long.valueOf(numIid));
					req.setNum(qty.longValue());
					ItemUpdateResponse responseSum = TaobaoUtil.getClient().execute(req,
							sessionKey);
					result = responseSum.isSuccess();
					if (!result) {
						throw new Exception(responseSum.getSubMsg() != null
								&& responseSum.getSubMsg().length() > 0 ? responseSum.getSubMsg()
										: responseSum.getMsg());
					}
				} else {
					// Entries for one num_iid collect as skuId:qty strings; 123@9 with QTY 5 adds
					// 9:5 under 123.
					List<String> vset = skumap.get(numIid);
					if (vset == null) {
						vset = new ArrayList<>();
					}
					vset.add(skuId + ":" + qty.longValue());

					// 将把所有的库存数量信息转变为skuId:skuQuantity的map保存起来
					skumap.put(numIid, vset);
				}
			}

			if (skumap != null && skumap.size() > 0) {
				String values = null;
				String skuIdsQuantities = "";
				List<String> skuIdsQuantities_temp = null;

				Set<String> keys = skumap.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					List<String> vset = skumap.get(key);
					StringBuffer realValues = new StringBuffer("");
					skuIdsQuantities_temp = new ArrayList<>();
					for (int i = 0; i < vset.size(); i++) {
						if (realValues.length() > 0) {
							realValues.append(";");
						}
						values = vset.get(i).toString();
						realValues.append(values);
						// A chunk closes at every 20th entry (i of 19, 39, and so on) or at the
						// last one, so 45 SKUs of one item go out as chunks of 20, 20 and 5, each
						// joined with semicolons.
						if (i != 0 && (i + 1) % 20 == 0 || (i == vset.size() - 1)) {
							skuIdsQuantities_temp.add(realValues.toString());
							realValues.setLength(0);
						} else {
							continue;
						}
					}

					// One SKU quantity request per chunk for that item; a failure is thrown and
					// leaves the remaining chunks and items unsent.
					for (int ii = 0; ii < skuIdsQuantities_temp.size(); ii++) {
						SkusQuantityUpdateRequest req = new SkusQuantityUpdateRequest();
						req.setNumIid(Long.valueOf(key));
						req.setType(1L);
						skuIdsQuantities = skuIdsQuantities_temp.get(ii).toString();
						req.setSkuidQuantities(skuIdsQuantities);
						SkusQuantityUpdateResponse response = TaobaoUtil.getClient().execute(req,
								sessionKey);
						result = response.isSuccess();
						if (!result) {
							throw new Exception(response.getSubMsg() != null
									&& response.getSubMsg().length() > 0 ? response.getSubMsg()
											: response.getMsg());
						}
					}
				}
				return result;
			} else {
				return result;
			}
		} else {
			return result;
		}
	}
}
