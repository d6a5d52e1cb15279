/*
 * Carries out point-of-sale Alipay payments by delegating to AlipayPay2Home and reshaping its
 * results for the caller. pay resolves the store from the cash register bound to the session's
 * MACHINE_ID and OWNER_ID, then either starts a QR-code order and saves its image under a
 * configured folder, or charges a scanned payment code directly; refund looks the store up the
 * same way. Each method answers through a boolean plus the inData and message holders, and turns
 * exceptions into a false result; pay, refund and query add caller-facing keys such as REF_NUM and
 * SWF_NUM to the gateway's response map in inData.value.
 */
package com.jalratro.workbench.device.web.pay.waiter;

import com.alipay.demo.trade.utils.ZxingUtils;
import com.jalratro.crosslink.retail.document.homeintf.CashRegisterHome;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.MisPosAlipay;
import com.jalratro.workbench.device.alipay2.homeintf.AlipayPay2Home;
import com.jalratro.workbench.device.web.pay.homeintf.MisPosPayAli2Home;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * <code>MisPosPayAli2Waiter</code> is the implementation of MisPosPayAli2Home.
 * 
 * @see com.jalratro.workbench.device.web.pay.homeintf.MisPosPayAli2Home
 */
public class MisPosPayAli2Waiter implements MisPosPayAli2Home {
	/**
	 * Message bundle MisPosRes from MisPosAlipay's package; its MSG_MIS_PAY_FAILUER text is what
	 * callers get when a payment code is blank or a code payment is not confirmed.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(MisPosAlipay.class.getPackage().getName() + ".MisPosRes");
	@Override
	public boolean pay(HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData,
			VariantHolder<String> message) {
		boolean success = false;
		try {
			String company = (String)WaiterFactory.getEnv("COMPANY");
			String storeId ="";//门店编号
			String storeName ="";//门店名称
			String realName = (String)WaiterFactory.getSession().getContext().getTopic("USER_CODE");//操作员
			CashRegisterHome cshRegisterHome = (CashRegisterHome) WaiterFactory.getWaiter(CashRegisterHome.class);
			VariantHolder data = new VariantHolder();
			data.value=new TransientRecordSet();
			// The first record of the cash register found by the session's MACHINE_ID and OWNER_ID
			// supplies SHOP_CODE and SHOP_NAME; a failed lookup aborts with the lookup's message.
			if (!cshRegisterHome.get(new Object [] {
					(String) WaiterFactory.getSession().getContext().getTopic("MACHINE_ID"),
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID") }, data,message)) {
				throw new Exception(message.value);
			}
			storeId=((RecordSet) data.value).getRecord(0).getField("SHOP_CODE").getString();
			storeName=((RecordSet) data.value).getRecord(0).getField("SHOP_NAME").getString();
			String isPortal=(String)(params.get("IS_PORTAL"));
			String payModeCode=(String)(params.get("PAY_MODE_CODE"));
			String opEnter=(String)(params.get("OP_ENTER"));
			String payType=(String)(params.get("PAY_TYPE"));
			// PAY_TYPE picks the flow: QR_CODE_OFFLINE continues to the QR image step below, while
			// BARCODE_PAY_OFFLINE returns from inside its own branch.
			if(payType==null||payType.length()==0) {
				throw new Exception("订单业务类型为空！");
			}
			HashMap<String, Object> precreateMap = new HashMap<String, Object>();
			precreateMap.put("store_id", storeId);
			precreateMap.put("store_name", storeName);
			// Store code, name and company are joined, e.g. S01, Main and C1 give "S01Main-C1";
			// PAY_VAL must be non-null because toString is called on it.
			precreateMap.put("subject", String.valueOf(storeId)+String.valueOf(storeName)+"-"+String.valueOf(company));
			precreateMap.put("total_fee", params.get("PAY_VAL").toString());
			precreateMap.put("operator_id", realName);
			precreateMap.put("extend_params", "\"STORE_TYPE\":\"1\",\"STORE_ID\":\"" + storeId + "\",\"MACHINE_ID\":\"" + storeId + "\"");
			precreateMap.put("PAY_MODE_CODE",payModeCode);
			precreateMap.put("OP_ENTER",opEnter);
			precreateMap.put("IS_PORTAL",isPortal);
			
			boolean status = false;
			HashMap<String, Object> retInfo = new HashMap<String, Object>();
			HashMap<String, Object> respInfo = null;
			if(payType.equals("QR_CODE_OFFLINE")) {//二维码支付							
				AlipayPay2Home wx = (AlipayPay2Home) WaiterFactory.getWaiter(AlipayPay2Home.class);
				status = wx.precreate(precreateMap, inData, message);
				if (!status){
					throw new Exception(message.value);
				}
				// respInfo is the same map object as inData.value, so the keys added after the QR
				// step land in the gateway's response.
				respInfo = inData.value;
			}else if(payType.equals("BARCODE_PAY_OFFLINE")) {//付款码
				String authCode=(String)(params.get("AUTH_CODE"));
				// A blank AUTH_CODE ends the call with the bundle message before the gateway is
				// called.
				if(authCode==null||authCode.trim().length()==0) {
					message.value = messages.getString("MSG_MIS_PAY_FAILUER");
					return false;
				}
				precreateMap.put("dynamic_id_type", "bar_code");
				precreateMap.put("dynamic_id", authCode);
				precreateMap.put("PAY_MODE_CODE", (String)(params.get("PAY_MODE_CODE")));
				AlipayPay2Home  wx = (AlipayPay2Home) WaiterFactory.getWaiter(AlipayPay2Home.class);
				status = wx.tradePay(precreateMap, inData, message);
				if (!status){
					throw new Exception(message.value);
				}
				HashMap<String,Object> respInfo1 = inData.value;
				String trade_no = (String)respInfo1.get("trade_no");
				String trade_status = (String)respInfo1.get("trade_status");
				retInfo.put("SWF_NUM",trade_no);
				retInfo.put("TRADE_STATUS",respInfo1.get("trade_status"));
				retInfo.put("REMARKS",respInfo1.get("trade_status_des"));
				// Success needs both a non-blank trade_no and trade_status
				// ORDER_SUCCESS_PAY_SUCCESS; any other status returns false with the bundle
				// message rather than throwing.
				if (trade_no == null || trade_no.trim().length()<=0 || trade_status == null || !trade_status.equals("ORDER_SUCCESS_PAY_SUCCESS")){
					message.value = messages.getString("MSG_MIS_PAY_FAILUER");
					return false;
				}else {
					//返回金额和业务流水号
					inData.value.put("PAY_VAL",params.get("PAY_VAL"));//返回交易金额
					inData.value.put("REF_NUM",respInfo1.get("out_trade_no"));//返回商户订单号
					inData.value.put("SWF_NUM",trade_no);//返回支付宝交易号
					return true;
				}
			}
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String pathSave=sysParameterHome.getValue("MIS_POS_PAY_ALI_QR_CODE_PATH");	//分店二维码图片要保存到的目录
			if (pathSave == null || pathSave.length() == 0) {
				throw new Exception("参数【MIS_POS_PAY_ALI_QR_CODE_PATH】未设值！ ");
			}
			// pathUrl is joined to the file name with no separator, so it must end with its own
			// '/' for the returned URL to resolve.
			String pathUrl=sysParameterHome.getValue("MIS_POS_PAY_ALI_QR_CODE_URL");//访问二维码图片的基础url,服务器可以根据pathSave为访问的文件夹映射虚拟目录
			if (pathSave == null || pathSave.length() == 0) {
				throw new Exception("参数【MIS_POS_PAY_ALI_QR_CODE_URL】未设值！ ");
			}
			//1.生成二维码				
			String qrCode =(String)	respInfo.get("QR_CODE_URL"); // 二维码中保存的内容  
			// The image is named after the merchant order number, e.g. out_trade_no T100 gives
			// qr-T100.png, saved as pathSave/qr-T100.png.
			String fileName = String.format("qr-%s.png", respInfo.get("out_trade_no"));// 生成的二维码图片名称
			// 生成的二维码图片保存路径   
			String stickerPrintPath = pathSave + File.separator  + fileName; // 要生成的二维码的完整地址  
			ZxingUtils.getQRCodeImge(qrCode, 256, stickerPrintPath);//256 分辨率		    		        
			
	        //2.二维码完整地址  
			inData.value.remove("qr_code");
			inData.value.put("VAL",params.get("PAY_VAL"));
	        inData.value.put("REF_NUM",respInfo.get("out_trade_no"));
	        inData.value.put("PAY_MODE",payType);		 
	        inData.value.put("QR_CODE_URL", pathUrl + fileName); //应返回可访问的URL
			inData.value.put("PAY_MODE_CODE", (String)(params.get("PAY_MODE_CODE")));
			success = true;
		} catch (Exception e) {
			// Any exception, including a false gateway result rethrown with its text, ends here:
			// ExceptionFormat.format gets the exception and the message holder, and pay returns
			// false.
			ExceptionFormat.format(e, message);
		}
		return success;
	}

	@Override
	public boolean cancel(HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData,
			VariantHolder<String> message) {
		boolean success = false;
		try {
			HashMap<String, Object> cancelMap = new HashMap<String, Object>();
			String operatorId = (String)WaiterFactory.getSession().getContext().getTopic("USER_CODE");
			// PAY_VAL must be a BigDecimal here, whereas pay only calls toString on it; the order
			// is identified by REF_NUM, sent as out_trade_no.
			BigDecimal payVal=(BigDecimal)(params.get("PAY_VAL"));
			String opEnter=(String)(params.get("OP_ENTER"));
			String refNum = (String)params.get("REF_NUM");
			cancelMap.put("out_trade_no", refNum);
			cancelMap.put("operator_id", operatorId);
			cancelMap.put("PAY_MODE_CODE", (String)(params.get("PAY_MODE_CODE")));
			cancelMap.put("OP_ENTER", opEnter);
			cancelMap.put("PAY_VAL", payVal.toString());
			AlipayPay2Home  wx = (AlipayPay2Home) WaiterFactory.getWaiter(AlipayPay2Home.class);
			boolean status = wx.cancel(cancelMap, inData, message);
			if (!status){
				throw new Exception(message.value);
			}
			success = true;
		} catch (Exception e) {
		}
		// Any exception, including a false gateway result, yields false; message then holds only
		// what the gateway wrote into it, if anything.
		return success;
	}

	@Override
	public boolean refund(HashMap<String, Object> params, VariantHolder<HashMap<String, Object>> inData,
			VariantHolder<String> message) {
		// success starts true and only the catch clears it; a blank AUTH_CODE returns false early
		// with the bundle message.
		boolean success=true;
		try {
			boolean status = false;
			HashMap<String, Object> refund_params = new HashMap<String, Object>();
			String authCode=(String)(params.get("AUTH_CODE"));//付款码
			if(authCode==null||authCode.trim().length()==0) {
				message.value = messages.getString("MSG_MIS_PAY_FAILUER");
				return false;
			}
			String isPortal=(String)(params.get("IS_PORTAL"));
			String opEnter=(String)(params.get("OP_ENTER"));
			String refundAmount = ((BigDecimal)params.get("PAY_VAL")).toString();//退款金额
			String operatorId = (String)WaiterFactory.getSession().getContext().getTopic("USER_CODE");
			String storeId ="";//门店编号
			String storeName ="";//门店名称
			CashRegisterHome cshRegisterHome = (CashRegisterHome) WaiterFactory.getWaiter(CashRegisterHome.class);
			VariantHolder data = new VariantHolder();
			data.value=new TransientRecordSet();
			if (!cshRegisterHome.get(new Object [] {
					(String) WaiterFactory.getSession().getContext().getTopic("MACHINE_ID"),
					(BigDecimal) WaiterFactory.getSession().getContext().getTopic("OWNER_ID") }, data,message)) {
				throw new Exception(message.value);
			}
			storeId=((RecordSet) data.value).getRecord(0).getField("SHOP_CODE").getString();
			storeName=((RecordSet) data.value).getRecord(0).getField("SHOP_NAME").getString();
			refund_params.put("out_trade_no", authCode);//上面的付款码
			refund_params.put("refund_amount", refundAmount);//退款金额
			refund_params.put("store_id", storeId);
			refund_params.put("store_name", storeName);
			refund_params.put("operator_id", operatorId);
			refund_params.put("PAY_MODE_CODE", (String)(params.get("PAY_MODE_CODE")));
			refund_params.put("OP_ENTER", opEnter);
			refund_params.put("IS_PORTAL", isPortal);
			AlipayPay2Home  wx = (AlipayPay2Home) WaiterFactory.getWaiter(AlipayPay2Home.class);
			status = wx.refund(refund_params, inData, message);
			if (!status){
				throw new Exception(message.value);
			}		
			HashMap<String,Object> respInfo = inData.value;
			// REF_NUM and SWF_NUM are copied from the gateway's out_trade_no and trade_no in the
			// same map.
			inData.value.put("REF_NUM",respInfo.get("out_trade_no"));//返回商户订单号
			inData.value.put("SWF_NUM",respInfo.get("trade_no"));//返回支付宝交易号
		}catch(Exception e) {
			success=false;
		}
		return success;
	}
	
	@Override
	public boolean query(HashMap<String, Object> params, 
			HashMap<String, Object> extendParams,
			VariantHolder<HashMap<String, Object>> inData, 
			VariantHolder<String> message) throws RemoteException{
		boolean success=true;
		try {
			String logType=(String)params.get("UNIT_ID");
			String pygLogId=(String)params.get("PYG_LOG_ID");	
			// The gateway record key is UNIT_ID then PYG_LOG_ID, both parsed as BigDecimal; a
			// missing or non-numeric value throws and query returns false.
			Object[] pkStrings = new Object[] { new BigDecimal(logType), new BigDecimal(pygLogId) };
			AlipayPay2Home  wx = (AlipayPay2Home) WaiterFactory.getWaiter(AlipayPay2Home.class);
			boolean status = wx.query(pkStrings, extendParams, inData, message);
			if (!status) {
				throw new Exception(message.value);
			}
			HashMap<String,Object> respInfo = inData.value;
			// VAL, REF_NUM and PAY_MODE_CODE come from the caller's extendParams and only SWF_NUM
			// from the gateway response, so extendParams must not be null.
			inData.value.put("VAL",extendParams.get("PAY_VAL"));
			inData.value.put("REF_NUM",extendParams.get("out_trade_no"));//返回商户订单号
			inData.value.put("SWF_NUM",respInfo.get("trade_no"));//返回支付宝交易号
			inData.value.put("PAY_MODE_CODE", (String)(extendParams.get("PAY_MODE_CODE")));
		}catch(Exception e) {
			success=false;
		}
		return success;
	}

}
