/*
 * Adapts POS pay, cancel, refund and query requests to the AlipayPayHome waiter, copying the
 * caller's upper-case keys into request maps and reshaping the reply held in readMap. Pay first
 * loads the cash-register record for the session's MACHINE_ID and OWNER_ID to build the order
 * subject. It then branches on PAY_TYPE: QR_CODE_OFFLINE only precreates an order and returns its
 * QR data, while BARCODE_PAY_OFFLINE charges a scanned AUTH_CODE at once. Each method reports its
 * outcome as a boolean return, and only pay formats caught exceptions into the error holder.
 */
package com.jalratro.workbench.device.web.pay.waiter;

import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.device.MisPosAlipay;
import com.jalratro.workbench.device.alipay.homeintf.AlipayPayHome;
import com.jalratro.workbench.device.web.pay.homeintf.MisPosPayAliHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 支付宝
 */
public class MisPosPayAliWaiter implements MisPosPayAliHome {
	// 默认信息
	private static ResourceBundle messages = ResourceBundle.getBundle(MisPosAlipay.class.getPackage().getName() + ".MisPosRes");

	/**
	 * Expects PAY_TYPE and PAY_VAL in paramMap, plus AUTH_CODE for barcode payment. On success
	 * readMap.value holds the waiter's reply plus the keys added below; on any exception
	 * error.value receives the formatted message and false is returned.
	 */
	@Override
	public boolean pay(HashMap<String, Object> paramMap, VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {

		try {
			String company = (String) WaiterFactory.getEnv("COMPANY");
			String remark = ""; // 描述信息
			String remark1 = ""; // 商户自定义机构参数
			String userCode = (String) WaiterFactory.getSession().getContext()
					.getTopic("USER_CODE");
			CashRegisterHome cashRegisterHome = (CashRegisterHome) WaiterFactory
					.getWaiter(CashRegisterHome.class);
			VariantHolder<RecordSet> dataHolder = new VariantHolder<RecordSet>();
			dataHolder.value = new TransientRecordSet();
			// The register is looked up by the session's MACHINE_ID and OWNER_ID, and only the
			// first returned record supplies the shop code and name.
			if (!cashRegisterHome
					.get(new Object[] {
							(String) WaiterFactory.getSession().getContext()
									.getTopic("MACHINE_ID"),
							(BigDecimal) WaiterFactory.getSession()
									.getContext().getTopic("OWNER_ID") },
							dataHolder, error)) {
				throw new Exception(error.value);
			} else {
				String shopCode = dataHolder.value.getRecord(0)
						.getField("SHOP_CODE").getString();
				String shopName = dataHolder.value.getRecord(0)
						.getField("SHOP_NAME").getString();
				String isPortal = (String) paramMap.get("IS_PORTAL"); // 调用来源
				String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
				String keyExpirationTime = (String) paramMap.get("PAY_MODE_CODE");
				String payType = (String) paramMap.get("PAY_TYPE"); // 订单业务类型
				// PAY_TYPE is checked before any request is sent; a null or empty value throws and
				// reaches the caller as a formatted error.
				if (payType == null || payType.length() == 0) {
					throw new Exception("订单业务类型为空！");
				}
				// 支付请求参数
				HashMap<String, Object> preCreateMap = new HashMap<String, Object>();
				// For example, shop code S01, shop name North and company C give the subject
				// S01North-C, with no separator between code and name.
				preCreateMap.put("subject", new StringBuilder().append(shopCode).append(shopName).append("-").append(company).toString()); // 门店编码+门店名称-公司
				// PAY_VAL is sent as its toString text with no unit conversion; a missing PAY_VAL
				// throws here and ends in the catch.
				preCreateMap.put("total_fee", paramMap.get("PAY_VAL").toString()); // 支付金额
				preCreateMap.put("operator_id", userCode); // 操作员工编码
				// Builds brace-less key-value text; with shop code S01 it yields
				// "STORE_TYPE":"1","STORE_ID":"S01","MACHINE_ID":"S01".
				preCreateMap.put("extend_params", new StringBuilder().append("\"STORE_TYPE\":\"1\",\"STORE_ID\":\"").append(shopCode).append("\",\"MACHINE_ID\":\"").append(shopCode).append("\"").toString());
				preCreateMap.put("PAY_MODE_CODE", keyExpirationTime);
				preCreateMap.put("OP_ENTER", opEnter); // 操作录入方式
				preCreateMap.put("IS_PORTAL", isPortal); // 调用来源
				HashMap<String, Object> responseMap = new HashMap<String, Object>();
				HashMap<String, Object> refusePreCreateMap = null;
				// This branch only creates the order, so no payment is confirmed here; its QR data
				// is passed back by the block after the branches.
				if (payType.equals("QR_CODE_OFFLINE")) { // 扫码下单支付
					if (!((AlipayPayHome) WaiterFactory.getWaiter(AlipayPayHome.class)).precreate((HashMap) preCreateMap, readMap, error)) {
						throw new Exception(error.value);
					}
					// 处理结果集
					refusePreCreateMap = readMap.value;
				} else if (payType.equals("BARCODE_PAY_OFFLINE")) { // 条码支付
					String authCode = (String) paramMap.get("AUTH_CODE"); // 扫描获取支付凭证
					// A blank scanned code fails before any request is sent, with the generic
					// failure message and no exception.
					if (authCode == null || authCode.trim().length() == 0) {
						error.value = messages.getString("MSG_MIS_PAY_FAILUER");
						return false;
					}
					// 创建支付并交易
					// 订单参数
					preCreateMap.put("dynamic_id_type", "bar_code");// 动态扫描输入类型：条码扫描
					preCreateMap.put("dynamic_id", authCode);// 动态扫描输入
					preCreateMap.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
					if (!((AlipayPayHome) WaiterFactory.getWaiter(AlipayPayHome.class)).createandpay((HashMap) preCreateMap, readMap, error)) {
						throw new Exception(error.value);
					}
					refusePreCreateMap = readMap.value; // 处理结果集

					String trade_no = (String) refusePreCreateMap.get("trade_no"); // 支付宝业务流水
					String trade_status = (String) refusePreCreateMap.get("trade_status"); // 交易状态
					responseMap.put("SWF_NUM", trade_no);
					responseMap.put("TRADE_STATUS", trade_status);// 交易状态
					responseMap.put("REMARKS", refusePreCreateMap.get("trade_status_des"));

					// 支付成功
					if (trade_no!= null && trade_no.trim().length() > 0 && trade_status != null && trade_status.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
						// readMap.value is the same map as refusePreCreateMap, so these keys are
						// added to the waiter's own reply.
						readMap.value.put("PAY_VAL", paramMap.get("PAY_VAL")); // 支付金额
						readMap.value.put("REF_NUM", refusePreCreateMap.get("out_trade_no")); // 业务流水
						readMap.value.put("SWF_NUM", trade_no); // 支付宝业务流水
						return true;
					} else {
						error.value = messages.getString("MSG_MIS_PAY_FAILUER");
						return false;
					}
				}
				// Runs for every PAY_TYPE except BARCODE_PAY_OFFLINE. For QR_CODE_OFFLINE it gives
				// the caller the amount as VAL (not PAY_VAL as in the barcode branch), the
				// merchant order number as REF_NUM and the QR data under QR_CODE_URL and KEY, and
				// drops the raw qr_code entry.
				readMap.value.remove("qr_code"); // 删除二维码信息
				readMap.value.put("VAL", paramMap.get("PAY_VAL")); // 支付金额
				readMap.value.put("REF_NUM", refusePreCreateMap.get("out_trade_no")); // 商户支付宝流水
				readMap.value.put("PAY_MODE", payType); // 支付类型
				readMap.value.put("QR_CODE_URL", refusePreCreateMap.get("QR_CODE_URL")); // 支付二维码
				readMap.value.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
				readMap.value.put("KEY", refusePreCreateMap.get("KEY"));
			}
		} catch (Exception e) {
			// Turns the caught exception, including ones rethrown from error.value above, into the
			// text held by error.
			ExceptionFormat.format(e, error);
			return false;
		}
		return true;
	}

	
	/**
	 * Reverses the order whose merchant number arrives as REF_NUM. On failure it returns false and
	 * leaves error as the AlipayPayHome waiter set it, since the catch does not touch it.
	 */
	@Override
	public boolean cancel(HashMap<String, Object> paramMap, VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {
		try {
			HashMap<String, Object> reversePayment = new HashMap<String, Object>();
			String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");
			String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
			reversePayment.put("out_trade_no", (String) paramMap.get("REF_NUM")); // 业务流水
			reversePayment.put("operator_id", userCode); // 操作员工编码
			reversePayment.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
			reversePayment.put("OP_ENTER", opEnter); // 操作录入方式
			if (!((AlipayPayHome) WaiterFactory.getWaiter(AlipayPayHome.class)).cancel((HashMap) reversePayment, readMap, error)) {
				throw new Exception(error.value);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Refunds against the order number passed in AUTH_CODE, which is sent as out_trade_no; the
	 * amount is sent in the same units as PAY_VAL.
	 */
	@Override
	public boolean refund(HashMap<String, Object> paramMap, VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {
		try {
			HashMap<String, Object> refundMap = new HashMap<String, Object>();
			String authCode = (String) paramMap.get("AUTH_CODE"); // 扫描获取支付凭证
			if (authCode == null || authCode.trim().length() == 0) {
				error.value = messages.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}
			String isPortal = (String) paramMap.get("IS_PORTAL"); // 调用来源
			String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
			// PAY_VAL must be a BigDecimal; a missing or differently typed value throws here, and
			// the method returns false.
			String payVal = ((BigDecimal) paramMap.get("PAY_VAL")).toString(); // 退款金额
			String userCode = (String) WaiterFactory.getSession().getContext().getTopic("USER_CODE");
			refundMap.put("out_trade_no", authCode); // 订单信息
			refundMap.put("refund_amount", payVal); // 退款金额
			refundMap.put("operator_id", userCode); // 操作员工编码
			refundMap.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
			refundMap.put("OP_ENTER", opEnter); // 操作录入方式
			refundMap.put("IS_PORTAL", isPortal);
			if (!((AlipayPayHome) WaiterFactory.getWaiter(AlipayPayHome.class)).refund((HashMap) refundMap, readMap, error)) {
				throw new Exception(error.value);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Looks up a stored transaction by the numeric pair UNIT_ID and PYG_LOG_ID, both given as
	 * decimal strings, and passes paramMapS through to the waiter.
	 */
	@Override
	public boolean query(HashMap<String, Object> paramMap, HashMap<String, String> paramMapS, VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) throws RemoteException  {
		try {
			String disId = (String) paramMap.get("UNIT_ID");
			String transLogId = (String) paramMap.get("PYG_LOG_ID");
			// new BigDecimal rejects null or non-numeric text, so a bad UNIT_ID or PYG_LOG_ID ends
			// in the catch and returns false.
			Object[] primkey = new Object[] {new BigDecimal(disId), new BigDecimal(transLogId)}; // 经营单位 + 业务流水
			
			if (!((AlipayPayHome) WaiterFactory.getWaiter(AlipayPayHome.class)).query(primkey, paramMapS, readMap, error)) {
				throw new Exception(error.value);
			}
			// 处理结果集
			String trade_status = (String)readMap.value.get("trade_status"); // 交易状态
			// Only TRADE_SUCCESS and TRADE_FINISHED count as paid. The amount, order number and
			// pay mode are then taken from paramMapS, not from the reply. Other statuses return
			// false with the reply's trade_status_des, or the generic message when that is absent.
			if (trade_status!= null && (trade_status.equals("TRADE_SUCCESS") || trade_status.equals("TRADE_FINISHED"))) {
				readMap.value.put("VAL", paramMapS.get("PAY_VAL")); // 支付金额
				readMap.value.put("REF_NUM", paramMapS.get("out_trade_no")); // 业务流水
				readMap.value.put("SWF_NUM", readMap.value.get("trade_no")); // 支付宝业务流水
				readMap.value.put("PAY_MODE_CODE", (String)paramMapS.get("PAY_MODE_CODE"));
			} else {
				String trade_status_des = (String)readMap.value.get("trade_status_des");
				error.value = trade_status_des != null ? trade_status_des : messages.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
}
