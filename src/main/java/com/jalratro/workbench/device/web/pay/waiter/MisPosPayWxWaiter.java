/*
 * Adapts POS pay, cancel and refund requests to the WXPayHome waiter, copying the caller's
 * upper-case keys into request maps and reshaping the reply in readMap. Pay loads the
 * cash-register record for the session's MACHINE_ID and OWNER_ID to build the goods description,
 * converts PAY_VAL to cents and charges the scanned AUTH_CODE in one micropay call. Each method
 * catches its exceptions and reports only through a false return, leaving error as it was when the
 * exception arose.
 */
package com.jalratro.workbench.device.web.pay.waiter;

import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.device.MisPosWXPay;
import com.jalratro.workbench.device.web.pay.homeintf.MisPosPayWxHome;
import com.jalratro.workbench.device.wxpay.homeintf.WXPayHome;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * 微信
 */
public class MisPosPayWxWaiter implements MisPosPayWxHome {
	// 默认信息
	private static ResourceBundle messages = ResourceBundle.getBundle(MisPosWXPay.class.getPackage().getName() + ".MisPosRes");

	/**
	 * Handles only scanned-code payment, so AUTH_CODE is required and the charge is made in a
	 * single call with no separate order creation.
	 */
	@Override
	public boolean pay(HashMap<String, Object> paramMap,
			VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {

		try {
			String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
			String isPortal = (String) paramMap.get("IS_PORTAL"); // 调用来源
			String body = ""; // 商品名或商品描述
			String attach = ""; // 附加数据
			String userCode = (String) WaiterFactory.getSession().getContext()
					.getTopic("USER_CODE");
			CashRegisterHome cashRegisterHome = (CashRegisterHome) WaiterFactory
					.getWaiter(CashRegisterHome.class);
			VariantHolder<RecordSet> dataHolder = new VariantHolder<RecordSet>();
			dataHolder.value = new TransientRecordSet();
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
				// 微信的商品详情：门店编码|门店名称
				body = new StringBuilder().append(shopCode).append("|").append(shopName).toString();
				HashMap<String, Object> preCreateMap = new HashMap<String, Object>();
				preCreateMap.put("body", body); // 商品描述
				// Amounts are sent in cents: a PAY_VAL of 12.34 gives 1234. intValue drops any
				// fraction left after scaling, so 12.345 also gives 1234.
				preCreateMap.put("total_fee", String.valueOf(((BigDecimal)paramMap.get("PAY_VAL")).multiply(new BigDecimal(100)).intValue())); // 支付金额,单位分
				preCreateMap.put("operator_id", userCode); // 操作员工
				preCreateMap.put("device_info", shopCode); // 设备号
				
				HashMap<String, Object> responseMap = new HashMap<String, Object>();
				String authCode = (String) paramMap.get("AUTH_CODE"); // 扫描获取支付凭证
				// This check runs only after the register lookup. A blank code then fails with the
				// generic message and no exception.
				if (authCode == null || authCode.trim().length() == 0) {
					error.value = messages.getString("MSG_MIS_PAY_FAILUER");
					return false;
				}
				// 订单参数
				preCreateMap.put("auth_code", authCode);// 动态扫描输入
				preCreateMap.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));				
				preCreateMap.put("OP_ENTER", opEnter); // 操作录入方式
				preCreateMap.put("IS_PORTAL", isPortal); // 调用来源
				
				if (!((WXPayHome)WaiterFactory.getWaiter(WXPayHome.class)).micropay((HashMap) preCreateMap, readMap, error)) {
					throw new Exception(error.value);
				}
				// 处理结果集
				String trade_no = (String)readMap.value.get("trade_no"); // 微信业务流水（微信）
				String trade_status = (String)readMap.value.get("trade_status"); // 交易状态（微信）
				responseMap.put("SWF_NUM", trade_no);
				responseMap.put("TRADE_STATUS", readMap.value.get("trade_status"));// 交易状态
				responseMap.put("REMARKS", readMap.value.get("trade_status_des"));
				
				// 支付成功
				if (trade_no!= null && trade_no.trim().length() > 0 && trade_status != null && trade_status.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
					readMap.value.put("PAY_VAL", paramMap.get("PAY_VAL")); // 支付金额
					// REF_NUM is copied from out_trade_no within the same reply map; this is the
					// key cancel reads as its order number.
					readMap.value.put("REF_NUM", readMap.value.get("out_trade_no")); // 业务流水
					readMap.value.put("SWF_NUM", trade_no); // 微信业务流水
				} else {
					throw new Exception(messages.getString("MSG_MIS_PAY_FAILUER"));
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reverses the order named by REF_NUM through the waiter's reverse call. On failure it returns
	 * false, with error as the waiter left it.
	 */
	@Override
	public boolean cancel(HashMap<String, Object> paramMap,
			VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {
		try {
			HashMap<String, Object> reversePayment = new HashMap<String, Object>();
			String userCode = (String) WaiterFactory.getSession().getContext()
					.getTopic("USER_CODE");
			String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
			// 业务流水
			reversePayment.put("out_trade_no", (String)paramMap.get("REF_NUM")); // 订单信息
			reversePayment.put("operator_id", userCode); // 操作员工编码
			reversePayment.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
			reversePayment.put("OP_ENTER", opEnter); // 操作录入方式
			if (!((WXPayHome)WaiterFactory.getWaiter(WXPayHome.class)).reverse((HashMap) reversePayment, readMap, error)) {
				throw new Exception(error.value);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Refunds against the order number passed in AUTH_CODE. PAY_VAL must be a BigDecimal and is
	 * converted to cents.
	 */
	@Override
	public boolean refund(HashMap<String, Object> paramMap,
			VariantHolder<HashMap<String, Object>> readMap, VariantHolder<String> error) {
		try {
			HashMap<String, Object> refundMap = new HashMap<String, Object>();
			String authCode = (String) paramMap.get("AUTH_CODE"); // 扫描获取支付凭证
			if (authCode == null || authCode.trim().length() == 0) {
				error.value = messages.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}
			String refundAmount = ((BigDecimal)paramMap.get("PAY_VAL")).toString(); // 退款金额
			String opEnter = (String) paramMap.get("OP_ENTER");// 操作录入方式
			String isPortal = (String) paramMap.get("IS_PORTAL"); // 调用来源
			String userCode = (String) WaiterFactory.getSession().getContext()
					.getTopic("USER_CODE");
			
			// 业务流水
			refundMap.put("out_trade_no", authCode); // 订单信息
			// The amount goes through toString and back to BigDecimal before scaling, so 5.5
			// becomes a refund_fee of 550.
			refundMap.put("refund_fee", String.valueOf(new BigDecimal(refundAmount).multiply(new BigDecimal(100)).intValue())); // 退款金额,单位分
			refundMap.put("operator_id", userCode); // 操作员工编码
			refundMap.put("PAY_MODE_CODE", (String) paramMap.get("PAY_MODE_CODE"));
			refundMap.put("OP_ENTER", opEnter); // 操作录入方式
			refundMap.put("IS_PORTAL", isPortal);
			
			// SL_DOC_TYPE is forwarded only when present; otherwise the refund map has no such
			// key.
			if(paramMap.get("SL_DOC_TYPE") != null){
				refundMap.put("SL_DOC_TYPE", (String) paramMap.get("SL_DOC_TYPE"));
			}
			
			if (!((WXPayHome)WaiterFactory.getWaiter(WXPayHome.class)).refund((HashMap) refundMap, readMap, error)) {
				throw new Exception(error.value);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
