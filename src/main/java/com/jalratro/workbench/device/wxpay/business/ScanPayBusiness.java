/*
 * Takes a payment code scanned at a till, runs one payment against a remote pay API and reports
 * the outcome through a ResultListener callback. run sends the pay request, can log the request
 * and reply, reports the call timing, and then sorts the reply by return_code, signature,
 * result_code and err_code. When the outcome is unclear, doPayQueryLoop calls doOnePayQuery
 * repeatedly, with a sleep before each call. If the outcome is still unknown, doReverseLoop writes
 * a pending log row and calls doOneReverse while recallPending stays true. transactionId and
 * recallPending are instance fields shared by these methods, and run never resets them.
 */
package com.jalratro.workbench.device.wxpay.business;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.wxpay.common.Configure;
import com.jalratro.workbench.device.wxpay.common.ReporterFactory;
import com.jalratro.workbench.device.wxpay.common.Signature;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayReqData;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayResData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryReqData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryResData;
import com.jalratro.workbench.device.wxpay.protocol.report.ReportReqData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseReqData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseResData;
import com.jalratro.workbench.device.wxpay.service.ReportService;
import com.jalratro.workbench.device.wxpay.service.ReverseService;
import com.jalratro.workbench.device.wxpay.service.ScanPayQueryService;
import com.jalratro.workbench.device.wxpay.service.ScanPayService;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanPayBusiness {
	/**
	 * 每次调用支付查询接口前的休眠时间(毫秒)
	 */
	private int waitingTimeBeforePayQueryService = 2000;
	/**
	 * Maximum number of pay-result queries per unclear payment. doPayQueryLoop turns 0 into 1, and
	 * a negative value makes it run no queries at all.
	 */
	private int payQueryLoopCount = 10;
	/**
	 * Pause in milliseconds before each reverse attempt except the first. doReverseLoop skips the
	 * sleep when i is 0.
	 */
	private int waitingTimeBeforeReverseService = 2000;
	/**
	 * Upper bound on reverse attempts. No setter changes it, so it stays at 10.
	 */
	private int reverseLoopCount = 10;
	private ScanPayService scanPayService;
	private ScanPayQueryService scanPayQueryService;
	private ReverseService reverseService;
	/**
	 * Transaction id from the last successful pay reply or successful query. run passes it to
	 * onSuccess, and a later run on the same instance sees the old value until it is overwritten.
	 */
	private String transactionId = "";
	/**
	 * Tells doReverseLoop whether to try another reverse. doReverseLoop sets it to true before its
	 * first attempt, and doOneReverse sets it from the reply's recall flag.
	 */
	private boolean recallPending = false;
	private static Logger logger = LoggerFactory.getLogger(ScanPayBusiness.class);
	
	/**
	 * Outcome callbacks used by run. Pay-reply outcomes receive the parsed ScanPayResData, query
	 * and reverse outcomes receive the last ScanPayQueryResData, and transnumber is the
	 * transaction id.
	 */
	public interface ResultListener
	{
        //提交被包支付请求后，微信返回数据为空或return_code为空
        public abstract void onFailByReturnCodeError(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回的return_code为FAIL
        public abstract void onFailByReturnCodeFail(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回参数验证签名失败，即数据被纂改
        public abstract void onFailBySignInvalid(ScanPayResData scanPayResData);
        
       //提交被包支付请求后，微信返回二维码已过期
        public abstract void onFailByAuthCodeExpire(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回未授权的二维码或错误的二维码
        public abstract void onFailByAuthCodeInvalid(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回用户账户余额不足
        public abstract void onFailByMoneyNotEnough(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回其它错误
        public abstract void onFail(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，微信返回支付成功
        public abstract void onSuccess(ScanPayResData scanPayResData, String transnumber);
        
        //提交被包支付请求后，微信返回用户输入密码的过程中
        public abstract void onWaitingUserPaying(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，因用户长时间未输入密码(不同门店后台设置时长不同)，被撤销
        public abstract void onFailByUserPayingFailAndReverseSucc(ScanPayResData scanPayResData);
        
        //提交被包支付请求后，因用户长时间未输入密码(不同门店后台设置时长不同)，未被撤销，仍存在，以后未知支付结果了
        public abstract void onFailByUserPayingFailAndReverseFail(ScanPayResData scanPayResData);
        
        //提交主动请求后，主动查询返回支付成功
        public abstract void onSuccessByQueryResult(ScanPayQueryResData scanPayQueryResData, String transnumber);
        
        //提交主动请求后，主动查询返回没有完成支付
        public abstract void onFailByQueryResult(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回已转入退款
        public abstract void onFailByQueryResultRefund(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回未支付
        public abstract void onFailByQueryResultNotPay(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回已关闭
        public abstract void onFailByQueryResultClosed(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回已撤销
        public abstract void onFailByQueryResultRevoked(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回支付失败
        public abstract void onFailByQueryResultPayerror(ScanPayQueryResData scanPayQueryResData);
	    
        //提交主动请求后，主动查询返回支付未知
        public abstract void onUnknownByQueryResult(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回支付未知，然后撤销成功
        public abstract void onUnknownByQueryResultAndReverseSuccess(ScanPayQueryResData scanPayQueryResData);
        
        //提交主动请求后，主动查询返回支付未知，然后撤销失败
        public abstract void onUnknownByQueryResultAndReverseFailed(ScanPayQueryResData scanPayQueryResData);
	}
	
    /**
     * All three services are built from the same reqParameters. Any failure while building them is
     * passed on to the caller.
     */
    public ScanPayBusiness(HashMap<String,String> reqParameters) throws IllegalAccessException, ClassNotFoundException, InstantiationException, Exception{
    	this.scanPayService = new ScanPayService(reqParameters);
    	this.scanPayQueryService = new ScanPayQueryService(reqParameters);
    	this.reverseService = new ReverseService(reqParameters);
    }
    
    //businessParameters参数说明：
    //PAY_MODE_CODE String
    //NEED_REGISTER String('Y' | 'N')
    //SHOP_ID String
    //MACH_ID String
    //CUST_ID String
    //CUST_OWNER_ID String
    //OP_ENTER String 操作员的所属机构，设备才会如此传递，而网页则为null
    //total_fee String
    //payLogKey Object
	public void run(HashMap<String,String> reqParameters, Object businessParameters, Object payLogKey, ScanPayReqData scanPayReqData, ResultListener resultListener) throws Exception
	{		
		// businessParameters must be a HashMap, or this cast throws ClassCastException before any
		// request is sent.
		HashMap p = (HashMap)businessParameters;
		String pay_mode_code = (String)p.get("PAY_MODE_CODE");
		String need_register = (String)p.get("NEED_REGISTER");
		String out_trade_no = scanPayReqData.getOut_trade_no();
		logger.info("run: execute ScanPayBusiness.run start, out_trade_no=" + out_trade_no + " ,options=" + businessParameters.toString() + " ,scanPayReqData=" + scanPayReqData.toString());
		// Only the pay request falls between these two timestamps, so the reported duration leaves
		// out parsing, logging and reporting.
		long beginApiServiceTimestamp = System.currentTimeMillis();
		//1、先调用微信支付接口
		String payServiceResponseString = scanPayService.request(reqParameters, scanPayReqData);
		logger.info("run: after invoke scanPayService.request and xml data returned, out_trade_no=" + out_trade_no + " ,payServiceResponseString=" + payServiceResponseString);
		long endApiServiceTimestamp = System.currentTimeMillis();
        // The parse can yield null, for example on an empty reply. Every use below checks for null
        // before reading a field.
        ScanPayResData scanPayResData = (ScanPayResData)Util.getObjectFromXML(payServiceResponseString, ScanPayResData.class);
		String transaction_id = scanPayResData != null ? scanPayResData.getTransaction_id() : null;
        logger.info("run: after invoke scanPayService.request and after convert xml data to java object, out_trade_no=" + out_trade_no + " ,transaction_id=" + transaction_id + " ,scanPayResData=" + scanPayResData);
		if(BoolStr.getBoolean(need_register))
		{
			//需要登记微信支付接口请求与返回
			SysInformationHome sysInformationHome = (SysInformationHome)(WaiterFactory.getWaiter(SysInformationHome.class));
			BigDecimal user_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			Date sysdate = sysInformationHome.now();
			// registerGatewayLog throws if the log row cannot be written. That aborts run before
			// the report is sent and before any listener callback.
			this.registerGatewayLog(payLogKey, pay_mode_code, null, null, null, null, null, null, scanPayResData != null ? scanPayResData.toString() : "微信返回数据为空！", scanPayResData != null ? scanPayResData.getReturn_code() : null, scanPayResData != null ? scanPayResData.getReturn_msg() : null, sysdate, user_id, null);
		}
		//2、上报微信支付接口调用结果
		ReportReqData reportReqData = new ReportReqData(reqParameters, scanPayReqData.getDevice_info(), Configure.PAY_API, (int)(endApiServiceTimestamp - beginApiServiceTimestamp), scanPayResData != null ? scanPayResData.getReturn_code() : null, scanPayResData != null ? scanPayResData.getReturn_msg() : null, scanPayResData != null ? scanPayResData.getResult_code() : null, scanPayResData != null ? scanPayResData.getErr_code() : null, scanPayResData != null ? scanPayResData.getErr_code_des() : null, out_trade_no, scanPayReqData.getSpbill_create_ip());
		// In both branches the report goes out before the reply is judged, so a null or failed
		// reply is still reported.
		if(Configure.isUseThreadToDoReport())
		{
			//使用异步上报
		    ReporterFactory.getReporter(reqParameters, reportReqData).run();
		}
		else
		{
			//直接上报
			ReportService.request(reqParameters, reportReqData);
		}
		//3、更新本地支付接口调用结果
		if(scanPayResData != null && scanPayResData.getReturn_code() != null)
		{
			// Any return_code other than FAIL, not only SUCCESS, goes on to the signature check.
			if(scanPayResData.getReturn_code().equals("FAIL"))
			{
				//微信返回错误或未知结果
				resultListener.onFailByReturnCodeFail(scanPayResData);
				logger.info("run: wx pay api interface call failure, return_code is fail, out_trade_no=" + out_trade_no + " ,scanPayResData=" + scanPayResData.toString());
				return;
			}
			else
			{
				//4、验证签名是否有效
                if(!Signature.checkIsSignValidFromResponseString(reqParameters, payServiceResponseString))
                {
                	//支付接口返回体的签名无效，返回数据已被修改
                	logger.info("run: wx pay response data sign is modified, out_trade_no=" + out_trade_no + " ,scanPayResData=" + scanPayResData.toString());
                	resultListener.onFailBySignInvalid(scanPayResData);
                    return;
                }
                else
                {
        			String resultCode = scanPayResData.getResult_code();
        			String errorCode = scanPayResData.getErr_code();
        			//支付返回结果为成功
        			if(resultCode != null && resultCode.equals("SUCCESS"))
        			{
        				transactionId = scanPayResData.getTransaction_id();
        				resultListener.onSuccess(scanPayResData, transactionId);
        				logger.info("run: wx pay is success by once, out_trade_no=" + out_trade_no + " ,transaction_id=" + transactionId + " ,scanPayResData=" + scanPayResData.toString());
        				return;
        			}
        			else
        			{
        				// A non-blank err_code other than SYSTEMERROR, BANKERROR and USERPAYING
        				// counts as a definite failure, and every such code goes to the generic
        				// onFail. A null or blank err_code with a non-SUCCESS result_code falls
        				// through to the query path.
        				if(errorCode != null && errorCode.trim().length() > 0 && !errorCode.equals("SYSTEMERROR") && !errorCode.equals("BANKERROR") && !errorCode.equals("USERPAYING"))
        				{
        					//明确的支付失败
        					resultListener.onFail(scanPayResData);
        					logger.info("run: wx pay is clear failed, out_trade_no=" + out_trade_no + " ,errorCode=" + errorCode + " ,scanPayResData=" + scanPayResData.toString());
        					return;
        				}
        				else if(errorCode != null && errorCode.equals("USERPAYING"))
        				{
        					resultListener.onWaitingUserPaying(scanPayResData);
        					logger.info("run: wx pay is waiting for user paying, out_trade_no=" + out_trade_no + " ,errorCode=" + errorCode + " ,scanPayResData=" + scanPayResData.toString());
        					return;
        				}
        				else
        				{
        		            //6、接口由于其它原因而返回错误或未知
        		    		//7、此时调用查询接口，查询支付结果，若还是不能获知最终结果，就再调用冲正
        		    		HashMap q = new HashMap();
        		    		q.put("PAY_MODE_CODE", pay_mode_code);
        		    		q.put("NEED_REGISTER", need_register);
        		    		q.put("PAY_LOG_KEY", payLogKey);
        					int pay_query_retry_count = 3;
        					logger.info("run: wx pay result is unknown, before invoke doPayQueryLoop, out_trade_no=" + out_trade_no + " ,optionParams=" + q.toString() + " ,scanPayResData=" + scanPayResData.toString());
    			            VariantHolder scanPayQueryResDataHolder = new VariantHolder();
    			            // The loop returns 1 for paid, 0 for definitely not paid and 3 when
    			            // every query stayed unclear. The holder receives the parsed reply of
    			            // the last query made.
    			            int queryResult = doPayQueryLoop(reqParameters, q, payQueryLoopCount, out_trade_no, scanPayQueryResDataHolder);
    			            ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData)scanPayQueryResDataHolder.value;
    			            logger.info("run: wx pay result is unknown, after invoke doPayQueryLoop, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
    			            if(queryResult == 1)
    			            {
    			            	// doOnePayQuery has just stored the queried transaction id in
    			            	// transactionId. That id is reported here together with the
    			            	// original pay reply, not the query reply.
    			            	resultListener.onSuccess(scanPayResData, transactionId);
    			            	logger.info("run: wx pay result is unknown, query pay result is success, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,transaction_id=" + transactionId + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
    			            	return;
    			            }
    			            else if(queryResult == 0)
    			            {
    			            	// A result of 0 can come from err_code ORDERNOTEXIST as well as
    			            	// from a failed trade state. In that case trade_state may be null,
    			            	// and the generic onFailByQueryResult below handles it.
    			            	String tradeStatus = scanPayQueryResData.getTrade_state();
				                if(tradeStatus != null && tradeStatus.equals("REFUND"))
				                {
				            		resultListener.onFailByQueryResultRefund(scanPayQueryResData);
		    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
				                    return;
				                }
				                if(tradeStatus != null && tradeStatus.equals("NOTPAY"))
				                {
				            		resultListener.onFailByQueryResultNotPay(scanPayQueryResData);
		    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
				                    return;
				                }
				                if(tradeStatus != null && tradeStatus.equals("CLOSED"))
				                {
				                	resultListener.onFailByQueryResultClosed(scanPayQueryResData);
		    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
				                    return;
				                }
				                if(tradeStatus != null && tradeStatus.equals("REVOKED"))
				                {
				                	resultListener.onFailByQueryResultRevoked(scanPayQueryResData);
		    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
				                    return;
				                }
				                if(tradeStatus != null && tradeStatus.equals("PAYERROR"))
				                {
				                	resultListener.onFailByQueryResultPayerror(scanPayQueryResData);
		    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
				                    return;
				                }
				                resultListener.onFailByQueryResult(scanPayQueryResData);
	    			            logger.info("run: wx pay result is unknown, query pay result is clear failed, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,tradeStatus=" + tradeStatus + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
    			                return;
    			            }
    			            else
    			            {
	    			            logger.info("run: wx pay result is unknown, query pay result is unknown, before invoke doReverseLoop, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,options=" + businessParameters.toString() + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
    			            	// doReverseLoop receives the full business parameters because it
    			            	// needs SHOP_ID, MACH_ID, CUST_ID, CUST_OWNER_ID, OP_ENTER and
    			            	// total_fee, none of which are in q.
    			            	Object options = p;
    				            int reverseResult = 0;
    			                reverseResult = doReverseLoop(reqParameters, options, out_trade_no);
    			                logger.info("run: wx pay result is unknown, query pay result is unknown, after invoke doReverseLoop, out_trade_no=" + out_trade_no + " ,queryResult=" + queryResult + " ,reverseResult=" + reverseResult + " ,scanPayQueryResData=" + scanPayQueryResData.toString() + " ,scanPayResData=" + scanPayResData.toString());
    				            // A successful reverse has no explicit return, and the method
    				            // simply ends after the callback.
    				            if(reverseResult == 1)
    				            {
    				            	//查询支付结果未知，冲正成功，即没有支付成功
    				            	resultListener.onUnknownByQueryResultAndReverseSuccess(scanPayQueryResData);
    				            }
    				            else
    				            {
    				            	//查询支付结果未知，冲正失败，但未知是否支付成功
    				            	resultListener.onUnknownByQueryResultAndReverseFailed(scanPayQueryResData);
    				            	return;
    				            }
    			            }
        				}
        			}
                }
			}
		}
		else
		{
			//5、微信返回数据为空或return_code为空
			resultListener.onFailByReturnCodeError(scanPayResData);
			// scanPayResData may be null here, so the listener must accept a null argument.
			logger.info("run: wx pay api interface call failure, scanPayResData is null || scanPayResData.getReturn_code is null, out_trade_no=" + out_trade_no);
		}
	}
	
	/**
	 * Each attempt sleeps first and then queries. With the defaults of 10 attempts and 2000 ms, an
	 * order that stays unclear costs about 20 seconds of sleep before 3 is returned.
	 */
	private int doPayQueryLoop(HashMap<String,String> reqParameters, Object options, int retryCount, String out_trade_no, VariantHolder<Object> scanPayQueryResDataHolder) throws Exception
	{
		if(retryCount == 0)
		{
			retryCount = 1;
		}
		// One request object is built once and reused for every attempt. It looks the order up by
		// out_trade_no.
		ScanPayQueryReqData scanPayQueryReqData = new ScanPayQueryReqData(reqParameters, "", out_trade_no);
		
		for(int i = 0; i < retryCount; i++)
		{
			int result = 0;
			// doOnePayQuery returns 2 for unclear, and this loop maps unclear to 3 only after the
			// attempts run out.
			result = doOnePayQuery(reqParameters, options, out_trade_no, scanPayQueryReqData, scanPayQueryResDataHolder);
			if(result == 1)
			{
				//支付结果为成功
				return 1;
			}
			else if(result == 0)
			{
				//支付结果为失败
				return 0;
			}
			else
			{
				//支付结果未知
			}
		}

		return 3;
	}
	
	private int doOnePayQuery(HashMap<String,String> reqParameters, Object options, String out_trade_no, ScanPayQueryReqData scanPayQueryReqData, VariantHolder<Object> scanPayQueryResDataHolder) throws Exception
	{
	    // The sleep also comes before the first query, so the first query follows the pay call by
	    // the full wait.
	    Thread.sleep(waitingTimeBeforePayQueryService);
		HashMap p = (HashMap)options;
		String pay_mode_code = (String)p.get("PAY_MODE_CODE");
		String need_register = (String)p.get("NEED_REGISTER");
		Object payLogKey = p.get("PAY_LOG_KEY");
		logger.info("doOnePayQuery: before query wx pay result, out_trade_no=" + out_trade_no + " ,options=" + options.toString() + " ,scanPayQueryReqData=" + scanPayQueryReqData.toString());
		String scanPayQueryServiceResponseString = scanPayQueryService.request(reqParameters, scanPayQueryReqData);
		logger.info("doOnePayQuery: after invoke scanPayQueryService.request, xml data returned, out_trade_no=" + out_trade_no + " ,payQueryServiceResponseString=" + scanPayQueryServiceResponseString);
		ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData)Util.getObjectFromXML(scanPayQueryServiceResponseString, ScanPayQueryResData.class);
		// The holder is set even when the parse yields null, so the caller always sees the latest
		// attempt.
		scanPayQueryResDataHolder.value = scanPayQueryResData;
		logger.info("doOnePayQuery: after query wx pay result and after convert xml data to java object, out_trade_no=" + out_trade_no + " ,scanPayQueryResData=" + scanPayQueryResData);
		if(BoolStr.getBoolean(need_register))
		{
			//需要登记微信支付接口请求与返回
			SysInformationHome sysInformationHome = (SysInformationHome)(WaiterFactory.getWaiter(SysInformationHome.class));
			BigDecimal user_id = (BigDecimal)WaiterFactory.getSession().getContext().getTopic("USER_ID");
			// Unlike the pay log row, this row carries out_trade_no as its reference number.
			this.registerGatewayLog(payLogKey, pay_mode_code, null, null, out_trade_no, null, null, null, scanPayQueryResData != null ? scanPayQueryResData.toString() : "支付结果未知，查询支付结果时，微信返回数据为空！", scanPayQueryResData != null ? scanPayQueryResData.getReturn_code() : null, scanPayQueryResData != null ? scanPayQueryResData.getReturn_msg() : null, sysInformationHome.now(), user_id, null);
		}
		if(scanPayQueryResData != null && scanPayQueryResData.getReturn_code() != null)
		{
			String errorCode = scanPayQueryResData.getErr_code();
			// ORDERNOTEXIST is checked before return_code. A reply with return_code FAIL and this
			// err_code still counts as definitely not paid.
			if(errorCode != null && errorCode.equals("ORDERNOTEXIST"))
			{
				//此单未支付
				return 0;
			}
		    if(scanPayQueryResData.getReturn_code().equals("FAIL"))
		    {
		    	//微信返回错误或未知结果
		    	return 2;
		    }
		    else
		    {
				String resultCode = scanPayQueryResData.getResult_code();
				//支付返回结果为成功
				if(resultCode != null && resultCode.equals("SUCCESS"))
				{
					String tradeStatus = scanPayQueryResData.getTrade_state();
	                if(tradeStatus != null && tradeStatus.equals("SUCCESS"))
	                {
	                	//支付交易状态为成功
	                	transactionId = scanPayQueryResData.getTransaction_id();
	                	return 1;
	                }
	                // These five trade states mean the order will not be paid, and each yields 0.
	                if(tradeStatus != null && (tradeStatus.equals("REFUND") || tradeStatus.equals("NOTPAY") || tradeStatus.equals("CLOSED") || tradeStatus.equals("REVOKED") || tradeStatus.equals("PAYERROR")))
	                {
	                	//支付交易状态为失败
	                	return 0;
	                }
	                // A null trade state or any state not listed above stays unclear, so the loop
	                // queries again.
	                return 2;
				}
				else
				{
					return 2;
				}
		    }
		}
		else
		{
	    	//微信返回错误或未知结果
	    	return 2;
		}
	}
	
	/**
	 * Returns true only when both return_code and result_code are SUCCESS. Every other reply
	 * returns false and sets recallPending, which decides whether doReverseLoop tries again.
	 */
	private boolean doOneReverse(HashMap<String,String> reqParameters, Object options, String out_trade_no, ReverseReqData reverseReqData) throws Exception
	{
		HashMap p = (HashMap)options;
		// KEY is the id of the pending row that doReverseLoop registered. It is null when gateway
		// logging is off.
		Object key = p.get("KEY");
		String need_register = (String)p.get("NEED_REGISTER");
		String pay_mode_code = (String)p.get("PAY_MODE_CODE");
		// The time source is fetched even when no logging happens, because the branches below read
		// it for their timestamps.
		SysInformationHome sysInformationHome = (SysInformationHome)(WaiterFactory.getWaiter(SysInformationHome.class));
		logger.info("doOneReverse: before invoke reverseService.request, out_trade_no=" + out_trade_no + " ,options=" + options.toString() + " ,reverseReqData=" + reverseReqData.toString());
		if(BoolStr.getBoolean(need_register))
		{
			// With logging on, each attempt writes up to three rows: the request before the call,
			// the raw reply after it, and then a status row marked SC or FL with a remark.
			this.registerGatewayLog(key, pay_mode_code, null, null, out_trade_no, null, null, reverseReqData.toString(), null, null, null, null, null, null);
		}
		String reverseServiceResponseString = reverseService.request(reqParameters, reverseReqData);
		logger.info("doOneReverse: after invoke reverseService.request and xml data returned, out_trade_no=" + out_trade_no + " ,reverseResponseString=" + reverseServiceResponseString);
	    ReverseResData reverseResData = (ReverseResData)Util.getObjectFromXML(reverseServiceResponseString, ReverseResData.class);
		logger.info("doOneReverse: after invoke reverseService.request and after convert xml data to java object, out_trade_no=" + out_trade_no + " ,reverseResData=" + reverseResData);
		if(BoolStr.getBoolean(need_register))
		{
			this.registerGatewayLog(key, pay_mode_code, null, null, out_trade_no, null, null, null, reverseResData != null ? reverseResData.toString() : "对方返回数据为空！", reverseResData != null ? reverseResData.getReturn_code() : null, reverseResData != null ? reverseResData.getReturn_msg() : null, sysInformationHome.now(), null, null);
		}
		// With a null reply or null return_code, recallPending keeps its previous value. For
		// example, after doReverseLoop has set it to true, doReverseLoop tries again.
		if(reverseResData == null || reverseResData.getReturn_code() == null)
		{
			if(BoolStr.getBoolean(need_register))
			{
				this.registerGatewayLog(key, pay_mode_code, null, "FL", out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null, "reverseResData is null || return_code is null");
			}
			//对方返回数据不正确或未知
			return false;
		}
		else
		{
			String returnCode = reverseResData.getReturn_code();
			if(returnCode.equals("SUCCESS"))
			{
				String resultCode = reverseResData.getResult_code();
				if(resultCode != null && resultCode.equals("SUCCESS"))
				{
					if(BoolStr.getBoolean(need_register))
					{
						this.registerGatewayLog(key, pay_mode_code, null, "SC", out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null, "return_code eq success and result_code eq success: return_code=" + returnCode + ",return_msg=" + reverseResData.getReturn_msg() + ",result_code=" + resultCode + ",recall=" + reverseResData.getRecall());
					}
					//对方返回使用冲正成功
					recallPending = false;
					return true;
				}
				else
				{
					// After a failed reverse, only a recall value of exactly "Y" asks for another
					// attempt. Any other value, including null, ends the retries.
					String recall = reverseResData.getRecall();
					//对方返回使用冲正失败
					if(recall != null && recall.equals("Y"))
					{
						if(BoolStr.getBoolean(need_register))
						{
							this.registerGatewayLog(key, pay_mode_code, null, "FL", out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null, "return_code eq success and result_code !eq success and recall eq y: return_code=" + returnCode + ",return_msg=" + reverseResData.getReturn_msg() + ",result_code=" + resultCode + ",recall=" + recall);
						}
						recallPending = true;
					}
					else
					{
						if(BoolStr.getBoolean(need_register))
						{
							this.registerGatewayLog(key, pay_mode_code, null, "FL", out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null, "return_code eq success and result_code !eq success and recall !eq y: return_code=" + returnCode + ",return_msg=" + reverseResData.getReturn_msg() + ",result_code=" + resultCode + ",recall=" + recall);
						}
						// Clearing recallPending makes the remaining loop iterations do nothing.
						// For example, if this happens on attempt 2 of 10, attempts 3 to 10 skip
						// the call and the loop returns 0.
						recallPending = false;
					}
					return false;
				}
			}
			else
			{
				if(BoolStr.getBoolean(need_register))
				{
					this.registerGatewayLog(key, pay_mode_code, null, "FL", out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null, "return_code !eq success: return_code=" + returnCode + ",return_msg=" + reverseResData.getReturn_msg());
				}
				//对方返回return_code不正确或未知
				return false;
			}
		}
		
	}
	
	/**
	 * Returns 1 as soon as one reverse succeeds, and 0 otherwise. If logging is switched on and
	 * the pending row cannot be registered, it throws before any reverse is sent.
	 */
	private int doReverseLoop(HashMap<String,String> reqParameters, Object options, String out_trade_no) throws Exception
	{
		HashMap p = (HashMap)options;
		SysParameterHome sysParameterHome = (SysParameterHome)(WaiterFactory.getWaiter(SysParameterHome.class));
		String pay_mode_code = (String)p.get("PAY_MODE_CODE");
		String shop_id = (String)p.get("SHOP_ID");
		String mach_id = (String)p.get("MACH_ID");
		String cust_id = (String)p.get("CUST_ID");
		String cust_owner_id = (String)p.get("CUST_OWNER_ID");
		String op_enter = (String)p.get("OP_ENTER");
		VariantHolder pygRegisterIdHolder = new VariantHolder();
		VariantHolder pygRegisterIdMessageHolder = new VariantHolder();
		// For the reverse path, logging is decided by the PAY_MODE_GATEWAY_LOG system parameter,
		// looked up per pay mode code. The caller's NEED_REGISTER flag does not decide it.
		boolean pay_mode_gateway_log_switch = BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[]{pay_mode_code}, null));
		if(pay_mode_gateway_log_switch)
		{
			//打开支付接口日志登记开关
			//先登记一条冲正处理中的日志，冲正结果再据此登记
			BigDecimal payVal = new BigDecimal((String)p.get("total_fee")).divide(new BigDecimal(-100));
			PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome)(WaiterFactory.getWaiter(PaymentGatewayLogHome.class));
			HashMap d = new HashMap();
			d.put("PAY_MODE_CODE", pay_mode_code);
			d.put("PYG_OP", "RV");
			d.put("PAY_VAL", payVal);
			d.put("ORG_PAY_VAL", payVal);
			d.put("ORG_REF_NUM", out_trade_no);
			d.put("PYG_STATUS", "PG");
			d.put("CARD_NUM", "*");
			// Optional ids are stored as BigDecimal only when present. A non-numeric value throws
			// NumberFormatException.
			d.put("SHOP_ID", shop_id != null ? new BigDecimal(shop_id) : null);
			d.put("MACH_ID", mach_id);
			d.put("CUST_ID", cust_id != null ? new BigDecimal(cust_id) : null);
			d.put("CUST_OWNER_ID", cust_owner_id != null ? new BigDecimal(cust_owner_id) : null);
			d.put("OP_ENT", op_enter);
			d.put("OPR_ID", Global.GLOBAL_ID);
			// The third argument receives the new row id, which becomes KEY for doOneReverse. The
			// fourth argument receives the failure text used in the exception.
			if(paymentGatewayLogHome.register(null, d, pygRegisterIdHolder, pygRegisterIdMessageHolder))
			{
				//登记成功
			}
			else
			{
				throw new Exception((String)pygRegisterIdMessageHolder.value);
			}
		}
		// Forcing the flag to true makes sure the first attempt always runs, whatever an earlier
		// run left in the field.
		recallPending = true;
		HashMap rp = new HashMap();
		rp.put("KEY", pygRegisterIdHolder.value);
		// NEED_REGISTER follows the switch, so with logging off doOneReverse writes no rows and
		// KEY stays null.
		rp.put("NEED_REGISTER", BoolStr.getString(pay_mode_gateway_log_switch));
		rp.put("PAY_MODE_CODE", pay_mode_code);
		Object options2 = rp;
		// One reverse request is built once and resent on each attempt.
		ReverseReqData reverseReqData = new ReverseReqData(reqParameters, "", out_trade_no);
		// With the defaults, there are at most 10 attempts and 9 sleeps of 2000 ms, which is about
		// 18 seconds of sleep.
		for(int i = 0; i < reverseLoopCount; i++)
		{
			if(recallPending)
			{
				if(i != 0)
				{
					Thread.sleep(waitingTimeBeforeReverseService);
				}
				if(doOneReverse(reqParameters, options2, out_trade_no, reverseReqData))
				{
					return 1;
				}
			}
		}
		return 0;
	}
	
	public void setWaitingTimeBeforePayQueryServiceInvoked(int waitingTimeBeforePayQueryService)
	{
		// There is no range check. A value of 0 removes the pause before each query.
		this.waitingTimeBeforePayQueryService = waitingTimeBeforePayQueryService;
	}

	public void setPayQueryLoopInvokedCount(int payQueryLoopCount)
	{
		// 0 still gives one query. A negative value runs none, and the loop returns 3 with an
		// empty holder.
		this.payQueryLoopCount = payQueryLoopCount;
	}

	public void setWaitingTimeBeforeReverseServiceInvoked(int waitingTimeBeforeReverseService)
	{
		this.waitingTimeBeforeReverseService = waitingTimeBeforeReverseService;
	}

	public void setScanPayService(ScanPayService scanPayService)
	{
		// These setters replace the services built in the constructor. The new service is used by
		// the next request made.
		this.scanPayService = scanPayService;
	}
	
	public void setScanPayQueryService(ScanPayQueryService scanPayQueryService)
	{
		this.scanPayQueryService = scanPayQueryService;
	}
	
	public void setReverseService(ReverseService reverseService)
	{
		this.reverseService = reverseService;
	}
	
	private void registerGatewayLog(Object payLogKey, String payModeCode, String payGatewayOperation, String payGatewayStatus, String refNumber, String switchNumber, String originalRefNumber, String requestData, String responseData, String returnCode, String returnMessage, Date responseTime, BigDecimal operationId, String remarks) throws Exception
	{
		// Writes one gateway log row keyed by payLogKey. Any parameter passed as null is stored as
		// null in the row map.
		PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome)(WaiterFactory.getWaiter(PaymentGatewayLogHome.class));
		VariantHolder pygRegisterIdHolder = new VariantHolder();
		HashMap d = new HashMap();
		d.put("PAY_MODE_CODE", payModeCode);
		d.put("PYG_OP", payGatewayOperation);
		d.put("PYG_STATUS", payGatewayStatus);
		d.put("REF_NUM", refNumber);
		d.put("SWF_NUM", switchNumber);
		d.put("ORG_REF_NUM", originalRefNumber);
		d.put("REQ_DATA", requestData);
		d.put("RSP_DATA", responseData);
		d.put("RTN_CODE", returnCode);
		d.put("RTN_MSG", returnMessage);
		d.put("RSP_TIME", responseTime);
		d.put("OPR_ID", operationId);
		d.put("REMARKS", remarks);
		// The fourth argument receives the failure text, as in doReverseLoop, so the holder here
		// carries an error message rather than an id.
		if(paymentGatewayLogHome.register(payLogKey, d, null, pygRegisterIdHolder))
		{
			//登记成功
		}
		else
		{
			// A failed log write throws here and stops the calling payment flow at that step.
			throw new Exception((String)pygRegisterIdHolder.value);
		}
	}

}
