/*
 * Connects a workbench shop to the Taobao open platform. loadProperties reads the gateway id,
 * name, OAuth URL and API endpoint and keys, and every data entry point takes SHOP_ID from the
 * caller's params. Each sync method calls loadShop for the stored TaobaoShop and its session key,
 * passes the remote work to TaobaoProduct, TaobaoTrade or TaobaoLogistics, and persists shop
 * changes through TaobaoUtil.saveShopInfo. downloadProduct, uploadStock and downloadOrder each
 * clear the shop's other two sync timestamps; the first two then save their own, and downloadOrder
 * does so only when it syncs by time range. Caught failures become text in errorInfo via
 * ExceptionFormat and a false return.
 */
package com.jalratro.workbench.device.taobao;

import com.jalratro.crosslink.product.document.homeintf.ProductHome;
import com.jalratro.crosslink.retail.document.homeintf.ShopHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.ExSysGateway;
import com.taobao.api.domain.Order;
import com.taobao.api.domain.Trade;

import java.awt.Frame;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class ExSysTaobao extends Frame implements ExSysGateway {
	/**
	 * Endpoint and credentials are public and static: loadProperties replaces each one only when
	 * its key is present, and a value loaded by one instance holds for every instance.
	 */
	public static String TOP_URL = "http://gw.api.taobao.com/router/rest";

	public static String APP_KEY = "YOUR_APP_KEY";

	public static String APP_SECRET = "YOUR_APP_SECRET";

	/**
	 * OAuth address from the oauth_url property, handed back to callers by authorize.
	 */
	private String oauthUrl;

	private String exSysId;

	private String exSysName;

	/**
	 * Messages such as MSG_SHOP_AUTHORIZE_NOT_EXIST come from the Res bundle in this package,
	 * loaded once when the class initialises.
	 */
	protected static ResourceBundle res = ResourceBundle
			.getBundle(ExSysTaobao.class.getPackage().getName() + ".Res");

	/**
	 * Must run before the other methods: getId, getName and every sync method read exSysId, which
	 * stays null until this is called.
	 */
	@Override
	public void loadProperties(Properties properties) {
		exSysId = properties.getProperty("id");
		exSysName = properties.getProperty("name");

		// 密钥配置
		oauthUrl = properties.getProperty("oauth_url");

		// A missing top_url, app_key or app_secret leaves the current static value untouched, so
		// an earlier load or the initial value remains.
		if (properties.getProperty("top_url") != null) {
			TOP_URL = properties.getProperty("top_url");
		}
		if (properties.getProperty("app_key") != null) {
			APP_KEY = properties.getProperty("app_key");
		}
		if (properties.getProperty("app_secret") != null) {
			APP_SECRET = properties.getProperty("app_secret");
		}

	}

	@Override
	public String getId() {
		return exSysId;
	}

	@Override
	public String getName() {
		return exSysName;
	}

	/**
	 * Opens the connection setup dialog with this gateway, the EX_SYS_ID and SHOP_ID from params;
	 * it returns true in every case and leaves result and errorInfo untouched.
	 */
	@Override
	public boolean connnectionSetup(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		String exSysId = (String) params.get("EX_SYS_ID");
		BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");

		ConnnectionSetupDialog.execute(this, new Object[] { exSysId, shopId });

		return true;
	}

	/**
	 * Same pattern as connnectionSetup, using the control setup dialog.
	 */
	@Override
	public boolean controlSetup(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		String exSysId = (String) params.get("EX_SYS_ID");
		BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");

		ControlSetupDialog.execute(this, new Object[] { exSysId, shopId });

		return true;
	}

	/**
	 * Fills the caller-supplied result map with this gateway's id, name and OAuth URL; when result
	 * or its map is null nothing is written, and the method returns true either way.
	 */
	@Override
	public boolean authorize(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		// 直接返回授权信息
		if (result != null && result.value != null) {
			HashMap<String, Object> rs = result.value;
			rs.put("id", getId());
			rs.put("name", getName());
			rs.put("oauthUrl", oauthUrl);
		}
		return true;
	}

	/**
	 * Reports failure in every case without writing errorInfo.
	 */
	@Override
	public boolean cancelAuthorize(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		return false;
	}

	/**
	 * Maps Taobao item or SKU codes to local product ids and saves them in EX_SYS_PROD.
	 * getProdClsList yields PROD_CODE/EX_PROD_CODE pairs; each PROD_CODE is looked up locally for
	 * its PROD_ID, and pairs with no local product are dropped.
	 */
	@Override
	public boolean downloadProduct(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		try {
			String exSysId = this.exSysId;
			BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");

			TaobaoShop shop = loadShop(exSysId, shopId);
			shop.setLastOrderSyncTime(null);
			shop.setLastStockSyncTime(null);

			List<Map<String, String>> prodList = new ArrayList<>();
			RecordSet prodTable = null;
			Date endTime = null;
			// 增量
			if (shop.getLastProductSyncTime() != null) {
				Date startTime = shop.getLastProductSyncTime();
				// endTime is fixed before fetching and later becomes the next start, so items
				// modified while this call runs are read on the next call.
				endTime = TaobaoUtil.getTaobaoTime();
				List<Date[]> splitPeriod = TaobaoUtil.splitTimeByHours(startTime, endTime, 24);
				for (Date[] period : splitPeriod) {
					prodList = TaobaoProduct.getProdClsList(shop.getSessionKey(), period[0], period[1], prodList);
				}
			}
			// 全量
			else {
				// Without a previous sync time, every on-sale item modified up to now is requested
				// with no start bound.
				endTime = TaobaoUtil.getTaobaoTime();
				prodList = TaobaoProduct.getProdClsList(shop.getSessionKey(), null, endTime, prodList);
			}
			// 同步后台商品
			if (prodList != null && prodList.size() > 0) {
				prodTable = new RecordSet((RecordFormat) DataModel.getDefault().getFormatTable().getRecord("EX_SYS_PROD").clone());
				ProductHome procut = (ProductHome) WaiterFactory.getWaiter(ProductHome.class);
				VariantHolder<RecordSet> prodInfo = new VariantHolder<>();
				prodInfo.value = new TransientRecordSet();
				// All codes hang under one OR node, so a single list call returns every local
				// product whose PROD_CODE equals any fetched code.
				ConditionTree ct = new ConditionTree();
				ct.setRoot(new ConditionJointNode("OR"));
				for (Map<String, String> prod : prodList) {
					ConditionLeafNode clf = new ConditionLeafNode("PROD_CODE", 22, "=");
					clf.setString(prod.get("PROD_CODE"));
					ct.addChildLast(ct.getRoot(), clf);
				}
				HashMap<String, Object> prodParams = new HashMap<>();
				prodParams.put("filter", ct);
				// A failed lookup is rethrown with the text the list call put in errorInfo; the
				// catch below then formats it back into errorInfo.
				if (!procut.list(prodParams, prodInfo, errorInfo)) {
					throw new Exception(errorInfo.value);
				}
				RecordSet prodInfoRs = prodInfo.value;
				if (prodInfoRs != null && prodInfoRs.recordCount() > 0) {
					for (Map<String, String> prod : prodList) {
						String prodCode = prod.get("PROD_CODE");
						Record prodRd = null;
						// A negative index means no local record has this PROD_CODE, and the pair
						// is skipped.
						int index = prodInfoRs.locate(0, "PROD_CODE", prodCode, 0);
						if (index < 0) {
							continue;
						}
						BigDecimal prodId = prodInfoRs.getRecord(index).getField("PROD_ID").getNumber();

						Record record = prodTable.append();
						// 外部系统号
						record.getField("EX_SYS_ID").setString(this.exSysId);
						// 店铺号
						record.getField("SHOP_ID").setNumber(shopId);
						// 外部商品号
						record.getField("EX_PROD_CODE").setString(prod.get("EX_PROD_CODE"));
						// 商品号
						record.getField("PROD_ID").setNumber(prodId);

						record.post();
					}
					prodTable.post();
				}
			}

			// Rows reach the database only as a delta: RecordSetHelper converts the record set,
			// and ResolveHelper saves it to EX_SYS_PROD on the current transaction's connection.
			if (prodTable != null && prodTable.recordCount() > 0) {
				DeltaRecordSet prodDelta = new DeltaRecordSet();
				RecordSetHelper.saveToDeltaRecordSet(prodTable, prodDelta);

				ResolveHelper rh = new ResolveHelper();
				rh.db = TxUnit.getConnection();

				if (prodDelta.recordCount() > 0) {
					rh.table = "EX_SYS_PROD";
					rh.option = 1 + 1;
					rh.save(prodDelta);
				}
			}

			// Also runs when nothing matched, so the next call starts from endTime; it is reached
			// only after every step above succeeds.
			shop.setLastProductSyncTime(endTime);
			TaobaoUtil.saveShopInfo(shop);
		} catch (Exception error) {
			// A failure skips the timestamp save, so the next run covers the same range again.
			ExceptionFormat.format(error, errorInfo);
			return false;
		}
		return true;
	}

	/**
	 * Pushes the PROD_STK quantities (maps holding EX_PROD_CODE and QTY) through
	 * TaobaoProduct.updateSkuStock and records the current Taobao time as the last stock sync.
	 * updateSkuStock throws on a rejected request instead of returning false, so reaching the save
	 * means every request went through.
	 */
	@Override
	public boolean uploadStock(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		try {
			String exSysId = this.exSysId;
			BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");
			ArrayList<Map<String, Object>> prodStk = (ArrayList) params.get("PROD_STK");

			TaobaoShop shop = loadShop(exSysId, shopId);
			boolean result_ = TaobaoProduct.updateSkuStock(shop.getSessionKey(), prodStk);
			shop.setLastStockSyncTime(TaobaoUtil.getTaobaoTime());
			shop.setLastOrderSyncTime(null);
			shop.setLastProductSyncTime(null);

			TaobaoUtil.saveShopInfo(shop);
			return result_;
		} catch (Exception error) {
			ExceptionFormat.format(error, errorInfo);
			return false;
		}
	}

	/**
	 * With EX_CUO_NUM set, fetches and applies that single trade; otherwise it syncs trades by
	 * time range from the stored order sync time.
	 */
	@Override
	public boolean downloadOrder(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		try {
			String exSysId = this.exSysId;
			BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");
			String exCuoNum = (String) params.get("EX_CUO_NUM");

			TaobaoShop shop = loadShop(exSysId, shopId);
			shop.setLastProductSyncTime(null);
			shop.setLastStockSyncTime(null);
			// 根据订单号获取订单信息
			if (exCuoNum != null && exCuoNum.length() > 0) {
				Trade trade = TaobaoTrade.getTradeFullInfo(shop.getSessionKey(), new Long(exCuoNum));
				// A missing trade or a tid of 0 is reported with the document-not-found sentence,
				// filled with the EX_CUO_NUM caption and the number asked for.
				if (trade == null || trade.getTid() == 0) {
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_DOC_DOES_NOT_EXIST"), DataModel.getDefault().getCaption("CUO.EX_CUO_NUM"), exCuoNum));
				}
				TaobaoTrade.updateTrade(shop, trade);
			}
			// 根据时间区间
			else {
				// On the first time-based run the fetch ends at the current Taobao time, which is
				// then stored as the order sync time.
				if (shop == null || shop.getLastOrderSyncTime() == null) {
					Date endTime = TaobaoUtil.getTaobaoTime();
					TaobaoTrade.getLast3MonthSoldTrades(shop, endTime);
					shop.setLastOrderSyncTime(endTime);
					TaobaoUtil.saveShopInfo(shop);
				} else {
					Date startTime = shop.getLastOrderSyncTime();
					Date endTime = TaobaoUtil.getTaobaoTime();
					List<Date[]> splitPeriod = TaobaoUtil.splitTimeByHours(startTime, endTime, 24);
					for (Date[] period : splitPeriod) {
						TaobaoTrade.getIncrementSoldTradesByPeriod(period[0], period[1], shop);
						// The sync time is saved after each window, so a failure in a later window
						// keeps the windows already done, and the next run resumes from the last
						// completed one.
						shop.setLastOrderSyncTime(period[1]);
						TaobaoUtil.saveShopInfo(shop);
					}
				}
			}
			return true;
		} catch (Exception error) {
			ExceptionFormat.format(error, errorInfo);
			return false;
		}
	}

	/**
	 * Marks a Taobao trade as shipped through TaobaoLogistics.send, using TRK_NUM, FWDR_NUM and
	 * FWDR_NAME from params. Nothing is sent unless the trade exists, has status
	 * WAIT_SELLER_SEND_GOODS and CRR_NUM is present, and in those skipped cases the method still
	 * returns true.
	 */
	@Override
	public boolean informOrder(HashMap<String, Object> params,
			VariantHolder<HashMap<String, Object>> result,
			VariantHolder<String> errorInfo) {
		try {
			String exSysId = this.exSysId;
			BigDecimal shopId = (BigDecimal) params.get("SHOP_ID");
			String exCuoNum = (String) params.get("EX_CUO_NUM");
			Object CrrNum = params.get("CRR_NUM");

			TaobaoShop shop = loadShop(exSysId, shopId);
			Trade trade = TaobaoTrade.getTradeFullInfo(shop.getSessionKey(), new Long(exCuoNum));
			if (trade != null && trade.getTid() > 0 && "WAIT_SELLER_SEND_GOODS".equals(trade.getStatus())) {
				if (CrrNum != null && exCuoNum != null && exCuoNum.length() > 0) {
					List<Order> orders = trade.getOrders();
					// A single order whose refund is in WAIT_SELLER_AGREE holds back the whole
					// trade.
					for (Order order : orders) {
						if (order.getRefundStatus() != null && "WAIT_SELLER_AGREE".equals(order.getRefundStatus())) {
							// 存在待卖家同意的退款时不发货
							return true;
						}
					}

					HashMap<String, Object> freightInfo = new HashMap<>();
					freightInfo.put("tid", trade.getTid());
					freightInfo.put("outSid", params.get("TRK_NUM"));
					freightInfo.put("companyCode", params.get("FWDR_NUM"));
					freightInfo.put("companyName", params.get("FWDR_NAME"));

					TaobaoLogistics.send(shop.getSessionKey(), freightInfo);
				}

			}
			return true;
		} catch (Exception error) {
			ExceptionFormat.format(error, errorInfo);
			return false;
		}
	}

	/**
	 * Returns the stored TaobaoShop only when it has a non-empty session key. Otherwise it reads
	 * the shop's code and name through ShopHome and throws a MSG_SHOP_AUTHORIZE_NOT_EXIST message
	 * naming that shop, so callers can rely on a usable session key.
	 */
	private static TaobaoShop loadShop(String exSysId, BigDecimal shopId) throws Exception {
		TaobaoShop shop = TaobaoUtil.getShopInfo(exSysId, shopId);
		if (shop == null || shop.getSessionKey() == null || shop.getSessionKey().length() == 0) {
			ShopHome shopInfo = (ShopHome) WaiterFactory.getWaiter(ShopHome.class);
			VariantHolder<RecordSet[]> out = new VariantHolder<>();
			VariantHolder<String> errorInfo = new VariantHolder<>();
			TransientRecordSet[] rs = new TransientRecordSet[5];
			rs[0] = new TransientRecordSet();
			out.value = rs;
			if (!shopInfo.get(shopId, out, errorInfo)) {
				throw new Exception(errorInfo.value);
			}
			// The shop header is taken from the first record of the first returned record set.
			Record shopRecord = out.value[0].getRecord(0);
			String shopCode = shopRecord.getField("SHOP_CODE").getString();
			String shopName = shopRecord.getField("SHOP_NAME").getString();

			throw new Exception(MessageFormat.format(res.getString("MSG_SHOP_AUTHORIZE_NOT_EXIST"), shopCode, shopName));
		}
		return shop;
	}
}
