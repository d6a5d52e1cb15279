/*
 * Runs card-free Alipay face-to-face payment operations against the gateway through the Alipay
 * SDK: barcode payment, refund, QR-code precreation, trade query and cancellation. Each public
 * operation reads the auth token and config file name from system parameters, builds an SDK
 * request, calls the gateway, and maps the reply's trade status to a success flag and a result
 * map. When the pay mode turns on gateway logging, each operation first registers a pending log
 * entry and keeps the returned key. It then updates that entry twice through writePayLog: once
 * with the raw response and once with the final status. Every public method catches all
 * exceptions, writes them into exceptionInfo and returns false instead of throwing.
 */
package com.jalratro.workbench.device.alipay2.waiter;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.TradeFundBill;
import com.alipay.api.request.AlipayTradeCancelRequest;
import com.alipay.api.response.AlipayTradeCancelResponse;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.demo.trade.model.ExtendParams;
import com.alipay.demo.trade.model.GoodsDetail;
import com.alipay.demo.trade.model.builder.AlipayTradeCancelRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradePayRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradePrecreateRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeQueryRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeRefundRequestBuilder;
import com.alipay.demo.trade.model.result.AlipayF2FPayResult;
import com.alipay.demo.trade.model.result.AlipayF2FPrecreateResult;
import com.alipay.demo.trade.model.result.AlipayF2FQueryResult;
import com.alipay.demo.trade.model.result.AlipayF2FRefundResult;
import com.alipay.demo.trade.utils.ZxingUtils;
import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.alipay2.homeintf.AlipayPay2Home;
import com.jalratro.workbench.device.alipay2.sdk.config.ConfigFactory;
import com.jalratro.workbench.device.alipay2.sdk.config.Configs;
import com.jalratro.workbench.device.alipay2.sdk.service.AlipayTradeService;
import com.jalratro.workbench.device.alipay2.sdk.service.AlipayTradeServiceFactory;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * Holds no per-instance state; the only shared state is the three static fields, and
 * generateOutTradeNo is the only synchronized member.
 */
public class AlipayPay2Waiter implements AlipayPay2Home {

	/**
	 * Sent as the system service provider id in the ExtendParams of every pay and precreate
	 * request.
	 */
	private static String sysServiceProviderId = "YOUR_SYS_SERVICE_PROVIDER_ID";
	/**
	 * Folder name, under the JVM working directory, where precreate writes QR-code PNG files
	 * before reading them back into bytes.
	 */
	private static String qrCodeDir = "alipayqr";

	/**
	 * Localized messages come from the bundle named after this package plus ".Res", loaded once at
	 * class initialization. If the bundle is missing, class initialization fails, so no method of
	 * this class can run.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(
			AlipayPay2Waiter.class.getPackage().getName() + ".Res");

	// 支付
	public boolean tradePay(HashMap<String, Object> orderPayParam, // 支付参数
			VariantHolder<HashMap<String, Object>> orderPayResult, // 支付结果
			VariantHolder<String> exceptionInfo) throws RemoteException {
		// Any failure below, including a non-success trade status, ends in the catch at the
		// bottom. The caller then gets false and a formatted message rather than an exception.
		try {
			// Stops before any parameter lookup or gateway call when the ALIPAY attribute is not
			// enabled.
			AttributeJudger.checkEnabled("ALIPAY");

			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String fConfigs = sph.getValue("ALIPAY_ZFBINFO");

			// A blank or missing ALIPAY_ZFBINFO falls back to the SDK's default config file. The
			// same name is used both for the trade service and for the Configs read later.
			if (fConfigs == null || fConfigs.trim().length() == 0)
				fConfigs = ConfigFactory.DEFAULT_FILE_NAME;

			String accountId = sph.getValue("ALIPAY_APP_AUTH_TOKEN");

			// The auth token is mandatory, and a blank value is treated the same as a missing one.
			// Nothing has been sent or logged yet when this throws.
			if (accountId == null || accountId.trim().length() == 0) {
				throw new Exception(String.format(
						messages.getString("MSG_NOT_DEF_PARAM"),
						"ALIPAY_APP_AUTH_TOKEN"));
			}

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);

			String appAuthToken = accountId;

			// The service is obtained per call from the config file name, so changing
			// ALIPAY_ZFBINFO affects the next call without a restart.
			AlipayTradeService tradeService = AlipayTradeServiceFactory
					.getTradeService(fConfigs);

			// (必填) 商户订单号，由日期时间加四位随机数生成
			String outTradeNo = generateOutTradeNo();

			// (必填) 订单标题
			String subject = (String) orderPayParam.get("subject");

			// (必填) 订单总金额，单位为元
			String totoFee = (String) orderPayParam.get("total_fee");

			// (必填) 付款条码
			String authCode = (String) orderPayParam.get("dynamic_id");

			// (可选) 订单不可打折金额
			String undiscountableAmount = "0.0";

			// 卖家支付宝账号ID
			String sellerId = "";

			// 订单描述
			String body = "";

			// 商户操作员编号
			String operatorId = (String) orderPayParam.get("operator_id");
			String storeId = (String) orderPayParam.get("store_id");

			// 业务扩展参数，设置系统商编号
			ExtendParams extendParams = new ExtendParams();
			extendParams.setSysServiceProviderId(sysServiceProviderId);
			// 支付超时，定义为5分钟
			String timeoutExpress = "5m";
			// 商品明细列表，需填写购买商品详细信息，
			List<GoodsDetail> goodsDetailList = null;

			// DETAIL_DS is optional. Goods details are sent only when the ALI-SS attribute is on
			// and the record set has at least one row; otherwise the list stays null.
			RecordSet orderSet = (RecordSet) orderPayParam.get("DETAIL_DS");

			if (AttributeJudger.isEnabled("ALI-SS")) {
				if (orderSet != null && orderSet.recordCount() > 0) {
					goodsDetailList = new ArrayList<>();
					for (int i = 0; i < orderSet.recordCount(); i++) {
						Record rc = orderSet.getRecord(i);
						GoodsDetail goods = new GoodsDetail();
						goods.setGoodsId(rc.getField("PROD_CODE").getString());
						goods.setGoodsName(rc.getField("PROD_NAME").getString());
						goods.setQuantity(rc.getField("QTY").getNumber().intValue());
						// The price is converted from yuan to fen and truncated toward zero. For
						// example, FNL_PRICE 12.345 becomes 1234.5, and longValue gives 1234.
						goods.setPrice(rc.getField("FNL_PRICE").getNumber()
								.multiply(new BigDecimal(100)).longValue()); // 单位：分
						goodsDetailList.add(goods);
					}
				}
			}

			// Loaded here only so the discount fund channels can be read after a successful
			// payment.
			Configs fConfig = ConfigFactory.getConfig(fConfigs);

			// 创建条码支付请求builder，设置请求参数
			AlipayTradePayRequestBuilder builder = new AlipayTradePayRequestBuilder()
					.setOutTradeNo(outTradeNo).setSubject(subject)
					.setAuthCode(authCode).setTotalAmount(totoFee)
					.setStoreId(storeId)
					.setUndiscountableAmount(undiscountableAmount).setBody(body)
					.setOperatorId(operatorId).setExtendParams(extendParams)
					.setSellerId(sellerId)
					.setGoodsDetailList(goodsDetailList)
					.setTimeoutExpress(timeoutExpress)
					.setAppAuthToken(appAuthToken);

			// The operator id comes from the session topic USER_ID and is recorded on every log
			// update made by this call.
			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			String payModeCode = (String) orderPayParam.get("PAY_MODE_CODE");
			// The pay mode code is read and then removed from the caller's map, so the map no
			// longer carries it after this call.
			if (payModeCode != null) {
				orderPayParam.remove("PAY_MODE_CODE");
			}

			String opEnter = (String) orderPayParam.get("OP_ENTER");
			String shopId = (String) orderPayParam.get("SHOP_ID");
			String machId = (String) orderPayParam.get("MACH_ID");
			String custId = (String) orderPayParam.get("CUST_ID");
			String custOwnerId = (String) orderPayParam.get("CUST_OWNER_ID");
			
			VariantHolder<Object> gatewayLogKey = new VariantHolder<>();

			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("PAY_MODE_GATEWAY_LOG"));

			// The pay mode code is looked up in the PAY_MODE_GATEWAY_LOG table parameter. Gateway
			// logging happens only when that lookup converts to true, so a null or unlisted code
			// means nothing is logged.
			boolean isPayLog = BoolStr.getBoolean(pct.get(new String[] { payModeCode }, null));
			// 如果启用了网关接口动作日志
			if (isPayLog) {
				// total_fee must parse as a decimal when logging is on. A non-numeric value throws
				// here, before the gateway is contacted.
				BigDecimal fPayVal = new BigDecimal((String) orderPayParam.get("total_fee"));

				// The register call with a null key creates a new pending ("PG") payment ("PY")
				// entry and returns its key in gatewayLogKey. Every later writePayLog in this call
				// depends on that key, so registration must come before the gateway call.
				PaymentGatewayLogHome pglh = (PaymentGatewayLogHome) WaiterFactory
						.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> gatewayParam = new HashMap<>();

				gatewayParam.put("PAY_MODE_CODE", payModeCode);
				gatewayParam.put("PYG_OP", "PY");
				gatewayParam.put("PAY_VAL", fPayVal);
				gatewayParam.put("ORG_PAY_VAL", fPayVal);
				gatewayParam.put("PYG_STATUS", "PG");
				gatewayParam.put("CARD_NUM", "*");

				gatewayParam.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				gatewayParam.put("MACH_ID", machId);
				gatewayParam.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				gatewayParam.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				gatewayParam.put("OP_ENT", opEnter);

				// The builder's text form is stored as the request data of the pending entry.
				gatewayParam.put("REQ_DATA", builder.toString());
				gatewayParam.put("OPR_ID", opr_id);

				// 注册到网关接口动作日志
				if (!pglh.register(null, gatewayParam, gatewayLogKey, exceptionInfo)) {
					throw new Exception(exceptionInfo.value);
				}
			}

			// This is the only gateway round trip of the payment; the steps before it only prepare
			// the request and the log entry.
			AlipayF2FPayResult result = tradeService.tradePay(builder);
			String msg = null;
			boolean succ = false;

			String trade_no = null;
			BigDecimal discount_val = BigDecimal.ZERO;

			Gson gson_pay = new Gson();
			// 记录网关交易日志
			if (isPayLog) {
				// The first update stores the serialized result, the status name and the gateway
				// message against the pending entry. If there is no result, it stores
				// MSG_SERVER_NO_DATA_RETURN instead.
				Date date = sysInformationHome.now();
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;

				rspData = result != null ? gson_pay.toJson(result)
						: messages.getString("MSG_SERVER_NO_DATA_RETURN");
				rtnCode = result != null ? result.getTradeStatus().toString() : null;
				rtnMsg = result != null ? result.getResponse().getMsg() : null;

				writePayLog(gatewayLogKey.value, payModeCode, null, null, null, null, null, reqData, rspData, rtnCode,
						rtnMsg, date, opr_id, null);
			}

			// Only SUCCESS yields a trade number and a discount amount. FAILED, UNKNOWN and any
			// other status each pick their own message, which is later thrown as the error text.
			switch (result.getTradeStatus()) {
			case SUCCESS:
				succ = true;
				trade_no = result.getResponse().getTradeNo();

				List<TradeFundBill> fundBillList = result.getResponse().getFundBillList();
				// Discount is the sum of fund bill amounts whose channel appears in the config's
				// semicolon-separated channel list. For example, list "A;B" with bills A 3.00 and
				// C 7.00 gives 3.00. The inner break counts each bill at most once, even if its
				// channel is listed twice.
				if (fundBillList != null && fundBillList.size() > 0) {
					for (int i = 0; i < fundBillList.size(); i++) {
						TradeFundBill bill = fundBillList.get(i);
						if (fConfig.getDiscountFundChannels() != null
								&& fConfig.getDiscountFundChannels().length() > 0) {
							for (String fundChannel : fConfig.getDiscountFundChannels().split(";")) {
								if (bill.getFundChannel().equals(fundChannel)) {
									discount_val = discount_val.add(new BigDecimal(bill.getAmount()));
									break;
								}
							}
						}
					}
				}

				break;
			case FAILED:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_TRADEPAY_FAILED");
				break;
			case UNKNOWN:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_UNKNOWN");
				break;
			default:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_ERROR");
				break;
			}

			// On failure, the final log update marks the entry failed ("FL") with the message as
			// its remark. The thrown message then reaches exceptionInfo through the catch.
			if (!succ) {
				// 记录网关交易日志
				if (isPayLog) {
					String tranType = "PY";
					String tranStatus = "FL";
					String refNum = null;
					String swfNum = null;
					String orgrefNum = null;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = msg;
					writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
							reqData, rspData, rtnCode, rtnMsg, null, opr_id, remake);
				}

				throw new Exception(msg);
			}

			// If the caller passed no holder, a local one is created and filled, but the caller
			// cannot see those results.
			if (orderPayResult == null) {
				orderPayResult = new VariantHolder<>();
				orderPayResult.value = new HashMap<>();
			}

			HashMap<String, Object> map = orderPayResult.value;

			map.put("out_trade_no", outTradeNo);
			map.put("trade_no", trade_no);

			// A successful payment always reports this fixed status string, whatever detailed
			// status the gateway returned.
			String tStatus = "ORDER_SUCCESS_PAY_SUCCESS";
			map.put("trade_status", tStatus);
			map.put("DDT_PAY_VAL", discount_val);

			// 记录网关交易日志
			if (isPayLog) {
				// The success update records the merchant order number as the reference and the
				// gateway trade number as the switch number.
				String tranType = "PY";
				String tranStatus = "SC";
				String refNum = outTradeNo;
				String swfNum = trade_no;
				String orgrefNum = null;
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;
				String remake = null;
				writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
						reqData, rspData, rtnCode, rtnMsg, null, opr_id, remake);
			}

			return true;
		} catch (Exception ex) {
			// All exceptions, including the deliberate ones above, are converted into
			// exceptionInfo here.
			ExceptionFormat.format(ex, exceptionInfo);
			return false;
		}
	}

	// 退货
	public boolean refund(HashMap<String, Object> orderRefundParam, // 退货参数
			VariantHolder<HashMap<String, Object>> refundResult, // 退货结果
			VariantHolder<String> exceptionInfo) {
		try {
			AttributeJudger.checkEnabled("ALIPAY");

			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String accountId = sph.getValue("ALIPAY_APP_AUTH_TOKEN"); 
			String fConfigs = sph.getValue("ALIPAY_ZFBINFO");

			
			if (fConfigs == null || fConfigs.trim().length() == 0)
				fConfigs = ConfigFactory.DEFAULT_FILE_NAME;
			

			if (accountId == null || accountId.trim().length() == 0) {
				throw new Exception(String.format(
						messages.getString("MSG_NOT_DEF_PARAM"),
						"ALIPAY_APP_AUTH_TOKEN"));
			}

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);

			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");
			String appAuthToken = accountId;

			// 商户订单号
			String outTradeNo = (String) orderRefundParam.get("out_trade_no");

			String opEnter = (String) orderRefundParam.get("OP_ENTER");
			String isPortal = (String) orderRefundParam.get("IS_PORTAL");
			// The order check runs only when IS_PORTAL is not exactly "T" and a sales document
			// number is given. Otherwise the refund goes ahead without matching the order number
			// to a document.
			if (isPortal == null || !isPortal.equals("T")) {
				String sl_doc_num = (String) orderRefundParam.get("SL_DOC_NUM");

				if (sl_doc_num != null && sl_doc_num.length() > 0) {
					// One statement is used for both lookups. Each prepare replaces the previous
					// SQL, so all three parameters are bound again before the second query runs.
					NamedStatement ns = new NamedStatement(TxUnit.getConnection());
						boolean isOk = false;

						// SL_DOC_UNIT_ID must be present and numeric whenever SL_DOC_NUM is set;
						// otherwise parsing fails and the refund is rejected.
						BigDecimal sl_doc_unit_id = new BigDecimal((String) orderRefundParam.get("SL_DOC_UNIT_ID"));
						// The first lookup passes when the document's own payment rows carry this
						// merchant order number as their reference.
						ns.prepare("SELECT REF_NUM " + "FROM RLB_PAY " + "WHERE SHOP_ID = :SHOP_ID "
								+ "AND RLB_NUM = :RLB_NUM " + "AND REF_NUM = :REF_NUM");

						ns.setBigDecimal("SHOP_ID", sl_doc_unit_id);
						ns.setString("RLB_NUM", sl_doc_num);
						ns.setString("REF_NUM", outTradeNo);

						ResultSet rs1 = ns.executeQuery();
						isOk = rs1.next();

						rs1.close();
						// The fallback lookup follows the document's BK_RLB_NUM to another
						// document in the same shop and checks that document's payment rows
						// instead.
						if (!isOk) {
							ns.prepare(
									"SELECT B.REF_NUM " + "FROM RLB A " + "INNER JOIN RLB_PAY B ON "
											+ "(A.SHOP_ID = B.SHOP_ID " + "AND A.BK_RLB_NUM = B.RLB_NUM) "
											+ "WHERE A.SHOP_ID = :SHOP_ID " + "AND A.RLB_NUM = :RLB_NUM "
											+ "AND B.REF_NUM = :REF_NUM");

							ns.setBigDecimal("SHOP_ID", sl_doc_unit_id);
							ns.setString("RLB_NUM", sl_doc_num);
							ns.setString("REF_NUM", outTradeNo);

							ResultSet rs2 = ns.executeQuery();
							isOk = rs2.next();

							rs2.close();
						}

						ns.close();

						// If neither lookup finds the order number, the refund is refused before
						// any log entry or gateway call.
						if (!isOk)
							throw new Exception(messages.getString("MSG_DIFFERENT_OUT_TRADE_NO"));
				}
			}

			// 订单退款金额，单位为元
			String refundAmount = (String) orderRefundParam.get("refund_amount");
			// 退款请求号,标识一次退款请求
			String outRequestNo = "R" + generateOutTradeNo();
			// 退款原因
			String refundReason = messages.getString("MSG_ALIPAY_REFUNDREASON");
			// 商户门店编号
			String storeId = (String) orderRefundParam.get("store_id");

			// Each refund request number is "R" followed by a freshly generated 18-character
			// number, so every refund attempt gets its own request number.
			Configs fConfig = ConfigFactory.getConfig(fConfigs);

			// The refund targets the original merchant order number, not the gateway trade number.
			AlipayTradeRefundRequestBuilder builder = new AlipayTradeRefundRequestBuilder()
					.setOutTradeNo(outTradeNo).setRefundAmount(refundAmount)
					.setRefundReason(refundReason).setOutRequestNo(outRequestNo)
					.setStoreId(storeId).setAppAuthToken(appAuthToken);

			AlipayTradeService tradeService = AlipayTradeServiceFactory
					.getTradeService(fConfigs);

			// The pay mode code is removed from the caller's map here too. When cancel delegates
			// to this method, the code is still present because cancel removes it only on its own
			// path.
			String payModeCode = (String) orderRefundParam.get("PAY_MODE_CODE");
			if (payModeCode != null) {
				orderRefundParam.remove("PAY_MODE_CODE");
			}

			String shopId = (String) orderRefundParam.get("SHOP_ID");
			String machId = (String) orderRefundParam.get("MACH_ID");
			String custId = (String) orderRefundParam.get("CUST_ID");
			String custOwnerId = (String) orderRefundParam.get("CUST_OWNER_ID");

			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("PAY_MODE_GATEWAY_LOG"));

			boolean isPayLog = BoolStr.getBoolean(pct.get(new String[] { payModeCode }, null));
			
			VariantHolder<Object> gatewayLogKey = new VariantHolder<>();

			// 如果启用了网关接口动作日志
			if (isPayLog) {
				// Refunds are logged as negative amounts. For example, refund_amount "12.50" is
				// logged as -12.50 in both PAY_VAL and ORG_PAY_VAL.
				BigDecimal fPayVal = new BigDecimal((String) orderRefundParam.get("refund_amount"))
						.multiply(new BigDecimal(-1));

				PaymentGatewayLogHome pglh = (PaymentGatewayLogHome) WaiterFactory
						.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> gatewayParam = new HashMap<>();

				gatewayParam.put("PAY_MODE_CODE", payModeCode);
				gatewayParam.put("PYG_OP", "RF");
				gatewayParam.put("PYG_STATUS", "PG");
				gatewayParam.put("PAY_VAL", fPayVal);
				gatewayParam.put("ORG_PAY_VAL", fPayVal);
				// The original order number links this refund entry to the payment it reverses.
				gatewayParam.put("ORG_REF_NUM", orderRefundParam.get("out_trade_no"));
				gatewayParam.put("CARD_NUM", "*");

				gatewayParam.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				gatewayParam.put("MACH_ID", machId);
				gatewayParam.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				gatewayParam.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				gatewayParam.put("OP_ENT", opEnter);

				gatewayParam.put("REQ_DATA", builder.toString());
				gatewayParam.put("OPR_ID", opr_id);

				// 注册到网关接口动作日志
				if (!pglh.register(null, gatewayParam, gatewayLogKey, exceptionInfo)) {
					throw new Exception(exceptionInfo.value);
				}
			}

			// The refund result is logged raw first, exactly as in tradePay, before its status is
			// interpreted.
			AlipayF2FRefundResult result = tradeService.tradeRefund(builder);

			Gson gson_refund = new Gson();
			if (isPayLog) {
				Date date = sysInformationHome.now();
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;

				rspData = result != null ? gson_refund.toJson(result)
						: messages.getString("MSG_SERVER_NO_DATA_RETURN");
				rtnCode = result != null ? result.getTradeStatus().toString() : null;
				rtnMsg = result != null ? result.getResponse().getMsg() : null;

				writePayLog(gatewayLogKey.value, payModeCode, null, null, null, null, null, reqData, rspData, rtnCode,
						rtnMsg, date, opr_id, null);
			}

			boolean succ = false;
			String resultcode = null;
			String tradeStatusCode = null;
			String tradeStatusDes = "";
			String msg = null;
			String trade_no = "";
			BigDecimal discount_val = BigDecimal.ZERO;

			// resultcode is "SUCCESS" on success. For FAILED and other statuses it is the gateway
			// sub-code; for UNKNOWN it stays null.
			switch (result.getTradeStatus()) {
			case SUCCESS:
				succ = true;
				msg = messages.getString("MSG_ALIPAY_REFUND_SUCCESS");

				resultcode = "SUCCESS";
				trade_no = result.getResponse().getTradeNo();

				// On success, the refund detail items are matched against the same discount
				// channel list used for payments, to report how much of the refund was discount
				// money.
				List<TradeFundBill> refundDetailItemList = result.getResponse().getRefundDetailItemList();

				if (refundDetailItemList != null && refundDetailItemList.size() > 0) {

					for (int i = 0; i < refundDetailItemList.size(); i++) {
						TradeFundBill bill = refundDetailItemList.get(i);
						if (fConfig.getDiscountFundChannels() != null
								&& fConfig.getDiscountFundChannels().length() > 0) {
							for (String fundChannel : fConfig.getDiscountFundChannels().split(";")) {
								if (bill.getFundChannel().equals(fundChannel)) {
									discount_val = discount_val.add(new BigDecimal(bill.getAmount()));
									break;
								}
							}
						}
					}
				}

				break;
			case FAILED:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_REFUND_FAILED");
				resultcode = result.getResponse().getSubCode();
				break;
			case UNKNOWN:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_UNKNOWN");
				break;
			default:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_ERROR");
				resultcode = result.getResponse().getSubCode();
				break;
			}

			// Like the other operations, a null holder means the filled map is not visible to the
			// caller.
			if (refundResult == null) {
				refundResult = new VariantHolder<>();
				refundResult.value = new HashMap<>();
			}

			HashMap<String, Object> map = refundResult.value;

			// On failure, the result map is left without fields here. The catch below then marks
			// it with is_success false when the caller supplied a holder with a map.
			if (!succ) {
				// 记录网关交易日志
				if (isPayLog) {
					String tranType = "RF";
					String tranStatus = "FL";
					String refNum = null;
					String swfNum = null;
					String orgrefNum = (String) orderRefundParam.get("out_trade_no");
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = msg;
					writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
							reqData, rspData, rtnCode, rtnMsg, null, opr_id, remake);
				}

				throw new Exception(msg);
			}
			// tradeStatusDes is always empty here because nothing in this method assigns it.
			map.put("is_success", succ);
			map.put("trade_no", trade_no);
			map.put("result_code", resultcode);
			map.put("out_trade_no", outTradeNo);
			map.put("trade_status_des", tradeStatusDes);
			map.put("DDT_PAY_VAL", discount_val);

			// 记录网关交易日志
			if (isPayLog) {
				String tranType = "RF";
				String tranStatus = "SC";
				String refNum = null;
				String swfNum = trade_no;
				String orgrefNum = (String) orderRefundParam.get("out_trade_no");
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;
				String remake = null;
				writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum, reqData,
						rspData, rtnCode, rtnMsg, null, opr_id, remake);
			}

			return true;
		} catch (Exception ex) {
			// This runs for every exception, including the rejected order-number check and a
			// failed token lookup.
			if (refundResult != null && refundResult.value != null) {
				refundResult.value.put("is_success",
						false);
			}
			ExceptionFormat.format(ex, exceptionInfo);
			return false;
		}
	}

	// 获取二维码码
	public boolean precreate(HashMap<String, Object> orderPrecreateParam, // 二维码参数
			VariantHolder<HashMap<String, Object>> orgPrecreateResult, // 二维码结果
			VariantHolder<String> exceptionInfo) throws RemoteException {

		try {
			AttributeJudger.checkEnabled("ALIPAY");

			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			// Unlike tradePay, precreate reads ALIPAY_ZFBINFO without checking for a blank value
			// before passing it to the factory.
			String accountId = sph.getValue("ALIPAY_APP_AUTH_TOKEN");
			if (accountId == null || accountId.trim().length() == 0) {
				throw new Exception(String.format(
						messages.getString("MSG_NOT_DEF_PARAM"),
						"ALIPAY_APP_AUTH_TOKEN"));
			}

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);

			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			// 支付宝服务窗授权token
			String appAuthToken = accountId;

			AlipayTradeService tradeService = AlipayTradeServiceFactory
					.getTradeService(sph.getValue("ALIPAY_ZFBINFO"));

			// (必填) 商户订单号，由日期时间加四位随机数生成
			String outTradeNo = generateOutTradeNo();

			// (必填) 订单标题
			String subject = (String) orderPrecreateParam.get("subject");

			// (必填) 订单总金额，单位为元
			String totoFee = (String) orderPrecreateParam.get("total_fee");

			// (可选) 订单不可打折金额
			String undiscountableAmount = "0";

			// 卖家支付宝账号ID
			String sellerId = "";

			// 订单描述
			String body = "";

			// 商户操作员编号
			String operatorId = (String) orderPrecreateParam.get("operator_id");
			String storeId = (String) orderPrecreateParam.get("store_id");

			// 业务扩展参数，设置系统商编号
			ExtendParams extendParams = new ExtendParams();
			extendParams.setSysServiceProviderId(sysServiceProviderId);
			// 支付超时，定义为3分钟
			String timeoutExpress = "3m";
			// 商品明细列表，需填写购买商品详细信息，
			List<GoodsDetail> goodsDetailList = null;

			// Goods details follow the same ALI-SS rule and fen conversion as in tradePay.
			RecordSet orderSet = (RecordSet) orderPrecreateParam.get("DETAIL_DS");
			if (AttributeJudger.isEnabled("ALI-SS")) {
				if (orderSet != null && orderSet.recordCount() > 0) {
					goodsDetailList = new ArrayList<>();
					for (int i = 0; i < orderSet.recordCount(); i++) {
						Record rc = orderSet.getRecord(i);
						GoodsDetail goods = new GoodsDetail();
						goods.setGoodsId(rc.getField("PROD_CODE").getString());
						goods.setGoodsName(rc.getField("PROD_NAME").getString());
						goods.setQuantity(rc.getField("QTY").getNumber().intValue());
						goods.setPrice(rc.getField("FNL_PRICE").getNumber()
								.multiply(new BigDecimal(100)).longValue()); // 单位：分
						goodsDetailList.add(goods);
					}
				}
			}

			AlipayTradePrecreateRequestBuilder builder = new AlipayTradePrecreateRequestBuilder()
					.setSubject(subject).setTotalAmount(totoFee)
					.setOutTradeNo(outTradeNo)
					.setUndiscountableAmount(undiscountableAmount)
					.setSellerId(sellerId).setBody(body)
					.setOperatorId(operatorId).setStoreId(storeId)
					.setExtendParams(extendParams)
					.setTimeoutExpress(timeoutExpress)
					.setAppAuthToken(appAuthToken)
					.setGoodsDetailList(goodsDetailList);

			
			
			// The pay mode code is read but not removed from the caller's map in this method.
			String payModeCode = (String) orderPrecreateParam.get("PAY_MODE_CODE");
			String opEnter = (String) orderPrecreateParam.get("OP_ENTER");

			String shopId = (String) orderPrecreateParam.get("SHOP_ID");
			String machId = (String) orderPrecreateParam.get("MACH_ID");
			String custId = (String) orderPrecreateParam.get("CUST_ID");
			String custOwnerId = (String) orderPrecreateParam.get("CUST_OWNER_ID");
			VariantHolder<Object> gatewayLogKey = new VariantHolder<>();

			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("PAY_MODE_GATEWAY_LOG"));

			// Logging is decided by the same PAY_MODE_GATEWAY_LOG lookup; the entry is registered
			// as a payment ("PY") with the total fee.
			boolean isPayLog = BoolStr.getBoolean(pct.get(new String[] { payModeCode }, null));
			// 如果启用了网关接口动作日志
			if (isPayLog) {
				BigDecimal fPayVal = new BigDecimal((String) orderPrecreateParam.get("total_fee"));

				PaymentGatewayLogHome pglh = (PaymentGatewayLogHome) WaiterFactory
						.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> gatewayParam = new HashMap<>();

				gatewayParam.put("PAY_MODE_CODE", payModeCode);
				gatewayParam.put("PYG_OP", "PY");
				gatewayParam.put("PAY_VAL", fPayVal);
				gatewayParam.put("ORG_PAY_VAL", fPayVal);
				gatewayParam.put("PYG_STATUS", "PG");
				gatewayParam.put("CARD_NUM", "*");

				gatewayParam.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				gatewayParam.put("MACH_ID", machId);
				gatewayParam.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				gatewayParam.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				gatewayParam.put("OP_ENT", opEnter);

				gatewayParam.put("REQ_DATA", builder.toString());
				gatewayParam.put("OPR_ID", opr_id);

				// 注册到网关接口动作日志
				if (!pglh.register(null, gatewayParam, gatewayLogKey, exceptionInfo)) {
					throw new Exception(exceptionInfo.value);
				}
			}
			
			// Precreate returns a QR code for the buyer to scan. Unlike tradePay, the payment
			// itself has not happened when this returns.
			AlipayF2FPrecreateResult result = tradeService
					.tradePrecreate(builder);
			boolean succ = false;
			String msg = null;
			byte[] byteQrCode = null;

			String qrCodeUrl = "";

			Gson gson_precreate = new Gson();
			// 记录网关交易日志
			if (isPayLog) {
				Date date = sysInformationHome.now();
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;

				rspData = result != null ? gson_precreate.toJson(result)
						: messages.getString("MSG_SERVER_NO_DATA_RETURN");
				rtnCode = result != null ? result.getTradeStatus().toString() : null;
				rtnMsg = result != null ? result.getResponse().getMsg() : null;

				writePayLog(gatewayLogKey.value, payModeCode, null, null, null, null, null, reqData, rspData, rtnCode,
						rtnMsg, date, opr_id, null);
			}

			switch (result.getTradeStatus()) {
			case SUCCESS:
				succ = true;
				msg = messages.getString("MSG_ALIPAY_PRECREATE_SUCCESS");
				AlipayTradePrecreateResponse response = result.getResponse();

				// The image folder is resolved against the JVM working directory, for example
				// <user.dir>/alipayqr/.
				String pwd = System.getProperty("user.dir");
				pwd += File.separator + qrCodeDir + File.separator;
				File file = new File(pwd);
				// mkdir creates only the last folder level, so the working directory itself must
				// already exist.
				if (!file.exists() && !file.isDirectory()) {
					file.mkdir();
				}
				String qrcodePath = null;
				if (file != null) {
					qrcodePath = null;
				}

				qrCodeUrl = response.getQrCode();

				String qrCodeFile = String.format("qr-%s.png", response.getOutTradeNo());

				// A 256-pixel QR image of the gateway's code text is written as
				// qr-<out_trade_no>.png. It is then read back in 1024-byte chunks, and the bytes
				// are returned to the caller.
				ZxingUtils.getQRCodeImge(response.getQrCode(), 256, pwd + qrCodeFile);

				FileInputStream fis = new FileInputStream(new File(pwd + qrCodeFile));
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int n;
				while ((n = fis.read(b)) != -1) {
					bos.write(b, 0, n);
				}
				fis.close();
				byteQrCode = bos.toByteArray();
				bos.close();
				break;
			case FAILED:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_PRECREATE_FAILED");
				break;
			case UNKNOWN:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_UNKNOWN");
				break;
			default:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_ERROR");
				break;
			}

			// A success status without image bytes is also treated as failure, and the entry is
			// marked failed with the order number as its reference.
			if (!succ || byteQrCode == null) {
				// 记录网关交易日志
				if (isPayLog) {
					String tranType = "PY";
					String tranStatus = "FL";
					String refNum = outTradeNo;
					String swfNum = null;
					String orgrefNum = null;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = msg;
					writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
							reqData, rspData, rtnCode, rtnMsg, null, opr_id, remake);
				}

				throw new Exception(msg);
			}

			if (orgPrecreateResult == null) {
				orgPrecreateResult = new VariantHolder<>();
				orgPrecreateResult.value = new HashMap<>();
			}
			HashMap<String, Object> map = orgPrecreateResult.value;

			map.put("out_trade_no", outTradeNo);
			map.put("qr_code", byteQrCode);
			// The pending log key is handed back under KEY. query accepts such a key so it can
			// update this entry later, once the buyer has paid.
			map.put("KEY", gatewayLogKey.value);
			map.put("QR_CODE_URL", qrCodeUrl);
			
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, exceptionInfo);
			return false;
		}
	}

	// 查询
	public boolean query(Object key, HashMap<String, Object> orderQueryParam, // 查询参数
			VariantHolder<HashMap<String, Object>> orderQueryResult, // 查询结果
			VariantHolder<String> exceptionInfo) throws RemoteException {
		try {
			// query registers no entry of its own; every log update goes to the key supplied by
			// the caller.
			String outTradeNo = (String) orderQueryParam.get("out_trade_no");
			
			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String accountId = sph.getValue("ALIPAY_APP_AUTH_TOKEN"); 
			if (accountId == null || accountId.trim().length() == 0) {
				throw new Exception(String.format(
						messages.getString("MSG_NOT_DEF_PARAM"),
						"ALIPAY_APP_AUTH_TOKEN"));
			}
			
			String appAuthToken = accountId; 
			
			
			String payModeCode = (String) orderQueryParam.get("PAY_MODE_CODE");
			if (payModeCode != null) {
				orderQueryParam.remove("PAY_MODE_CODE");
			}

			String payVal = (String) orderQueryParam.get("PAY_VAL");
			if (payVal != null) {
				orderQueryParam.remove("PAY_VAL");
			}

			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("PAY_MODE_GATEWAY_LOG"));

			boolean isPayLog = BoolStr.getBoolean(pct.get(new String[] { payModeCode }, null));

			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession()
					.getContext().getTopic("USER_ID");

			AlipayTradeService tradeService = AlipayTradeServiceFactory
					.getTradeService(sph.getValue("ALIPAY_ZFBINFO"));

			// The trade is looked up by merchant order number only.
			AlipayF2FQueryResult result = tradeService
					.queryTradeResult(new AlipayTradeQueryRequestBuilder()
							.setOutTradeNo(outTradeNo).setAppAuthToken(appAuthToken));

			boolean succ = false;
			String msg = null;
			// 支付宝返回的交易状态
			String tradeStatusCode = "";
			// 支付宝交易单号
			String trade_no = "";
			String tradeStatusDes = "";

			// The gateway's own trade status string (for example WAIT_BUYER_PAY) is kept in every
			// branch, separately from the SDK-level result.
			switch (result.getTradeStatus()) {
			case SUCCESS:
				succ = true;
				msg = messages.getString("MSG_ALIPAY_QUERY_SUCCESS");
				tradeStatusCode = result.getResponse().getTradeStatus();
				trade_no = result.getResponse().getTradeNo();

				// 记录网关交易日志
				if (isPayLog) {
					String tranType = null;
					String tranStatus = "SC";
					String refNum = outTradeNo;
					String swfNum = trade_no;
					String orgrefNum = null;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = null;
					writePayLog(key, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum, reqData, rspData,
							rtnCode, rtnMsg, null, opr_id, remake);
				}

				break;
			case FAILED:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_QUERY_FAILED");
				tradeStatusCode = result.getResponse().getTradeStatus();

				break;
			case UNKNOWN:
				succ = false;
				tradeStatusCode = result.getResponse().getTradeStatus();
				msg = messages.getString("MSG_ALIPAY_UNKNOWN");
				break;
			default:
				succ = false;
				msg = messages.getString("MSG_ALIPAY_ERROR");
				tradeStatusCode = result.getResponse().getTradeStatus();
				break;
			}

			if (orderQueryResult == null) {
				orderQueryResult = new VariantHolder<>();
				orderQueryResult.value = new HashMap<>();
			}

			HashMap<String, Object> map = orderQueryResult.value;

			// For non-success results, the message is replaced by one matching the gateway trade
			// status. For example, WAIT_BUYER_PAY gives MSG_WAIT_BUYER_PAY. A status not in this
			// list keeps the switch's message, and a null status gives MSG_UNKNOWN_ERROR.
			if (!succ) {
				if (tradeStatusCode == null)
					msg = messages.getString("MSG_UNKNOWN_ERROR");
				else if (tradeStatusCode.equals("WAIT_BUYER_PAY"))
					msg = messages.getString("MSG_WAIT_BUYER_PAY");
				else if (tradeStatusCode.equals("TRADE_CLOSED"))
					msg = messages.getString("MSG_TRADE_CLOSED");
				else if (tradeStatusCode.equals("TRADE_SUCCESS"))
					msg = messages.getString("MSG_TRADE_SUCCESS");
				else if (tradeStatusCode.equals("TRADE_PENDING"))
					msg = messages.getString("MSG_TRADE_PENDING");
				else if (tradeStatusCode.equals("TRADE_FINISHED"))
					msg = messages.getString("MSG_TRADE_FINISHED");
			}

			// The map is filled before the failure throw, so a caller that supplied a holder can
			// read trade_status even when false is returned.
			map.put("trade_no", trade_no);
			map.put("trade_status", tradeStatusCode);
			map.put("trade_status_des", msg);
			
			if (!succ) {

				// 记录网关交易日志
				if (isPayLog) {
					String tranType = null;
					String tranStatus = "FL";
					String refNum = outTradeNo;
					String swfNum = null;
					String orgrefNum = null;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = msg;
					writePayLog(key, payModeCode, tranType, tranStatus, refNum,
							swfNum, orgrefNum, reqData, rspData, rtnCode,
							rtnMsg, null, opr_id, remake);
				}

				throw new Exception(msg);
			}
			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, exceptionInfo);
			return false;
		}
	}

	/**
	 * Builds the 14-digit local timestamp from the system clock service plus a four-digit random
	 * suffix, for 18 characters in all.
	 */
	private synchronized static String generateOutTradeNo() throws Exception {
		SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
				.getWaiter(SysInformationHome.class);
		Date date = sysInformationHome.now();

		Random random = new Random();
		// nextInt(10000) gives 0 to 9999. The switch left-pads shorter values, so 7 becomes
		// "0007", 42 becomes "0042", and four-digit values pass through the default case
		// unchanged.
		String mrand = random.nextInt(10000) + "";
		// 随机数左补零至四位
		switch (mrand.length()) {
		case 1:
			mrand = "000" + mrand;
			break;
		case 2:
			mrand = "00" + mrand;
			break;
		case 3:
			mrand = "0" + mrand;
			break;
		}
		SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
		String out_trade_no = format1.format(date) + mrand;

		return out_trade_no;
	}

	/**
	 * Updates an existing gateway log entry identified by gatewayLogKey; it never creates one,
	 * because no output key holder is passed. Null arguments are stored as null fields. A failed
	 * registration throws, which makes the calling operation return false.
	 */
	private void writePayLog(Object gatewayLogKey, String payModeCode, String tranType, String tranStatus, String refNum,
			String swfNum, String orgrefNum, String reqData, String rspData, String rtnCode, String rtnMsg, Date date,
			BigDecimal opr_id, String remark) throws Exception {
		
		PaymentGatewayLogHome pglh = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);

		VariantHolder<String> exceptionInfo = new VariantHolder<>();

		HashMap<String, Object> gatewayParam = new HashMap<>();
		gatewayParam.put("PAY_MODE_CODE", payModeCode);
		gatewayParam.put("PYG_OP", tranType);
		gatewayParam.put("PYG_STATUS", tranStatus);
		gatewayParam.put("REF_NUM", refNum);
		gatewayParam.put("SWF_NUM", swfNum);
		gatewayParam.put("ORG_REF_NUM", orgrefNum);
		gatewayParam.put("REQ_DATA", reqData);
		gatewayParam.put("RSP_DATA", rspData);
		gatewayParam.put("RTN_CODE", rtnCode);
		gatewayParam.put("RTN_MSG", rtnMsg);
		gatewayParam.put("RSP_TIME", date);
		gatewayParam.put("OPR_ID", opr_id);
		gatewayParam.put("REMARKS", remark);
		
		// 注册到网关接口动作日志
		if (!pglh.register(gatewayLogKey, gatewayParam, null, exceptionInfo)) {
			throw new Exception(exceptionInfo.value);
		}
	}

	// 取消
	public boolean cancel(HashMap<String, Object> orderCancelParam, // 取消参数
			VariantHolder<HashMap<String, Object>> orderCancelResult, // 取消结果
			VariantHolder<String> exceptionInfo) throws RemoteException {
		// SYS_AUTO_CANCEL chooses the path. Missing or empty means a normal refund of the full
		// PAY_VAL; any other value uses the gateway's cancel call.
		String sysAutoCancel = (String) orderCancelParam.get("SYS_AUTO_CANCEL");

		// 没有自动取消标志的，调用正常的退款
		if (sysAutoCancel == null || sysAutoCancel.length() == 0) {
			// PAY_VAL is copied into refund_amount so that refund, including its order-number
			// check and logging, handles the whole cancellation.
			orderCancelParam.put("refund_amount",
					orderCancelParam.get("PAY_VAL"));
			return refund(orderCancelParam, orderCancelResult, exceptionInfo);
		}

		try {
			String outTradeNo = (String) orderCancelParam.get("out_trade_no");

			SysParameterHome sph = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			String accountId = sph.getValue("ALIPAY_APP_AUTH_TOKEN");
			if (accountId == null || accountId.trim().length() == 0) {
				throw new Exception(String.format(
						messages.getString("MSG_NOT_DEF_PARAM"),
						"ALIPAY_APP_AUTH_TOKEN"));
			}

			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);

			BigDecimal opr_id = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

			String payModeCode = (String) orderCancelParam.get("PAY_MODE_CODE");
			if (payModeCode != null) {
				orderCancelParam.remove("PAY_MODE_CODE");
			}

			
			
			String opEnter = (String) orderCancelParam.get("OP_ENTER");

			String shopId = (String) orderCancelParam.get("SHOP_ID");
			String machId = (String) orderCancelParam.get("MACH_ID");
			String custId = (String) orderCancelParam.get("CUST_ID");
			String custOwnerId = (String) orderCancelParam.get("CUST_OWNER_ID");

			// PAY_VAL is read and then removed from the caller's map. It must be numeric when
			// logging is on, because it is parsed below.
			String payVal = (String) orderCancelParam.get("PAY_VAL");
			if (payVal != null) {
				orderCancelParam.remove("PAY_VAL");
			}

			String fConfigs = sph.getValue("ALIPAY_ZFBINFO");
			Configs fConfig = ConfigFactory.getConfig(fConfigs);

			

			// Cancel needs only the merchant order number and the auth token.
			AlipayTradeCancelRequestBuilder builder = new AlipayTradeCancelRequestBuilder()
					.setOutTradeNo(outTradeNo).setAppAuthToken(accountId);

			VariantHolder<Object> gatewayLogKey = new VariantHolder<>();

			PatternedCodeTable pct = new PatternedCodeTable(sph.getValue("PAY_MODE_GATEWAY_LOG"));

			boolean isPayLog = BoolStr.getBoolean(pct.get(new String[] { payModeCode }, null));
			// 如果启用了网关接口动作日志
			if (isPayLog) {
				// Cancellations are logged as reversals ("RV") with the amount negated. For
				// example, PAY_VAL "30" is logged as -30.
				BigDecimal fPayVal = new BigDecimal(payVal);

				PaymentGatewayLogHome pglh = (PaymentGatewayLogHome) WaiterFactory
						.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> gatewayParam = new HashMap<>();

				gatewayParam.put("PAY_MODE_CODE", payModeCode);
				gatewayParam.put("PYG_OP", "RV");
				gatewayParam.put("PYG_STATUS", "PG");
				gatewayParam.put("PAY_VAL", fPayVal.negate());
				gatewayParam.put("ORG_PAY_VAL", fPayVal.negate());
				gatewayParam.put("ORG_REF_NUM", outTradeNo);
				gatewayParam.put("CARD_NUM", "*");

				gatewayParam.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				gatewayParam.put("MACH_ID", machId);
				gatewayParam.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				gatewayParam.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				gatewayParam.put("OP_ENT", opEnter);

				gatewayParam.put("REQ_DATA", builder.toString());
				// Only the exact value "true" records the global id as the operator. Any other
				// non-empty flag records the session user, and the same rule is repeated at each
				// later update.
				gatewayParam.put("OPR_ID",
						sysAutoCancel != null && sysAutoCancel.equals("true") ? Global.GLOBAL_ID : opr_id);
				// 注册到网关接口动作日志
				if (!pglh.register(null, gatewayParam, gatewayLogKey, exceptionInfo)) {
					throw new Exception(exceptionInfo.value);
				}
			}

			// Cancel calls the SDK client directly with the config's domain, app id and keys,
			// using JSON and UTF-8, instead of going through the trade service.
			AlipayClient client = new DefaultAlipayClient(
					fConfig.getOpenApiDomain(), fConfig.getAppid(),
					fConfig.getPrivateKey(), "json", "utf-8",
					fConfig.getAlipayPublicKey());
			AlipayTradeCancelRequest request = new AlipayTradeCancelRequest();
			// The biz content is the builder's JSON, so the order number and auth token travel
			// inside the request body.
			request.setBizContent(builder.toJsonString());
			AlipayTradeCancelResponse response = client
					.execute(request);

			Gson gson_cancel = new Gson();
			// 记录网关交易日志
			if (isPayLog) {
				Date date = sysInformationHome.now();
				String reqData = null;
				String rspData = null;
				String rtnMsg = null;
				String rtnCode = null;

				rspData = response != null ? gson_cancel.toJson(response)
						: messages.getString("MSG_SERVER_NO_DATA_RETURN");
				rtnCode = response != null ? response.getCode() : null;
				rtnMsg = response != null ? response.getMsg() : null;

				writePayLog(gatewayLogKey.value, payModeCode, null, null, null, null, null, reqData, rspData, rtnCode,
						rtnMsg, date, sysAutoCancel != null && sysAutoCancel.equals("true") ? Global.GLOBAL_ID : opr_id,
						null);
			}

			boolean succ = false;
			String tradeStatusDes = "";
			String msg = null;

			// 返回码10000表示撤销成功
			if (response != null && "10000".equals(response.getCode())) {
				succ = true;
			}
			// 无响应或返回码20000时视为状态未知

			boolean unknown = response != null
					&& !"20000".equals(response.getCode()) ? false : true;

			if (succ) {
				// 记录网关交易日志
				if (isPayLog) {
					String tranType = "RV";
					String tranStatus = "SC";
					String refNum = null;
					String swfNum = null;
					String orgrefNum = outTradeNo;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = null;

					writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
							reqData, rspData, rtnCode, rtnMsg, null,
							sysAutoCancel != null && sysAutoCancel.equals("true") ? Global.GLOBAL_ID : opr_id, remake);
				}
			} else {
				// A definite failure reports the gateway's sub-message. An unknown outcome reports
				// the generic unknown-state message, so the two cases can be told apart in the log
				// remark and in exceptionInfo.
				if (unknown)
					msg = messages.getString("MSG_ALIPAY_UNKNOWN");
				else
					msg = response.getSubMsg();
				// 记录网关交易日志
				if (isPayLog) {
					String tranType = "RV";
					String tranStatus = "FL";
					String refNum = null;
					String swfNum = null;
					String orgrefNum = outTradeNo;
					String reqData = null;
					String rspData = null;
					String rtnMsg = null;
					String rtnCode = null;
					String remake = msg;
					writePayLog(gatewayLogKey.value, payModeCode, tranType, tranStatus, refNum, swfNum, orgrefNum,
							reqData, rspData, rtnCode, rtnMsg, null,
							sysAutoCancel != null && sysAutoCancel.equals("true") ? Global.GLOBAL_ID : opr_id, remake);
				}
			}

			// The failure message is thrown only after the final log update, so the entry is
			// marked "FL" before the caller sees false.
			if (!succ) {
				throw new Exception(msg);
			}

			return true;
		} catch (Exception ex) {
			ExceptionFormat.format(ex, exceptionInfo);
			return false;
		}
	}
}
