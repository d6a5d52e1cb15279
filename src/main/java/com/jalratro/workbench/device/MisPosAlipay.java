/*
 * Connects Alipay payments to the MisPos device interface. loadProperties reads the device's
 * settings and capability flags, and the can* methods report those flags. pay, cancel and refund
 * each look up the current machine's cash register record through an RMI stub to get the shop.
 * They add machine, operator and customer values taken from the default consumer's environment and
 * the request. The resulting string map goes to a remote AlipayPay service or to a dialog.
 * Outcomes are written into result.value. A failure puts text into errMsg and returns false, and
 * exceptions thrown inside those methods are formatted into errMsg the same way.
 */
package com.jalratro.workbench.device;

import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.device.alipay.client.AliPayBarCodePayDialog;
import com.jalratro.workbench.device.alipay.client.MisPosAlipayPayDialog;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

public class MisPosAlipay extends FunctionFrame implements MisPos {
	private String deviceId;
	private String deviceName;
	//默认动态二维码
	private String productCode = "QR_CODE_OFFLINE";
	/**
	 * Stays null unless qrcode_position is configured; pay hands it to the QR dialog as
	 * QR_CODE_POS.
	 */
	private String qrCodePosition = null;
	/**
	 * Reported by needPrintBill; like the capability flags below, it starts false and only
	 * loadProperties can turn it on.
	 */
	private boolean  needPrint = false;
	/**
	 * Each capability flag is set from a matching can* property and is returned as-is by the
	 * corresponding can* method; none of them gates the operation methods in this class.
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
	 * Loaded once at class initialization from the package name plus ".MisPosRes", for example
	 * com.jalratro.workbench.device.MisPosRes; pay and refund take the fallback failure text
	 * MSG_MIS_PAY_FAILUER from it.
	 */
	private static ResourceBundle messageBundle = ResourceBundle.getBundle(MisPosAlipay.class.getPackage().getName() + ".MisPosRes");
	

	@Override
	public void loadProperties(Properties properties) {
		// id and device_name are stored as-is, so either may be null when the property is absent.
		deviceId = properties.getProperty("id");
		deviceName = properties.getProperty("device_name");
		// A non-blank product_code overrides the default after trimming, so " BARCODE_PAY_OFFLINE
		// " becomes "BARCODE_PAY_OFFLINE"; a missing or blank value keeps QR_CODE_OFFLINE.
		if(properties.getProperty("product_code") != null && properties.getProperty("product_code").trim().length() > 0){
			this.productCode = properties.getProperty("product_code").trim();
		}
		if(properties.getProperty("qrcode_position") != null && properties.getProperty("qrcode_position").trim().length() > 0){
			this.qrCodePosition = properties.getProperty("qrcode_position").trim();
		}
		// Flags are only ever switched on here, never reset to false, so calling loadProperties
		// again can enable capabilities but not disable them.
		if(BoolStr.getBoolean(properties.getProperty("needPrint"))){
			this.needPrint = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canSignIn"))){
			this.signInEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canSignOut"))){
			this.signOutEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canPay"))){
			this.payEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canCancel"))){
			this.cancelEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canRefund"))){
			this.refundEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canQueryBalance"))){
			this.queryBalanceEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canSettleAccounts"))){
			this.settleAccountsEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canReprintLast"))){
			this.reprintLastEnabled = true;
		}
		if(BoolStr.getBoolean(properties.getProperty("canReprintAppointed"))){
			this.reprintAppointedEnabled = true;
		}
		// The key checked here is spelled canReprintLastsettleAccountsBill with a lowercase s, and
		// the configuration must use that exact spelling.
		if(BoolStr.getBoolean(properties.getProperty("canReprintLastsettleAccountsBill"))){
			this.reprintLastSettleAccountsBillEnabled = true;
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

	/**
	 * Cancels a payment through the remote AlipayPay service, which writes its outcome directly
	 * into result.
	 */
	@Override
	public boolean cancel(HashMap<String, Object> request, 
    		VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
    	try{
    		AlipayPay service;
    		String otnInputCode = null;
    		String payModeCode;
    		String cancelCode = null;
        	HashMap <String, String> mAlipayRequest; 
        	//存货 收银点 id
    		CashRegister cashRegister = (CashRegister) (new RMIProxy(Consumer.getDefaultConsumer()
					.getSession())).newStub(CashRegister.class);
			VariantHolder<RecordSet> rs = new VariantHolder<RecordSet>();
			rs.value = new TransientRecordSet();
			if(!cashRegister.get(new Object[]{(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, rs, errMsg)){
				throw new Exception(errMsg.value);
			}
			// Only the first record's SHOP_ID is used; a null shop id is sent as a null map value
			// rather than omitted.
			BigDecimal shopIdTmp = rs.value.getRecord(0).getField("SHOP_ID").getNumber();
    		BigDecimal payVal = (BigDecimal)request.get("PAY_VAL");
    		BigDecimal custId = (BigDecimal)request.get("CUST_ID");
    		BigDecimal custOwnerId = (BigDecimal)request.get("CUST_OWNER_ID");
    		String opEnter = (String)request.get("OP_ENTER");
    		
    		mAlipayRequest = new HashMap<String, String>();
    		// REF_NUM is the reference that pay stores in result (the out_trade_no it received),
    		// so it is sent back here as out_trade_no.
    		cancelCode = (String)request.get("REF_NUM");
    		payModeCode = (String)request.get("PAY_MODE_CODE");
			String operatorCode = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
    		mAlipayRequest.put("out_trade_no", cancelCode);
    		mAlipayRequest.put("operator_id", operatorCode);
    		mAlipayRequest.put("PAY_MODE_CODE", payModeCode);
    		// PAY_VAL must be in the request; if it is absent, toString throws
    		// NullPointerException, which the catch turns into a false return.
    		mAlipayRequest.put("PAY_VAL", payVal.toString());
    		mAlipayRequest.put("SHOP_ID", shopIdTmp != null ? shopIdTmp.toString() : null);
    		mAlipayRequest.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
    		mAlipayRequest.put("CUST_ID", (custId != null ? custId.toString() : null));
    		mAlipayRequest.put("CUST_OWNER_ID", (custOwnerId != null ? custOwnerId.toString() : null));
    		mAlipayRequest.put("OP_ENTER", opEnter);
			RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
			service = (AlipayPay) proxy.newStub(AlipayPay.class);
			if(!service.cancel(mAlipayRequest,result,errMsg)){
				throw new Exception(errMsg.value);
			}
    		return true;
    	}catch(Exception e){
    		ExceptionFormat.format(e, errMsg);
    		return false;
    	}
	}

	/**
	 * Takes a payment in one of two ways chosen by productCode, either QR precreate followed by a
	 * display dialog, or a barcode dialog that performs the payment itself.
	 */
	public boolean pay(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg){
		try{
			
			// Runs before any remote call, so anything it throws is caught below and reported
			// through errMsg.
			AttributeChecker.checkEnabled("ALIPAY");
			
			String company = (String)Consumer.getDefaultConsumer().getEnv("COMPANY");

			AlipayPay service;
			
			String mLogisticsFee = null;
			String mBuyer = "";
			String mQrCode = "";
			String operatorCode="";
			HashMap <String, Object> mAlipayReturn = new HashMap <String, Object>();
			HashMap <String, String> mAlipayRequest = new HashMap<String,String>();
		
			//存货 收银点 id
    		CashRegister cashRegister = (CashRegister) (new RMIProxy(Consumer.getDefaultConsumer()
					.getSession())).newStub(CashRegister.class);
			
			VariantHolder<RecordSet> rs = new VariantHolder<RecordSet>();
			rs.value = new TransientRecordSet();

			if(!cashRegister.get(new Object[]{(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, rs, errMsg)){
				throw new Exception(errMsg.value);
			}
			
			BigDecimal shopIdTmp = rs.value.getRecord(0).getField("SHOP_ID").getNumber();
			String shopCode = rs.value.getRecord(0).getField("SHOP_CODE").getString();
			String shopName = rs.value.getRecord(0).getField("SHOP_NAME").getString();
			
    		BigDecimal custId = (BigDecimal)request.get("CUST_ID");
    		BigDecimal custOwnerId = (BigDecimal)request.get("CUST_OWNER_ID");
    		String opEnter = (String)request.get("OP_ENTER");
			
			// total_fee is the text form of PAY_VAL, for example a BigDecimal 12.50 becomes
			// "12.50".
			mLogisticsFee = request.get("PAY_VAL").toString();
			// The subject joins shop code and name and then the company after a dash, for example
			// "S01", "Main", "C1" gives "S01Main-C1".
			mAlipayRequest.put("subject", shopCode + shopName+ "-"+company);
			mAlipayRequest.put("total_fee", mLogisticsFee);
			operatorCode = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
			mAlipayRequest.put("operator_id", operatorCode);
			// extend_params is a JSON member list without braces, and both STORE_ID and MACHINE_ID
			// carry the shop code, for example
			// "STORE_TYPE":"1","STORE_ID":"S01","MACHINE_ID":"S01".
			mAlipayRequest.put("extend_params", "\"STORE_TYPE\":\"1\",\"STORE_ID\":\"" + shopCode + "\",\"MACHINE_ID\":\"" + shopCode + "\"");
    		mAlipayRequest.put("PAY_MODE_CODE", (String)request.get("PAY_MODE_CODE"));
    		mAlipayRequest.put("SHOP_ID", shopIdTmp != null ? shopIdTmp.toString() : null);
    		mAlipayRequest.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
    		mAlipayRequest.put("CUST_ID", (custId != null ? custId.toString() : null));
    		mAlipayRequest.put("CUST_OWNER_ID", (custOwnerId != null ? custOwnerId.toString() : null));
    		mAlipayRequest.put("OP_ENTER", opEnter);
			
    		HashMap <String, String> mAlipayResponse = null;
    		
			// On the QR path precreate fills result.value, and that map is then read as strings
			// for qr_code, out_trade_no and KEY.
			if(productCode.equals("QR_CODE_OFFLINE")){
				//获取二维码
				RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
				service = (AlipayPay) proxy.newStub(AlipayPay.class);
				if(!service.precreate(mAlipayRequest,result,errMsg)){
					throw new Exception(errMsg.value);
				}
				mAlipayResponse = (HashMap)result.value;
			}else{
				if(productCode.equals("BARCODE_PAY_OFFLINE")){
					//条形码支付
					mAlipayRequest.put("dynamic_id_type", "bar_code");
					mAlipayRequest.put("PAY_MODE_CODE", (String)request.get("PAY_MODE_CODE"));
					
			        HashMap <String, Object> mBarCodeParam = new HashMap <String, Object>();
			        mBarCodeParam.put("ACTION", "pay");
			        
					HashMap <String,Object> progressResult = AliPayBarCodePayDialog.progress(this, mBarCodeParam, mAlipayRequest, result, errMsg);
					String mPayStatus = (String)progressResult.get("PAY_STATUS");
					String mOutTradeNo = (String)progressResult.get("out_trade_no");
					String mTradeNo = (String)progressResult.get("trade_no");
					
					String mTradeStatus = (String)progressResult.get("trade_status");
					
					mAlipayReturn.put("SWF_NUM", mTradeNo);
					mAlipayReturn.put("TRADE_STATUS", mTradeStatus);
					mAlipayReturn.put("REMARKS", progressResult.get("trade_status_des"));
					
					// Success requires PAY_STATUS to be exactly the string "true"; null or any
					// other value is treated as a failed payment.
					if(mPayStatus != null && mPayStatus.equals("true")){	
							result.value.put("PAY_VAL", request.get("PAY_VAL"));
							result.value.put("REF_NUM", mOutTradeNo);
							result.value.put("SWF_NUM", mTradeNo);
					
							return true;	
					}else{
						//支付失败
						String tStr = (String)progressResult.get("ERR_MSG");
						// Only a null ERR_MSG falls back to the bundle text; an empty string is
						// passed through as the error, unlike the QR path, which also treats empty
						// as missing.
						if(tStr == null){
							tStr = messageBundle.getString("MSG_MIS_PAY_FAILUER");
						}
						errMsg.value = tStr;
						return false;
					}
				}
			}
			
			// The same map is handed to the dialog and read back after it closes, so the dialog
			// reports SWF_NUM and message through it; VAL holds the original PAY_VAL object, which
			// is cast back to BigDecimal afterwards.
			mAlipayReturn.put("VAL", request.get("PAY_VAL"));
			mAlipayReturn.put("QR_CODE",mAlipayResponse.get("qr_code"));
			mAlipayReturn.put("REF_NUM",mAlipayResponse.get("out_trade_no"));
			mAlipayReturn.put("PAY_MODE", productCode);
			mAlipayReturn.put("QR_CODE_POS", qrCodePosition);
			mAlipayReturn.put("PAY_MODE_CODE", (String)request.get("PAY_MODE_CODE"));
			mAlipayReturn.put("KEY", mAlipayResponse.get("KEY"));
			mAlipayReturn.put("OP_ENTER", opEnter);
			
			// A QR payment counts only if the dialog returns true and also leaves a non-empty
			// SWF_NUM; otherwise control falls through to the failure message below.
			if(MisPosAlipayPayDialog.show(this, mAlipayReturn)){
				BigDecimal payVal = (BigDecimal)mAlipayReturn.get("VAL");
				mQrCode = (String)mAlipayReturn.get("REF_NUM");
				String mQrCodeSWF = (String)mAlipayReturn.get("SWF_NUM");
				
				if(mQrCodeSWF != null && mQrCodeSWF.length()>0){
							result.value.put("PAY_VAL", payVal);
							result.value.put("REF_NUM", mQrCode);
							result.value.put("SWF_NUM", mQrCodeSWF);
							return true;
				}	
			}
			// Reached when the dialog is declined or yields no SWF_NUM; a null or empty message is
			// replaced by the bundle's failure text.
			String tStr = (String)mAlipayReturn.get("message");
			if(tStr == null || tStr.length()==0){
				tStr = messageBundle.getString("MSG_MIS_PAY_FAILUER");
			}
			errMsg.value = tStr;
			return false;
		}catch(Exception e){
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * Returns false without writing result or errMsg, whatever canQueryBalance reports; the
	 * reprint, settle, sign-in and sign-out methods below behave the same way.
	 */
	@Override
	public boolean queryBalance(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}
	
	/**
	 * Refunds through the barcode dialog with ACTION "refund", whatever productCode is set to,
	 * sending store code and name in place of the subject that pay builds.
	 */
	@Override
    public boolean refund(HashMap<String, Object> request, 
    		VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
        try {
        	String mOutTradeNo = "";
        	String mTradeNo = "";
        	
    		String operatorCode="";
    		String payModeCode;
    		    		
    		BigDecimal shopIdTmp = null;
    		String shopCode = "";
    		String shopName = "";
    		
    		HashMap <String, String> mAlipayRequest;  	
        	//存货 收银点 id
    		CashRegister cashRegister = (CashRegister) (new RMIProxy(Consumer.getDefaultConsumer()
					.getSession())).newStub(CashRegister.class);
			VariantHolder<RecordSet> rs = new VariantHolder<RecordSet>();
			rs.value = new TransientRecordSet();
			if(!cashRegister.get(new Object[]{(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, rs, errMsg)){
				throw new Exception(errMsg.value);
			}
			// Shop id, code and name all come from the first record of the cash register lookup,
			// the same lookup pay and cancel perform.
			shopIdTmp = rs.value.getRecord(0).getField("SHOP_ID").getNumber();
			shopCode = rs.value.getRecord(0).getField("SHOP_CODE").getString();
			shopName = rs.value.getRecord(0).getField("SHOP_NAME").getString();

    		BigDecimal payVal = (BigDecimal)request.get("PAY_VAL");
    		BigDecimal custId = (BigDecimal)request.get("CUST_ID");
    		BigDecimal custOwnerId = (BigDecimal)request.get("CUST_OWNER_ID");
    		String slDocType = (String)request.get("SL_DOC_TYPE");
    		BigDecimal slDocUnitId = (BigDecimal)request.get("SL_DOC_UNIT_ID");
    		String slDocNum = (String)request.get("SL_DOC_NUM");
    		String opEnter = (String)request.get("OP_ENTER");
    		
    		mAlipayRequest = new HashMap<String, String>();
    		
			mAlipayRequest.put("store_id", shopCode);
			mAlipayRequest.put("store_name", shopName);
			operatorCode = (String) Consumer.getDefaultConsumer().getEnv("USER_CODE");
			mAlipayRequest.put("operator_id", operatorCode);
    		
    		payModeCode = (String)request.get("PAY_MODE_CODE");
    		String boolIsPortal = (String)request.get("IS_PORTAL");
    		mAlipayRequest.put("PAY_MODE_CODE", payModeCode);
    		mAlipayRequest.put("IS_PORTAL", boolIsPortal);
    		// When IS_PORTAL is true, PAY_VAL is left out of the request entirely, so a null
    		// PAY_VAL is tolerated only in that case; otherwise it must be present.
    		if (!BoolStr.getBoolean(boolIsPortal)) {
    			mAlipayRequest.put("PAY_VAL", payVal.toString());
			}
    		mAlipayRequest.put("SHOP_ID", shopIdTmp != null ? shopIdTmp.toString() : null);
    		mAlipayRequest.put("MACH_ID", (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"));
    		mAlipayRequest.put("CUST_ID", (custId != null ? custId.toString() : null));
    		mAlipayRequest.put("CUST_OWNER_ID", (custOwnerId != null ? custOwnerId.toString() : null));
    		// The sales document type, unit and number are forwarded alongside the customer
    		// fields, with the unit id converted to text when present.
    		mAlipayRequest.put("SL_DOC_TYPE", (slDocType != null ? slDocType : null));
    		mAlipayRequest.put("SL_DOC_UNIT_ID", (slDocUnitId != null ? slDocUnitId.toString() : null));
    		mAlipayRequest.put("SL_DOC_NUM", (slDocNum != null ? slDocNum : null));
    		mAlipayRequest.put("OP_ENTER", opEnter);
			
    		HashMap <String, Object> mPosRequest = new HashMap <String, Object>();
    		
    		
    		mPosRequest.put("ACTION", "refund");    	
			HashMap <String,Object> progressResult = AliPayBarCodePayDialog.progress(this, mPosRequest, mAlipayRequest, result, errMsg);
			String mPayStatus = (String)progressResult.get("PAY_STATUS");

			mOutTradeNo = (String)progressResult.get("out_trade_no");
			mTradeNo = (String)progressResult.get("trade_no");

			// As in pay, only a PAY_STATUS of exactly "true" succeeds; on success REF_NUM and
			// SWF_NUM are stored, but PAY_VAL is not written back.
			if(mPayStatus != null && mPayStatus.equals("true")){	
					result.value.put("REF_NUM", mOutTradeNo);
					result.value.put("SWF_NUM", mTradeNo);
					return true;	
			}else{
				//支付失败
				String tStr = (String)progressResult.get("ERR_MSG");
				// A null ERR_MSG is replaced by the bundle's failure text before it is copied to
				// errMsg.
				if(tStr == null){
					tStr = messageBundle.getString("MSG_MIS_PAY_FAILUER");
				}
				errMsg.value = tStr;
				return false;
			}
			        
        } catch (Exception e) {
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

	@Override
	public boolean reprintAppointed(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}

	@Override
	public boolean reprintLast(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}

	@Override
	public boolean reprintLastsettleAccountsBill(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}

	@Override
	public boolean settleAccounts(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}

	@Override
	public boolean signIn(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}
	
	@Override
	public boolean signOut(HashMap<String, Object> request, 
			VariantHolder<HashMap<String, Object>> result, VariantHolder<String> errMsg) {
		return false;
	}

	/**
	 * The can* methods return the flags that loadProperties set, and all of them are false if it
	 * was never called.
	 */
	@Override
	public boolean canCancel() {
		return this.cancelEnabled;
	}

	@Override
	public boolean canPay() {
		return this.payEnabled;
	}

	@Override
	public boolean canQueryBalance() {
		return this.queryBalanceEnabled;
	}

	@Override
	public boolean canRefund() {
		return this.refundEnabled;
	}

	@Override
	public boolean canReprintAppointed() {
		return this.reprintAppointedEnabled;
	}

	@Override
	public boolean canReprintLast() {
		return this.reprintLastEnabled;
	}

	@Override
	public boolean canReprintLastsettleAccountsBill() {
		return this.reprintLastSettleAccountsBillEnabled;
	}

	@Override
	public boolean canSettleAccounts() {
		return this.settleAccountsEnabled;
	}

	@Override
	public boolean canSignIn() {
		return this.signInEnabled;
	}

	@Override
	public boolean canSignOut() {
		return this.signOutEnabled;
	}

	/**
	 * Returns the needPrint setting read from the needPrint property.
	 */
	@Override
	public boolean needPrintBill() {
		return needPrint;
	}

}
