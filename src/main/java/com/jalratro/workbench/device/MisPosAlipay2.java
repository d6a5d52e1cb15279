/*
 * Connects the till to Alipay through the MisPos device interface. MisPosFactory creates the
 * object, and loadProperties then fills its settings and capability flags. pay, refund and cancel
 * each start by asking the remote CashRegister service for the shop record of the current
 * MACHINE_ID and OWNER_ID. They then build a request map and pass it to the remote AlipayPay2
 * service or to one of the two Alipay dialogs. Every operation returns a boolean, puts its data
 * into res.value and puts a failure text into errorMsg. queryBalance, the reprint methods,
 * settleAccounts, signIn and signOut return false and do nothing else.
 */
package com.jalratro.workbench.device;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.device.alipay2.client.AliPayBarCodePay2Dialog;
import com.jalratro.workbench.device.alipay2.client.MisPosAlipayPay2Dialog;
import com.jalratro.workbench.device.alipay2.intf.AlipayPay2;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Keeps one device's configuration in instance fields, so each configured device needs its own
 * object.
 */
public class MisPosAlipay2 extends FunctionFrame implements MisPos {

	private String deviceId;
	private String deviceName;
	/**
	 * pay branches only on "QR_CODE_OFFLINE" and "BARCODE_PAY_OFFLINE", so this default selects
	 * the QR-code flow.
	 */
	private String productCode = "QR_CODE_OFFLINE";	
	/**
	 * Passed unchanged to the QR dialog as QR_CODE_POS, and stays null when the property is absent
	 * or blank.
	 */
	private String qrCodePosition = null;
	private boolean needPrint = false;
	/**
	 * Each flag below starts false, and loadProperties only ever sets it to true, so loading a
	 * second time cannot switch a capability off.
	 */
	private boolean signInEnabled = false;
	private boolean signOutEnabled = false;
	private boolean payEnabled = false;
	private boolean cancelEnabled = false;
	private boolean refundEnabled = false;
	private boolean queryBalanceEnabled = false;
	private boolean settleAccountsEnabled = false;
	private boolean reprintLastEnabled = false;
	private boolean reprintAppointedEnabled = false;
	private boolean reprintLastSettleAccountsBillEnabled = false;
	/**
	 * ddtPayModeId and ddtPayModeCode are returned beside a non-zero DDT_PAY_VAL from pay or
	 * refund, and at least one of them must be set or that result becomes an error.
	 */
	private BigDecimal ddtPayModeId = null;
	private String ddtPayModeCode = null;
	
	/**
	 * packageMessages holds the texts shared by the package's MisPos devices, such as
	 * MSG_MIS_PAY_FAILUER, and classMessages holds this class's own texts.
	 */
	private static ResourceBundle packageMessages = ResourceBundle
			.getBundle(MisPosAlipay2.class.getPackage().getName() + ".MisPosRes");
	private static ResourceBundle classMessages = ResourceBundle
			.getBundle(MisPosAlipay2.class.getName() + "Res");
	
	@Override
	public void loadProperties(Properties properties) {
		
		deviceId = properties.getProperty("id");
		deviceName = properties.getProperty("device_name");
		
		// A blank or whitespace-only value keeps the default, and a padded value is trimmed, so "
		// BARCODE_PAY_OFFLINE " selects the barcode flow.
		if (properties.getProperty("product_code")!=null && properties.getProperty("product_code").trim().length()>0) {
			productCode = properties.getProperty("product_code").trim();
		}
		if (properties.getProperty("qrcode_position")!= null && properties.getProperty("qrcode_position").trim().length()>0) {
			qrCodePosition = properties.getProperty("qrcode_position").trim();
		}
		
		if (BoolStr.getBoolean(properties.getProperty("needPrint"))) {
			needPrint = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSignIn"))) {
			signInEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSignOut"))) {
			signOutEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canPay"))) {
			payEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canCancel"))) {
			cancelEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canRefund"))) {
			refundEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canQueryBalance"))) {
			queryBalanceEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))) {
			settleAccountsEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintLast"))) {
			reprintLastEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))) {
			reprintAppointedEnabled = true;
		}
		if (BoolStr.getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))) {
			reprintLastSettleAccountsBillEnabled = true;
		}
		// Text that BigDecimal cannot parse, such as "7x", is caught silently and leaves
		// ddtPayModeId null.
		if (properties.getProperty("ddtPayModeId")!=null && (properties.getProperty("ddtPayModeId").length()>0)) {
			try {
				ddtPayModeId = new BigDecimal(properties.getProperty("ddtPayModeId"));
			} catch (Exception e) {}
		}
		if (properties.getProperty("ddtPayModeCode")!=null && (properties.getProperty("ddtPayModeCode").trim().length()>0 )) {
			ddtPayModeCode = properties.getProperty("ddtPayModeCode").trim();
		}		
	}
	
	@Override
	public String getId() {
		return deviceId;
	}

	@Override
	public String getName() {
		return deviceName;
	}

	@Override
	public boolean cancel(HashMap<String, Object> para, VariantHolder<HashMap<String, Object>> res, VariantHolder<String> errorMsg) {
		try {
			Object retObj = null;
			
			// The lookup is keyed by the MACHINE_ID and OWNER_ID session values, and the result is
			// read from the first record of the record set placed in retHolder.
			CashRegister proxy = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
			VariantHolder<Object> retHolder = new VariantHolder<Object>();
			retHolder.value = new TransientRecordSet();
			retObj = proxy.get(new Object[] { (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
							   retHolder, errorMsg);
			// Only a result equal to Boolean true counts as success; any other value throws with
			// the service's errorMsg text, and the catch turns that into a false return.
			if (!retObj.equals(true))
				throw new Exception(errorMsg.value);
			BigDecimal shopId = ((RecordSet) retHolder.value).getRecord(0).getField("SHOP_ID").getNumber();
			// arguments
			BigDecimal payVal = (BigDecimal) para.get("PAY_VAL");
			BigDecimal custId = (BigDecimal) para.get("CUST_ID");
			BigDecimal custOwnerId = (BigDecimal) para.get("CUST_OWNER_ID");
			String opEnter = (String) para.get("OP_ENTER");
			HashMap<String, String> paraMis = new HashMap<String, String>();
			String operatorId = ((String) Consumer.getDefaultConsumer().getEnv("USER_CODE"));
			paraMis.put("out_trade_no", (String) para.get("REF_NUM"));
			paraMis.put("operator_id", operatorId);
			paraMis.put("PAY_MODE_CODE", (String) para.get("PAY_MODE_CODE"));
			// PAY_VAL must be present, because a null here throws and ends in the catch as a false
			// return.
			paraMis.put("PAY_VAL", payVal.toString());
			// Missing ids are put as null entries rather than the text "null".
			paraMis.put("SHOP_ID", shopId!=null?shopId.toString():null);
			paraMis.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
			paraMis.put("CUST_ID", custId!=null?custId.toString():null);
			paraMis.put("CUST_OWNER_ID", custOwnerId!=null?custOwnerId.toString():null);
			paraMis.put("OP_ENTER", opEnter);
			
			AlipayPay2 stub = (AlipayPay2) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AlipayPay2.class);
			boolean ret;
			// On success the service fills res itself, and on failure the catch reformats
			// errorMsg.
			if (true == (ret = stub.cancel((HashMap) paraMis, res, errorMsg))) {
				return true;
			} else {
				throw new Exception(errorMsg.value);
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	@Override
	public boolean pay(HashMap<String, Object> para, VariantHolder<HashMap<String, Object>> res, VariantHolder<String> errorMsg) {
		
		HashMap<String, Object> paraMis = null;
		
		try {
			// Runs before any remote call, so anything it throws ends in the catch without
			// contacting the services.
			AttributeChecker.checkEnabled("ALIPAY");
			String company = (String)Consumer.getDefaultConsumer().getEnv("COMPANY");
			Object obj = null;
			String shopCode = "";
			String shopName = "";
			String operatorId = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
			CashRegister proxy = (CashRegister) new RMIProxy(
					Consumer.getDefaultConsumer().getSession())
					.newStub(CashRegister.class);
			VariantHolder<Object> retHolder = new VariantHolder<Object>();
			retHolder.value = new TransientRecordSet();
			obj = proxy.get(new Object[] {
					(String) Consumer.getDefaultConsumer().getEnv(
									"MACHINE_ID"),
					(BigDecimal) Consumer.getDefaultConsumer()
							.getEnv("OWNER_ID") }, retHolder,
					errorMsg);
			if (!obj.equals(true))
				throw new Exception(errorMsg.value);
			BigDecimal shopId = ((RecordSet) retHolder.value)
					.getRecord(0).getField("SHOP_ID").getNumber();
			shopCode = ((RecordSet) retHolder.value)
					.getRecord(0).getField("SHOP_CODE").getString();
			shopName = ((RecordSet) retHolder.value)
					.getRecord(0).getField("SHOP_NAME").getString();
			// arguments
			BigDecimal custId = (BigDecimal) para.get("CUST_ID");
			BigDecimal custOwnerId = (BigDecimal) para.get("CUST_OWNER_ID");
			String opEnter = (String) para.get("OP_ENTER");
			paraMis = new HashMap<String, Object>();
			paraMis.put("store_id", shopCode);
			paraMis.put("store_name", shopName);
			// The order subject is the shop code, the shop name, a dash and the company; for
			// example "S01", "Main" and "Co" give "S01Main-Co".
			paraMis.put("subject", shopCode+shopName+"-"+company);
			paraMis.put("total_fee", para.get("PAY_VAL").toString());
			paraMis.put("operator_id", operatorId);
			// For shop code "S01" this gives "STORE_TYPE":"1","STORE_ID":"S01","MACHINE_ID":"S01",
			// a field list without enclosing braces.
			paraMis.put("extend_params", "\"STORE_TYPE\":\"1\",\"STORE_ID\":\""+shopCode+"\",\"MACHINE_ID\":\""+shopCode+"\"");
			paraMis.put("PAY_MODE_CODE", (String) para.get("PAY_MODE_CODE"));
			paraMis.put("SHOP_ID", shopId!=null?shopId.toString():null);
			paraMis.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
			paraMis.put("CUST_ID", custId!=null?custId.toString():null);
			paraMis.put("CUST_OWNER_ID", custOwnerId!=null?custOwnerId.toString():null);
			paraMis.put("OP_ENTER", opEnter);			
			
			// Sale details are optional; when present, the StorageDataSet is copied into a
			// RecordSet before it goes into the request map.
			if (para.get("DETAIL_DS") != null) {
				RecordSet detailDs = new RecordSet();
				DataSetHelper.saveToRecordSet((StorageDataSet) para.get("DETAIL_DS"),
											  detailDs, true, null);
				paraMis.put("DETAIL_DS", detailDs);
			}
			
			HashMap<String, Object> subPara = new HashMap<String, Object>();
			HashMap<String, Object> qrCodeRes = null;
			
			if (productCode.equals("QR_CODE_OFFLINE")) {			
				// 调用支付宝交易
				AlipayPay2 stub = (AlipayPay2) new RMIProxy(Consumer.getDefaultConsumer().getSession())
												.newStub(AlipayPay2.class);
				boolean ret;
				// precreate fills res.value, and the QR dialog later reads its qr_code,
				// out_trade_no and KEY entries.
				if (true == (ret = stub.precreate(paraMis, res, errorMsg))) {
					qrCodeRes =  res.value;
				} else {
					throw new Exception(errorMsg.value);		
				}
			} else if (productCode.equals("BARCODE_PAY_OFFLINE")) {		
				// The barcode flow returns from inside this branch, so the QR dialog code below
				// runs only for QR_CODE_OFFLINE.
				paraMis.put("dynamic_id_type", "bar_code");
				paraMis.put("PAY_MODE_CODE", (String) para.get("PAY_MODE_CODE"));
				HashMap<String, Object> subPara2 = new HashMap<String, Object>();  
				subPara2.put("ACTION", "pay");
				
				HashMap ret = AliPayBarCodePay2Dialog.progress(this, subPara2, paraMis, res, errorMsg);
				
				String pay_status = (String)ret.get("PAY_STATUS");
				String ref_num = (String)ret.get("out_trade_no");
				String swf_num = (String)ret.get("trade_no");
				BigDecimal ddt_pay_val = (BigDecimal)ret.get("DDT_PAY_VAL");
						
				// Success requires PAY_STATUS to be exactly the string "true"; on failure the
				// dialog's ERR_MSG is preferred over the generic bundle text.
				if (pay_status==null || !pay_status.equals("true")) {
					errorMsg.value = ret.get("ERR_MSG")!=null?(String)ret.get("ERR_MSG"):(packageMessages
							.getString("MSG_MIS_PAY_FAILUER"));
					return false;
				}
				
				// PAY_VAL echoes the amount the caller asked for, not a value read from the
				// dialog's result.
				res.value.put("PAY_VAL", para.get("PAY_VAL"));
				res.value.put("REF_NUM", ref_num);
				res.value.put("SWF_NUM", swf_num);
				
				// 是否有营销优惠 
				if (ddt_pay_val!=null && ddt_pay_val.compareTo(BigDecimal.ZERO)!=0) {
					// 必须设置折扣方式
					if (ddtPayModeId==null && ddtPayModeCode==null) {
						throw new Exception(classMessages.getString("MSG_ALIPAY_DISCOUNT_PAY_MODE_UNKNOWN"));
					}

					res.value.put("DDT_PAY_MODE_ID", ddtPayModeId);
					res.value.put("DDT_PAY_MODE_CODE", ddtPayModeCode);
					res.value.put("DDT_PAY_VAL", ddt_pay_val);
				}
				return true;
			}
			
			// The dialog receives the amount, the QR code and the trade number, and returns values
			// through this same map.
			subPara.put("VAL", para.get("PAY_VAL"));
			subPara.put("QR_CODE", qrCodeRes.get("qr_code"));
			subPara.put("REF_NUM", qrCodeRes.get("out_trade_no"));
			subPara.put("PAY_MODE", productCode);
			subPara.put("QR_CODE_POS", qrCodePosition);
			subPara.put("PAY_MODE_CODE", (String) para.get("PAY_MODE_CODE"));
			subPara.put("KEY", qrCodeRes.get("KEY"));
			
			// SWF_NUM is not put into subPara before the call, so only the dialog can supply it;
			// without it the payment fails even when show returned true.
			if (MisPosAlipayPay2Dialog.show(this, subPara)) {
				BigDecimal val = (BigDecimal) subPara.get("VAL");
				String ref_num = (String) subPara.get("REF_NUM");;
				String swf_num = (String) subPara.get("SWF_NUM");
				
				if (swf_num==null || swf_num.length()<=0) {
					errorMsg.value = packageMessages
							.getString("MSG_MIS_PAY_FAILUER");
					return false;
				}
				
				res.value.put("PAY_VAL", val);
				res.value.put("REF_NUM", ref_num);
				res.value.put("SWF_NUM", swf_num);
				return true;			
			} else {			
				// 支付失败
				errorMsg.value = packageMessages
						.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	@Override
	public boolean queryBalance(HashMap<String, Object> para, VariantHolder<HashMap<String, Object>> res, VariantHolder<String> errorMsg) {
		// Reports no support and leaves errorMsg unchanged; the reprint, settle and sign methods
		// below behave the same way.
		return false;
	}

	@Override
	public boolean refund(HashMap<String, Object> para, VariantHolder<HashMap<String, Object>> res, VariantHolder<String> errorMsg) {
		try {
			// arguments
			String isPortal = (String) para.get("IS_PORTAL");
			BigDecimal payVal = (BigDecimal) para.get("PAY_VAL");
			String operatorId = ((String) Consumer.getDefaultConsumer().getEnv("USER_CODE"));
			HashMap<String, String> paraMis = null;
			Object obj = null;
			String shopCode = "";
			String shopName = "";
			CashRegister proxy = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession())
												.newStub(CashRegister.class);
			VariantHolder<Object> retHolder = new VariantHolder<Object>();
			retHolder.value = new TransientRecordSet();
			obj = proxy.get(new Object[] {(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID") },
							retHolder,
							errorMsg);
			if (!obj.equals(true))
				throw new Exception(errorMsg.value);
			BigDecimal shopId = ((RecordSet) retHolder.value).getRecord(0).getField("SHOP_ID").getNumber();
			shopCode = ((RecordSet) retHolder.value).getRecord(0).getField("SHOP_CODE").getString();
			shopName = ((RecordSet) retHolder.value).getRecord(0).getField("SHOP_NAME").getString();
			BigDecimal custId = (BigDecimal) para.get("CUST_ID");
			BigDecimal custOwnerId = (BigDecimal) para.get("CUST_OWNER_ID");
			String opEnter = (String) para.get("OP_ENTER");
			paraMis = new HashMap<String, String>();
			paraMis.put("store_id", shopCode);
			paraMis.put("store_name", shopName);
			paraMis.put("operator_id", operatorId);
			paraMis.put("PAY_MODE_CODE", (String) para.get("PAY_MODE_CODE"));
			paraMis.put("IS_PORTAL", isPortal);
			// When BoolStr reads IS_PORTAL as true the amount is left out of the request;
			// otherwise PAY_VAL must be non-null.
			if (!BoolStr.getBoolean(isPortal)) {
				paraMis.put("PAY_VAL", payVal.toString());
			}
			paraMis.put("SHOP_ID", shopId!=null?shopId.toString():null);
			paraMis.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
			paraMis.put("CUST_ID", custId!=null?custId.toString():null);
			paraMis.put("CUST_OWNER_ID", custOwnerId!=null?custOwnerId.toString():null);
			paraMis.put("OP_ENTER", opEnter);
			String slDocNum = (String) para.get("SL_DOC_NUM");	
			// A sale document number also requires SL_DOC_UNIT_ID, whose intValue drops any
			// fraction, so 12.7 is sent as "12".
			if (slDocNum!=null && slDocNum.length()>0) {
				// 退单对应的销售单
				paraMis.put("SL_DOC_NUM", (String) para.get("SL_DOC_NUM"));				
				// 退单对应的销售单单位
				paraMis.put("SL_DOC_UNIT_ID", String.valueOf(((BigDecimal) para
						.get("SL_DOC_UNIT_ID")).intValue()));
			}
			
			HashMap<String, Object> subPara2 = new HashMap<String, Object>();   
			subPara2.put("ACTION", "refund");

			HashMap ret = AliPayBarCodePay2Dialog.progress(this, subPara2, (HashMap) paraMis, res, errorMsg);
			
			String pay_status = (String)ret.get("PAY_STATUS");
			String ref_num = (String)ret.get("out_trade_no");
			String swf_num = (String)ret.get("trade_no");
			// 营销优惠
			BigDecimal ddt_pay_val = (BigDecimal)ret.get("DDT_PAY_VAL");
			
			if (pay_status==null || !pay_status.equals("true")) {
				errorMsg.value = ret.get("ERR_MSG")!=null?(String)ret.get("ERR_MSG"):(packageMessages
						.getString("MSG_MIS_PAY_FAILUER"));
				return false;
			}

			// 成功退款			
			res.value.put("REF_NUM", ref_num);
			res.value.put("SWF_NUM", swf_num);
			
			// 是否有营销优惠 
			if (ddt_pay_val!=null && ddt_pay_val.compareTo(BigDecimal.ZERO)!=0) {
				// 必须设置折扣方式
				if (ddtPayModeId==null && ddtPayModeCode==null) {
					throw new Exception(classMessages.getString("MSG_ALIPAY_DISCOUNT_PAY_MODE_UNKNOWN"));
				}

				res.value.put("DDT_PAY_MODE_ID", ddtPayModeId);
				res.value.put("DDT_PAY_MODE_CODE", ddtPayModeCode);
				res.value.put("DDT_PAY_VAL", ddt_pay_val);
			}			
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errorMsg);
			return false;
		}
	}

	@Override
	public boolean reprintAppointed(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean reprintLast(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean reprintLastsettleAccountsBill(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean settleAccounts(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean signIn(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean signOut(HashMap<String, Object> para,
			VariantHolder<HashMap<String, Object>> res,
			VariantHolder<String> errorMsg) {
		return false;
	}

	@Override
	public boolean canCancel() {
		return cancelEnabled;
	}

	@Override
	public boolean canPay() {
		return payEnabled;
	}

	@Override
	public boolean canQueryBalance() {
		return queryBalanceEnabled;
	}

	@Override
	public boolean canRefund() {
		return refundEnabled;
	}

	@Override
	public boolean canReprintAppointed() {
		return reprintAppointedEnabled;
	}

	@Override
	public boolean canReprintLast() {
		return reprintLastEnabled;
	}

	@Override
	public boolean canReprintLastsettleAccountsBill() {
		return reprintLastSettleAccountsBillEnabled;
	}

	@Override
	public boolean canSettleAccounts() {
		return settleAccountsEnabled;
	}

	@Override
	public boolean canSignIn() {
		return signInEnabled;
	}

	@Override
	public boolean canSignOut() {
		return signOutEnabled;
	}

	@Override
	public boolean needPrintBill() {
		// True only when the needPrint property was read as true.
		return needPrint;
	}

}
