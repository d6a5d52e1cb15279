/*
 * Drives the Alipay 1.0 gateway for a point-of-sale terminal: QR-code precreate, barcode
 * createandpay, order queries, cancel (reversal), refund, and relaying the asynchronous payment
 * notice. Each public method fills a string map, posts it through AlipaySubmit.buildRequest,
 * parses the XML reply with parseXml, and answers with a boolean plus VariantHolder outputs,
 * turning every exception into errMsg through ExceptionFormat. When the PAY_MODE_GATEWAY_LOG
 * parameter enables it for the pay mode, a log row is registered before the gateway call, and
 * writeGatewayLog adds entries tied to that row's key afterwards. Uncertain barcode payments go
 * through doPayQueryLoop, which repeats doOnePayQuery, and then through doReverseLoop, which
 * repeats doOneReverse; the loop counts, delays and the reversing flag are instance fields those
 * helpers share.
 */
package com.jalratro.workbench.device.alipay.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.alipay.client.MisPosAlipayPayDialog;
import com.jalratro.workbench.device.alipay.homeintf.AlipayPayHome;
import com.jalratro.workbench.device.alipay.intf.AlipayPay;
import com.jalratro.workbench.device.util.ExceptionUtil;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.monitor.homeintf.SysSessionHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds retry settings as instance fields: queryDelayMs is slept before every query,
 * createAttempts and queryAttempts cap the query rounds after createandpay and in queryPayResult,
 * reverseDelayMs and reverseAttempts pace the cancel rounds, and reversing is cleared by
 * doOneReverse to end doReverseLoop early. Every public method catches its own exceptions and
 * returns false with errMsg filled, so callers must check the return value rather than wait for an
 * exception.
 */
public class AlipayPayWaiter implements AlipayPayHome {
	private static Logger log = LoggerFactory.getLogger(AlipayPayWaiter.class);
	
	/**
	 * The methods pass the same literal string to getValue instead of this constant, so renaming
	 * one does not change the other.
	 */
	public static final String MIS_POS_ALIPAY_SELLER_ID = "MIS_POS_ALIPAY_SELLER_ID";
	
	/** 查询轮询间隔 **/
	private int queryDelayMs = 2000;	
	/** 请求后查询最多次数 **/
	private int createAttempts = 10;	// alipay.acquire.createandpay 用
	/** 轮询查询最多次数 **/
	private int queryAttempts = 30;		// queryPayResult 用
	/** 重试间隔 **/
	private int reverseDelayMs = 2000;	
	/** 重试最多次数 **/
	private int reverseAttempts = 10;	
	/** 是否重试 **/
	private boolean reversing;	
	
	/**
	 * The MSG_* texts come from the Res bundle in this class's package; a missing key makes
	 * getString throw, and inside a public method that lands in its catch block and becomes a
	 * false result.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(
			AlipayPayWaiter.class.getPackage().getName() + ".Res");

	/**
	 * alipay.acquire.precreate 二维码支付
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean precreate(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg) throws RemoteException {
		// Declared before the try so the catch block can log it; it is still "" when the failure
		// happens before buildOutTradeNo runs.
		String outTradeNo = "";
		try {
			// 检查支付宝是否可用
			AttributeJudger.checkEnabled("ALIPAY");
			// Both homes and the USER_ID topic are fetched up front, so a missing waiter or
			// session fails the call before any parameter is written into misInfo.
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			// USER_ID from the session context becomes OPR_ID in every gateway log entry written
			// by this call.
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			
			// 接口参数
			misInfo.put("partner", AlipayConfig.getPartner());	// 合作方ID
			// The service value picks the gateway operation; partner and _input_charset come from
			// AlipayConfig and are sent with every request this class builds.
			misInfo.put("service", "alipay.acquire.precreate");	// 二维码支付
			misInfo.put("_input_charset", AlipayConfig.input_charset);	
			// notify_url is sent only when one is configured; the current session id is appended
			// as session_id so payNotify can route the later notice back to this session, for
			// example URL U becomes U?session_id=S.
			if (AlipayConfig.getNotifyUrl() != null && AlipayConfig.getNotifyUrl().trim().length() > 0) {
				misInfo.put("notify_url", AlipayConfig.getNotifyUrl().trim()
						+ "?session_id=" + WaiterFactory.getSession().getContext().getSessionId());	// 异步通知地址
			}
			// out_trade_no 生成
			outTradeNo = buildOutTradeNo();
			// The generated order number is the key for every later query, cancel and refund of
			// this payment and is stored as REF_NUM in the log row.
			misInfo.put("out_trade_no", outTradeNo);	// 唯一订单号
			// product_code 二维码支付
			misInfo.put("product_code", "QR_CODE_OFFLINE");
			// extend_params 设置 AGENT_ID 并合并前台传入值
			String extendParamsFront = misInfo.get("extend_params");	// 前台传入的extend_params
			// A front-end extend_params value is taken as bare JSON members without braces and
			// spliced after AGENT_ID, so "K":"V" becomes {"AGENT_ID":…,"K":"V"}; with no front-end
			// value only AGENT_ID is sent.
			if (extendParamsFront != null && extendParamsFront.length() > 0) {
				misInfo.put("extend_params", "{\"AGENT_ID\":\"" + "YOUR_AGENT_ID" + "\"," + extendParamsFront + "}");
			} else {
				misInfo.put("extend_params", "{\"AGENT_ID\":\"" + "YOUR_AGENT_ID" + "\"}");
			}
			// seller_id 参数
			String sellerId = sysParameterHome.getValue("MIS_POS_ALIPAY_SELLER_ID");
			// seller_id is added only when the parameter holds non-blank text, and it is trimmed
			// before sending.
			if (sellerId != null && sellerId.trim().length() > 0) {
				misInfo.put("seller_id", sellerId.trim());
			}
			// 取商户号、设备号等
			String opEnter = misInfo.get("OP_ENTER");
			// These keys stay in misInfo and go out with the request; here PAY_MODE_CODE is not
			// removed, unlike in createandpay, cancel, refund and query.
			String payModeCode = misInfo.get("PAY_MODE_CODE");
			String shopId = misInfo.get("SHOP_ID");
			String machId = misInfo.get("MACH_ID");
			String custId = misInfo.get("CUST_ID");
			String custOwnerId = misInfo.get("CUST_OWNER_ID");
			// 网关日志
			VariantHolder<Object> outputLogKey = new VariantHolder<Object>();
			log.info("alipay1.0 precreate: execute precreate method start, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			// The PAY_MODE_GATEWAY_LOG parameter is read as a PatternedCodeTable, looked up by the
			// pay mode code, and turned into a flag through BoolStr; that single flag gates every
			// log write in this call.
			boolean saveGatewayLog = BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[] { payModeCode }, null));
			if (saveGatewayLog) {
				// total_fee must be present and numeric whenever logging is on; otherwise the
				// BigDecimal constructor throws and the call fails before any request is sent.
				BigDecimal payVal = new BigDecimal(misInfo.get("total_fee"));
				PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);
				data.put("PYG_OP", "PY");
				data.put("PAY_VAL", payVal);
				data.put("ORG_PAY_VAL", payVal);
				data.put("REF_NUM", outTradeNo);
				// The row starts with status PG; every later writeGatewayLog call passes
				// outputLogKey.value so its entry is tied to this row.
				data.put("PYG_STATUS", "PG");
				data.put("CARD_NUM", "*");
				data.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				data.put("MACH_ID", machId);
				data.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				data.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				data.put("OP_ENT", opEnter);
				data.put("REQ_DATA", misInfo.toString());
				data.put("OPR_ID", userId);

				// register fills outputLogKey; if it fails the method stops here, so no payment
				// request goes out without its log row.
				if (!paymentGatewayLogHome.register(null, data, outputLogKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
				log.info("alipay1.0 precreate: database log insert success, out_trade_no="
							+ outTradeNo + " ,misInfo=" + misInfo.toString() + " ,data=" + data.toString());
			}
			log.info("alipay1.0 precreate: before invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(misInfo);
			
			log.info("alipay1.0 precreate: after invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString()
						+ " ,sHtmlText=" + sHtmlText);
			
			// 网关日志
			if (saveGatewayLog) {
				// The response entry stores the raw reply, or a bundle message when the reply is
				// null, with the time taken from sysInformationHome.now().
				Date rspTime = sysInformationHome.now();
				writeGatewayLog(outputLogKey.value, payModeCode,
						"PY", null, outTradeNo, null, null, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"), null,
						null, rspTime, userId, null);
			}
			// These defaults stand whenever the reply lacks the matching elements: is_success
			// stays false and error stays "".
			String qrCodeUrl = "";					// 二维码图片地址
			boolean is_success = false;				// 请求是否成功
			String resultCode = null;				// 商户网站请求处理结果码
			String detailErrorDes = null;			// 返回参数中的详细错误码描述
			String error = "";						// 错误代码
			// A null or empty reply skips parsing and drops to the last else, which logs PG rather
			// than FL because the outcome is not known.
			if (sHtmlText != null && sHtmlText.length() != 0) {
				Document doc = parseXml(sHtmlText);
				
				List<Node> nodes = doc.selectNodes("//alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("is_success")) {
						is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
						if (is_success) {
							break;
						}
					}

					if (node.getName().equals("error")) {
						error = node.getText();
					}
				}

				// Business fields live under response/alipay and are read only once the gateway
				// has accepted the request.
				if (is_success) {// 只有在请求成功时才会去解析其他信息
					nodes = doc.selectNodes("//response/alipay/*");
					for (Node node : nodes) {
						if (node.getName().equals("result_code")) {
							resultCode = node.getText();
						} else if (node.getName().equals("detail_error_des")) {
							detailErrorDes = node.getText();
						} else if (node.getName().equals("pic_url")) {
							// pic_url is read whatever result_code is, so the image below can be
							// fetched even for a reply that is later treated as a failure.
							qrCodeUrl = node.getText();
						}
					}
				}
				
				byte[] qrCode = null;
				// The QR image is downloaded before result_code is judged; only a connect timeout
				// of 10 s is set, and the body is copied in 1 KB chunks until read returns -1.
				if (qrCodeUrl != null && qrCodeUrl.length() > 0) {
					HttpURLConnection conn = (HttpURLConnection) new URL(qrCodeUrl).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(10000); // 10秒超时
					
					// getInputStream throws IOException on a connection failure or an HTTP error
					// status, which sends the call to the catch block and returns false even
					// though the gateway request itself succeeded.
					InputStream inStream = conn.getInputStream();
					ByteArrayOutputStream outStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					int len = 0;
					while((len = inStream.read(buff)) != -1) {
						outStream.write(buff, 0, len);
					}
					
					inStream.close();
					// The whole image is held in memory as a byte array; qr_code in the result is
					// null when no pic_url came back.
					qrCode = outStream.toByteArray();
					outStream.close();
				}
				
				// Only is_success T with result_code SUCCESS returns true; every other combination
				// below throws and ends in the catch block with false.
				if (is_success && resultCode != null && resultCode.equals("SUCCESS")) {/**请求成功且二维码返回信息成功（正常扫码进入步骤） **/
					// When the caller passes no holder, a new one is built here, and the filled
					// map stays inside this method.
					if (receiptInfo == null) {
						receiptInfo = new VariantHolder<HashMap<String, Object>>();
						receiptInfo.value = new HashMap<String, Object>();
					}
					HashMap<String, Object> returnInfo = receiptInfo.value;
					returnInfo.put("out_trade_no", outTradeNo);
					returnInfo.put("qr_code", qrCode);
					returnInfo.put("QR_CODE_URL", qrCodeUrl);
					// KEY is the log row key; a caller can pass it back as payLogKey to query or
					// queryPayResult so their entries join the same row.
					returnInfo.put("KEY", outputLogKey.value);

					log.info("alipay1.0 precreate: qr code pay qr code request success, out_trade_no="
								+ outTradeNo + " ,isSuccess=" + is_success
								+ " ,resultCode=" + resultCode
								+ " ,detailErrorDes=" + detailErrorDes
								+ " ,error=" + error
								+ " ,sHtmlText=" + sHtmlText);

					return true;
				} else if (is_success && resultCode != null && (resultCode.equals("FAIL") || resultCode.equals("UNKNOWN"))) {/** 交易失败 **/
					log.info("alipay1.0 precreate: qr code pay is failed, resultCode eq (fail || unknown), out_trade_no="
								+ outTradeNo
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,sHtmlText=" + sHtmlText);
					// 网关日志
					if (saveGatewayLog) {
						writeGatewayLog(outputLogKey.value, payModeCode,
								"PY", "FL", outTradeNo, null, null, null, null, null,
								null, null, userId, detailErrorDes);
					}
					throw new Exception(detailErrorDes);
				} else if (!is_success) {/** 请求失败 **/
					log.info("alipay1.0 precreate: qr code pay result is unknown because of is_success is not T, out_trade_no="
								+ outTradeNo
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,sHtmlText=" + sHtmlText);
					// 网关日志
					if (saveGatewayLog) {
						writeGatewayLog(outputLogKey.value, payModeCode,
								"PY", "FL", outTradeNo, null, null, null, null, null,
								null, null, userId, error);
					}
					throw new Exception(error);
				}else {/**发生未知错误 **/
					log.info("alipay1.0 precreate: qr code pay result is unknown and reason is unknown, out_trade_no="
								+ outTradeNo
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,sHtmlText=" + sHtmlText);
					// 网关日志
					if (saveGatewayLog) {
						writeGatewayLog(outputLogKey.value, payModeCode,
								"PY", "FL", outTradeNo, null, null, null, null, null,
								null, null, userId, bundle.getString("MSG_UNKNOWN_ERROR"));
					}
					throw new Exception(bundle.getString("MSG_UNKNOWN_ERROR"));
				}
			} else {/** 服务器无数据返回 **/
				// Mirrors the empty-reply check above; the log status stays PG because no answer
				// means the outcome is unknown.
				log.info("alipay1.0 precreate: server no data return, out_trade_no="
							+ outTradeNo
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode,
							"PY", "PG", outTradeNo, null, null, null, null, null,
							null, null, userId, bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
				}
				throw new Exception(bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
			}
		}
		catch (Exception e) {
			// 写入交易日志
			log.error("alipay1.0 precreate: qr code pay has catched exception, out_trade_no="
					+ outTradeNo
					+ " ,e.getMessage=" + e.getMessage() + " ,errMsg="
					+ errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// ExceptionFormat.format writes the exception into errMsg; gateway, XML, image
			// download and logging failures all end here with false.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	
	/**
	 * 接口说明：公用查询接口，查询订单交易明细
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean query(Object payLogKey, HashMap<String, String> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Checks one order's state once; unlike queryOrderStatus it writes gateway log entries
		// against the caller's payLogKey and reads PAY_MODE_CODE and PAY_VAL from misInfo.
		String outTradeNo = "";
		try {
			// No log row is registered here; every entry is written with the caller's payLogKey,
			// so logging assumes that key came from an earlier register call.
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory
					.getWaiter(SysParameterHome.class);
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
					.getWaiter(SysInformationHome.class);
			// 接口参数
			outTradeNo = misInfo.get("out_trade_no");
			// misInfo must already hold out_trade_no; the caller's map is reused, so any other
			// keys it carries are sent too, except the two removed below.
			misInfo.put("service", "alipay.acquire.query"); // 服务名称
			misInfo.put("partner", AlipayConfig.getPartner());
			misInfo.put("_input_charset", AlipayConfig.input_charset);
			
			// 支付网关支付方式
			String payModeCode = misInfo.get("PAY_MODE_CODE");
			// PAY_MODE_CODE and PAY_VAL are taken out before the request so the gateway does not
			// receive them; both are kept in locals for logging and for the receipt.
			if (payModeCode != null) {
				misInfo.remove("PAY_MODE_CODE");
			}
			// 应收款金额
			String payVal = misInfo.get("PAY_VAL");
			// PAY_VAL is required later on the SUCCESS path, where new BigDecimal(payVal) throws
			// if it was absent and turns a successful query into a false result.
			if (payVal != null) {
				misInfo.remove("PAY_VAL");
			}
			// Logging is decided from the pay mode code read above, the same way as in precreate.
			boolean saveGatewayLog = BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[] { payModeCode }, null));
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			
			log.info("alipay1.0 query: before send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(misInfo);
			
			log.info("alipay1.0 query: after send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString()
						+ " ,sHtmlText=" + sHtmlText);
			
			// 网关日志
			if (saveGatewayLog) {
				Date rspTime = sysInformationHome.now();
				// The response entry is written before the reply is checked, so an empty reply is
				// logged with the bundle's no-data message.
				writeGatewayLog(payLogKey, payModeCode, "PY", null,
						outTradeNo, null, null, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"),
						null, null, rspTime, userId, null);
			}
			// Same defaults as in precreate; trade_status_des stays "" unless the status matches
			// one of the five mapped values.
			boolean is_success = false;				// 请求是否成功
			String resultCode = null;				// 商户网站请求处理结果码
			String detailErrorDes = null;			// 返回参数中的详细错误码描述
			String error = "";						// 错误代码
			String trade_status = "";				// 交易状态
			String trade_status_des = "";			// 支付宝交易状态描述
			String trade_no = "";					// 支付宝交易号
			
			// There is no empty check before parsing: a null reply makes StringReader throw and an
			// empty one fails to parse, so both return false through the catch block.
			Document doc = parseXml(sHtmlText);
			
			List<Node> nodes = doc.selectNodes("//alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("is_success")) {
					is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
					if (is_success) {
						break;
					}
				}

				if (node.getName().equals("error")) {
					error = node.getText();
				}
			}

			// trade_no, trade_status and detail_error_des are read only when the gateway accepted
			// the request.
			if (is_success) {// 只有在请求成功时才会去解析其他信息
				nodes = doc.selectNodes("//response/alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("result_code")) {
						resultCode = node.getText();
					} else if (node.getName().equals("trade_no")) {
						trade_no = node.getText();
					} else if (node.getName().equals("trade_status")) {
						trade_status = node.getText();
					} else if (node.getName().equals("detail_error_des")) {
						detailErrorDes = node.getText();
					}
				}
			}

			// A missing holder is replaced locally, so the filled map is then unseen by the
			// caller.
			if (receiptInfo == null) {
				receiptInfo = new VariantHolder<HashMap<String, Object>>();
				receiptInfo.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> returnInfo = receiptInfo.value;
			// With SUCCESS the method returns true whatever the trade status, so the caller must
			// read trade_status in receiptInfo to learn whether the buyer has paid.
			if (is_success
					&& resultCode != null && resultCode.equals("SUCCESS")) {
				// Maps the five known trade statuses to bundle texts; any other status leaves
				// trade_status_des as "".
				if (trade_status.equals("WAIT_BUYER_PAY"))
					trade_status_des = bundle.getString("MSG_WAIT_BUYER_PAY");
				else if (trade_status.equals("TRADE_CLOSED"))
					trade_status_des = bundle.getString("MSG_TRADE_CLOSED");
				else if (trade_status.equals("TRADE_SUCCESS"))
					trade_status_des = bundle.getString("MSG_TRADE_SUCCESS");
				else if (trade_status.equals("TRADE_PENDING"))
					trade_status_des = bundle.getString("MSG_TRADE_PENDING");
				else if (trade_status.equals("TRADE_FINISHED"))
					trade_status_des = bundle.getString("MSG_TRADE_FINISHED");

				/**本地对该交易的状态处理代码 **/
				returnInfo.put("trade_no", trade_no);// 支付宝交易号
				// PAY_VAL comes from the value removed from misInfo above and is returned as a
				// BigDecimal.
				returnInfo.put("PAY_VAL", new BigDecimal(payVal));// 支付金额
				// REF_NUM is read back from misInfo and equals outTradeNo.
				returnInfo.put("REF_NUM", misInfo.get("out_trade_no"));// 商户订单号
				returnInfo.put("SWF_NUM", trade_no);// 支付宝交易号
				returnInfo.put("trade_status", trade_status);// 交易状态
				returnInfo.put("trade_status_des", trade_status_des);// 交易状态描述
				
				// TRADE_SUCCESS and TRADE_FINISHED are logged SC with trade_no as SWF_NUM; any
				// other status, such as WAIT_BUYER_PAY, is logged FL.
				if (trade_status.equals("TRADE_SUCCESS")
						|| trade_status.equals("TRADE_FINISHED")) {
					/**交易成功代码 **/
					log.info("alipay1.0 query: query pay result is success or trade_finished, is_success eq T and resultCode eq success and tradeStatus eq (TRADE_SUCCESS || TRADE_FINISHED), out_trade_no="
								+ outTradeNo
								+ " ,tradeNo="
								+ trade_no
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,tradeStatus="
								+ trade_status
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,tradeStatusDes="
								+ trade_status_des
								+ " ,sHtmlText=" + sHtmlText);
					// 网关日志
					if (saveGatewayLog) {
						writeGatewayLog(payLogKey, payModeCode,
								"PY", "SC", outTradeNo,
								trade_no, null, null, null, null, null, null, userId, trade_status_des);
					}
					return true;
				} else {
					// Unpaid or closed orders land here: FL is logged with the status text, yet
					// the method still returns true.
					log.info("alipay1.0 query: query pay result is not (success or trade_finished), is_success eq T and resultCode eq success and tradeStatus !eq (TRADE_SUCCESS || TRADE_FINISHED), out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
					// 网关日志
					if (saveGatewayLog) {
						// The remark is trade_status_des, which is "" for an unmapped status.
						writeGatewayLog(payLogKey, payModeCode,
								"PY", "FL", outTradeNo, null, null, null, null, null,
								null, null, userId, trade_status_des);
					}
					
					// Returning true here only means the query itself worked; the payment is not
					// complete.
					return true;
				}
			} else if (is_success
					&& resultCode != null && (resultCode.equals("FAIL") || resultCode.equals("PROCESS_EXCEPTION"))) {/** result_code=FAIL -》交易失败 **/
				log.info("alipay1.0 query: query pay result is failed, is_success eq T and resultCode eq (FAIL || PROCESS_EXCEPTION), out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, detailErrorDes);
				}
				
				// The thrown text may be null when the reply had no detail_error_des.
				throw new Exception(detailErrorDes);
			} else if (!is_success) {
				log.info("alipay1.0 query: query pay result is failed, is_success !eq T, out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, error);
				}
				
				throw new Exception(error);
			} else {/**未知错误代码 **/
				log.info("alipay1.0 query: query pay result is unknown,  out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, bundle.getString("MSG_UNKNOWN_ERROR"));
				}
				throw new Exception(bundle.getString("MSG_UNKNOWN_ERROR"));
			}
		}
		catch (Exception e) {
			// 写入交易日志
			log.error("alipay1.0 query: has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// As in precreate, every failure ends as false with errMsg filled.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	
	/**
	 * 查询交易状态，并将处理的结果返回receiptInfoOutput (pay_status, tradeStatus, out_trade_no)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean queryOrderStatus(HashMap<String, Object> receiptInfoInput,
			VariantHolder<HashMap<String, Object>> receiptInfoOutput,
			VariantHolder<String> errMsg) throws RemoteException {
		// Checks one order without touching the gateway log; unlike query it builds its own
		// request map and reports the outcome through pay_status instead of by throwing.
		String outTradeNo = "";
		try {
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			outTradeNo = (String) receiptInfoInput.get("out_trade_no");
			// PAY_VAL is cast to BigDecimal and copied to the output unchanged, so it may be null
			// when the caller did not supply it.
			BigDecimal payVal = (BigDecimal) receiptInfoInput.get("PAY_VAL");
			
			// 接口参数
			HashMap<String, String> misInfo = new HashMap<String, String>();
			// Only these four keys are sent, so extra keys in receiptInfoInput never reach the
			// gateway.
			misInfo.put("out_trade_no", outTradeNo);
			misInfo.put("service", "alipay.acquire.query"); // 服务名称
			misInfo.put("partner", AlipayConfig.getPartner());
			misInfo.put("_input_charset", AlipayConfig.input_charset);
			
			log.info("alipay1.0 queryOrderStatus: before send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
						+ outTradeNo + " ,misInfo=" + receiptInfoInput.toString()
						+ " ,reqParams=" + misInfo.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(misInfo);
			// An empty reply is the only gateway outcome that fails the method; every parsed reply
			// below returns true.
			if (sHtmlText == null || sHtmlText.length() == 0) {
				log.info("alipay1.0 queryOrderStatus: server no data return, out_trade_no="
							+ outTradeNo + " ,sHtmlText=" + sHtmlText);
				throw new Exception("网络连接超时或服务器无响应，请稍后重试！");
			}
			
			log.info("alipay1.0 queryOrderStatus: after send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
						+ outTradeNo + " ,misInfo=" + receiptInfoInput.toString()
						+ " ,reqParams=" + misInfo.toString()
						+ " ,sHtmlText=" + sHtmlText);
			
			// Same defaults as in query; they hold whenever the reply lacks the matching elements.
			boolean is_success = false;				// 请求是否成功
			String resultCode = null;				// 商户网站请求处理结果码
			String detailErrorDes = null;			// 返回参数中的详细错误码描述
			String trade_status = "";				// 交易状态
			String trade_status_des = "";			// 支付宝交易状态描述
			String error = "";						// 错误代码
			String trade_no = "";					// 支付宝交易号
			
			// The empty check above guarantees non-empty text; malformed XML still throws and ends
			// in the catch block.
			Document doc = parseXml(sHtmlText);
			
			List<Node> nodes = doc.selectNodes("//alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("is_success")) {
					is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
					if (is_success) {
						break;
					}
				}

				if (node.getName().equals("error")) {
					error = node.getText();
				}
			}

			if (is_success) {// 只有在请求成功时才会去解析其他信息
				nodes = doc.selectNodes("//response/alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("result_code")) {
						resultCode = node.getText();
					} else if (node.getName().equals("trade_no")) {
						trade_no = node.getText();
					} else if (node.getName().equals("trade_status")) {
						trade_status = node.getText();
					} else if (node.getName().equals("detail_error_des")) {
						detailErrorDes = node.getText();
					}
				}
			}

			// A missing holder is replaced locally, and the outcome written into it is then unseen
			// by the caller.
			if (receiptInfoOutput == null) {
				receiptInfoOutput = new VariantHolder<HashMap<String, Object>>();
				receiptInfoOutput.value = new HashMap<String, Object>();
			}
			
			// With SUCCESS, trade status decides pay_status: success for TRADE_SUCCESS or
			// TRADE_FINISHED, fail for anything else.
			if (is_success && resultCode != null && resultCode.equals("SUCCESS")) {
				if (trade_status.equals("WAIT_BUYER_PAY"))
					trade_status_des = bundle.getString("MSG_WAIT_BUYER_PAY");
				else if (trade_status.equals("TRADE_CLOSED"))
					trade_status_des = bundle.getString("MSG_TRADE_CLOSED");
				else if (trade_status.equals("TRADE_SUCCESS"))
					trade_status_des = bundle.getString("MSG_TRADE_SUCCESS");
				else if (trade_status.equals("TRADE_PENDING"))
					trade_status_des = bundle.getString("MSG_TRADE_PENDING");
				else if (trade_status.equals("TRADE_FINISHED"))
					trade_status_des = bundle.getString("MSG_TRADE_FINISHED");

				/**本地对该交易的状态处理代码 **/
				receiptInfoOutput.value.put("trade_no", trade_no);	// 支付宝交易号
				// The output carries the same receipt keys as query, with PAY_VAL copied from the
				// input rather than parsed from a string.
				receiptInfoOutput.value.put("PAY_VAL", payVal);		// 支付金额
				receiptInfoOutput.value.put("REF_NUM", misInfo.get("out_trade_no"));	// 商户订单号
				receiptInfoOutput.value.put("SWF_NUM", trade_no);				// 支付宝交易号
				receiptInfoOutput.value.put("trade_status", trade_status);		// 交易状态
				receiptInfoOutput.value.put("trade_status_des", trade_status_des);	// 交易状态描述
				
				if (trade_status.equals("TRADE_SUCCESS")
						|| trade_status.equals("TRADE_FINISHED")) {
					/**交易成功代码 **/
					log.info("alipay1.0 queryOrderStatus: query pay result is success or trade_finished, is_success eq T and resultCode eq success and tradeStatus eq (TRADE_SUCCESS || TRADE_FINISHED), out_trade_no="
								+ outTradeNo
								+ " ,tradeNo="
								+ trade_no
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,tradeStatus="
								+ trade_status
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,tradeStatusDes="
								+ trade_status_des
								+ " ,sHtmlText=" + sHtmlText);
					
					// On success the output also carries the request and raw reply text and the
					// server time, with rtn_code and rtn_msg set to "".
					receiptInfoOutput.value.put("pay_status", "success");
					receiptInfoOutput.value.put("trade_status", trade_status);
					receiptInfoOutput.value.put("out_trade_no", outTradeNo);
					receiptInfoOutput.value.put("trade_no", trade_no);
					receiptInfoOutput.value.put("scanPayQueryReqData", misInfo.toString());
					receiptInfoOutput.value.put("scanPayQueryResData", sHtmlText);
					receiptInfoOutput.value.put("rtn_code", "");
					receiptInfoOutput.value.put("rtn_msg", "");
					// rsp_time is taken from sysInformationHome.now() at the moment the success is
					// recorded.
					receiptInfoOutput.value.put("rsp_time", sysInformationHome.now());
					receiptInfoOutput.value.put("error_code_des", trade_status_des);
					
				} else {
					log.info("alipay1.0 queryOrderStatus: query pay result is not (success or trade_finished), is_success eq T and resultCode eq success and tradeStatus !eq (TRADE_SUCCESS || TRADE_FINISHED), out_trade_no="
								+ outTradeNo
								+ " ,tradeNo="
								+ trade_no
								+ " ,isSuccess="
								+ is_success
								+ " ,resultCode="
								+ resultCode
								+ " ,tradeStatus="
								+ trade_status
								+ " ,detailErrorDes="
								+ detailErrorDes
								+ " ,error="
								+ error
								+ " ,tradeStatusDes="
								+ trade_status_des
								+ " ,sHtmlText=" + sHtmlText);
					
					// Any other status, for example WAIT_BUYER_PAY, gives pay_status fail; unlike
					// the success branch, out_trade_no, rtn_code and rsp_time are not set.
					receiptInfoOutput.value.put("pay_status", "fail");
					receiptInfoOutput.value.put("trade_status", trade_status);
					
					// 附加数据
					receiptInfoOutput.value.put("scanPayQueryReqData", misInfo.toString());
					receiptInfoOutput.value.put("scanPayQueryResData", sHtmlText);
					// An unmapped status leaves trade_status_des as "", so the generic bundle
					// message is used instead.
					receiptInfoOutput.value.put("error_code_des", (trade_status_des != null && trade_status_des.length() > 0) ? trade_status_des : bundle.getString("MSG_UNKNOWN_ERROR"));
				}
			} else if (is_success && resultCode != null && (resultCode.equals("FAIL") || resultCode.equals("PROCESS_EXCEPTION"))) {
				/** result_code=FAIL -》交易失败 **/
				log.info("alipay1.0 queryOrderStatus: query pay result is failed, is_success eq T and resultCode eq (FAIL || PROCESS_EXCEPTION), out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				
				// error_code_des falls back to the generic message when detail_error_des is
				// missing or empty.
				receiptInfoOutput.value.put("pay_status", "fail");
				
				// 附加数据
				receiptInfoOutput.value.put("scanPayQueryReqData", misInfo.toString());
				receiptInfoOutput.value.put("scanPayQueryResData", sHtmlText);
				receiptInfoOutput.value.put("error_code_des", (detailErrorDes != null && detailErrorDes.length() > 0) ? detailErrorDes : bundle.getString("MSG_UNKNOWN_ERROR"));
			} else if (!is_success) {
				log.info("alipay1.0 queryOrderStatus: query pay result is failed, is_success !eq T, out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				
				// Example: a reply with is_success F and error X returns true with pay_status
				// unknown and error_code_des X.
				receiptInfoOutput.value.put("pay_status", "unknown");		// 接口不明确状态 受理异常
				// 附加数据
				receiptInfoOutput.value.put("scanPayQueryReqData", misInfo.toString());
				receiptInfoOutput.value.put("scanPayQueryResData", sHtmlText);
				receiptInfoOutput.value.put("error_code_des", (error != null && error.length() > 0) ? error : bundle.getString("MSG_UNKNOWN_ERROR"));
			} else {
				/**未知错误代码 **/
				log.info("alipay1.0 queryOrderStatus: query pay result is unknown,  out_trade_no="
							+ outTradeNo
							+ " ,tradeNo="
							+ trade_no
							+ " ,isSuccess="
							+ is_success
							+ " ,resultCode="
							+ resultCode
							+ " ,tradeStatus="
							+ trade_status
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,tradeStatusDes="
							+ trade_status_des
							+ " ,sHtmlText=" + sHtmlText);
				
				// error_code_des is always the generic message here, since no detail is known.
				receiptInfoOutput.value.put("pay_status", "unknown");			// 接口不明确状态 受理异常
				// 附加数据
				receiptInfoOutput.value.put("scanPayQueryReqData", misInfo.toString());
				receiptInfoOutput.value.put("scanPayQueryResData", sHtmlText);
				receiptInfoOutput.value.put("error_code_des", bundle.getString("MSG_UNKNOWN_ERROR"));
			}
			
			// true for every parsed reply, so a true result says nothing about the payment itself;
			// the caller must read pay_status.
			return true;
		}
		catch (Exception e) {
			// 写入交易日志
			log.error("alipay1.0 queryOrderStatus: has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// Only the empty reply, parse errors and other exceptions reach here.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	
	/**
	 * 接口说明：条码支付
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean createandpay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) {
		// Takes a barcode payment and resolves an uncertain result itself: clear success or
		// failure is answered at once, an in-process payment is returned to the caller, and
		// anything else is polled and, if still unknown, cancelled.
		String outTradeNo = "";
		try {
			// 检查支付宝是否可用
			AttributeJudger.checkEnabled("ALIPAY");
			
			// 接口参数
			misInfo.put("partner", AlipayConfig.getPartner());		// 商户号
			// The caller's misInfo is reused, so whatever buyer data and amount it holds are sent
			// with these fixed keys.
			misInfo.put("service", "alipay.acquire.createandpay");	// 服务名称
			misInfo.put("_input_charset", AlipayConfig.input_charset);	// 字符编码格式
			if (AlipayConfig.getNotifyUrl() != null && AlipayConfig.getNotifyUrl().trim().length() > 0) {
				// notify_url gets the session id appended so payNotify can route the notice back
				// to this session, as in precreate.
				misInfo.put("notify_url", AlipayConfig.getNotifyUrl().trim() +  "?session_id=" + WaiterFactory.getSession().getContext().getSessionId());	// 异步通知地址
			}
			
			// 公共参数
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			// out_trade_no 生成
			outTradeNo = buildOutTradeNo();
			// The order number generated here is what doPayQueryLoop and doReverseLoop later use
			// to find this payment.
			misInfo.put("out_trade_no", outTradeNo);	// 唯一订单号
			// product_code 条码支付
			misInfo.put("product_code", "BARCODE_PAY_OFFLINE");
			// extend_params 设置 AGENT_ID 并合并前台传入值
			String extendParamsFront = misInfo.get("extend_params");	// 前台传入的extend_params
			// extend_params is merged the same way as in precreate: front-end members are spliced
			// after AGENT_ID inside one pair of braces.
			if (extendParamsFront != null && extendParamsFront.length() > 0) {
				misInfo.put("extend_params", "{\"AGENT_ID\":\"" + "YOUR_AGENT_ID" + "\"," + extendParamsFront + "}");
			} else {
				misInfo.put("extend_params", "{\"AGENT_ID\":\"" + "YOUR_AGENT_ID" + "\"}");
			}
			// seller_id 参数
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			String sellerId = sysParameterHome.getValue("MIS_POS_ALIPAY_SELLER_ID");
			// seller_id is added only when the parameter is non-blank.
			if (sellerId != null && sellerId.trim().length() > 0) {
				misInfo.put("seller_id", sellerId.trim());
			}
			
			log.info("alipay1.0 createandpay: alipay start, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// 网关日志
			String opEnter = misInfo.get("OP_ENTER");
			// The pay mode code is read before removal so it can still drive logging, polling and
			// reversal.
			String payModeCode = misInfo.get("PAY_MODE_CODE");
			// Removing it keeps PAY_MODE_CODE out of the request; total_fee and the shop, machine
			// and customer keys stay in misInfo and are sent.
			if (payModeCode != null) {
				misInfo.remove("PAY_MODE_CODE");
			}
			String shopId = misInfo.get("SHOP_ID");
			String machId = misInfo.get("MACH_ID");
			String custId = misInfo.get("CUST_ID");
			String custOwnerId = misInfo.get("CUST_OWNER_ID");
			
			VariantHolder<Object> outputLogKey = new VariantHolder<Object>();
			// Logging is decided after the removal, but from the local payModeCode, so the removal
			// does not affect it.
			boolean saveGatewayLog = BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[] { payModeCode }, null));
			if (saveGatewayLog) {
				// total_fee must be numeric when logging is on, since the log row stores it as a
				// BigDecimal.
				BigDecimal payVal = new BigDecimal(misInfo.get("total_fee"));
				PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);
				data.put("PYG_OP", "PY");
				data.put("PAY_VAL", payVal);
				data.put("REF_NUM", outTradeNo);
				data.put("ORG_PAY_VAL", payVal);
				data.put("PYG_STATUS", "PG");
				data.put("CARD_NUM", "*");
				data.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				data.put("MACH_ID", machId);
				data.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				data.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				data.put("OP_ENT", opEnter);
				data.put("REQ_DATA", misInfo.toString());
				data.put("OPR_ID", userId);
	
				// A failed registration aborts before the payment request, so a payment is never
				// sent without its log row.
				if (!paymentGatewayLogHome.register(null, data, outputLogKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
				log.info("alipay1.0 createandpay: database log insert success, out_trade_no="
							+ outTradeNo + " ,misInfo=" + misInfo.toString() + " ,data=" + data.toString());
			}
			log.info("alipay1.0 createandpay: before invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(misInfo);
			
			log.info("alipay1.0 createandpay: after invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,sHtmlText=" + sHtmlText);

			// 网关日志
			if (saveGatewayLog) {
				Date rspTime = sysInformationHome.now();
				// The raw reply is logged before it is examined, so even an empty reply leaves a
				// trace.
				writeGatewayLog(outputLogKey.value, payModeCode, "PY", null,
						outTradeNo, null, null, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"),
						null, null, rspTime, userId, null);
			}
			
			// transaction_id receives trade_no from the reply and is later overwritten by the
			// polling result.
			boolean is_success = false;			// 请求是否成功
			String resultCode = null;			// 商户网站请求处理结果码
			String detailErrorDes = null;		// 返回参数中的详细错误码描述
			String error = "";					// 错误代码
			String transaction_id = null;		// 支付宝交易号
			// A null or empty reply is swapped for an empty alipay document, so parsing succeeds
			// with is_success false and the call goes on to polling instead of failing at once.
			if (sHtmlText == null || sHtmlText.length() == 0) {
				// 响应结果为 null 时，构造一个特定的 return xml 便于后续处理
				sHtmlText = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <alipay></alipay>";
			}
			
			// A malformed reply still throws here and ends the call in the catch block, with no
			// polling and no reversal.
			Document doc = parseXml(sHtmlText);
			
			List<Node> nodes = doc.selectNodes("//alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("is_success")) {
					is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
					if (is_success) {
						break;
					}
				}

				if (node.getName().equals("error")) {
					error = node.getText();
				}
			}

			// result_code, detail_error_des and trade_no are read only once the gateway has
			// accepted the request.
			if (is_success) {// 只有在请求成功时才会去解析其他信息
				nodes = doc.selectNodes("//response/alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("result_code")) {
						resultCode = node.getText();
					} else if (node.getName().equals("detail_error_des")) {
						detailErrorDes = node.getText();
					} else if (node.getName().equals("trade_no")) {
						transaction_id = node.getText();
					}
				}
			}
			
			/**请求成功且下单支付成功 **/
			if (is_success
					&& resultCode != null && resultCode.equals("ORDER_SUCCESS_PAY_SUCCESS")
					&& transaction_id != null && transaction_id.trim().length() > 0) {
				// Success needs both ORDER_SUCCESS_PAY_SUCCESS and a non-blank trade_no; that code
				// with an empty trade_no falls through to polling.
				String trade_status_des = bundle.getString("MSG_ORDER_SUCCESS_PAY_SUCCESS");
				
				if (receiptInfo == null) {
					receiptInfo = new VariantHolder<HashMap<String, Object>>();
					receiptInfo.value = new HashMap<String, Object>();
				}
				HashMap<String, Object> returnInfo = receiptInfo.value;
				returnInfo.put("out_trade_no", outTradeNo);	
				returnInfo.put("trade_no", transaction_id);
				returnInfo.put("trade_status", resultCode);
				returnInfo.put("trade_status_des", trade_status_des);
				// KEY lets the caller pass the log row back to later calls such as queryPayResult.
				returnInfo.put("KEY", outputLogKey.value);	
				
				log.info("alipay1.0 createandpay: alipay result is success, is_success is T, resultCode eq ORDER_SUCCESS_PAY_SUCCESS and transaction_id is not null, out_trade_no="
							+ outTradeNo
							+ " ,transaction_id="
							+ transaction_id
							+ " ,resultCode="
							+ resultCode
							+ " ,detailErrorDes="
							+ trade_status_des
							+ " ,sHtmlText="
							+ sHtmlText
							+ " ,returnInfo=" + returnInfo.toString());
				
				// 网关日志
				if (saveGatewayLog) {
					// The SC entry stores trade_no as SWF_NUM and a remark holding the description
					// plus the raw outcome.
					writeGatewayLog(outputLogKey.value, payModeCode,
							"PY", "SC", outTradeNo, transaction_id, null, null,
							null, null, null, null, userId, trade_status_des + " alipay1.0 result is success, is_success=" + is_success + " ,resultCode=" + resultCode + " ,tradeNo=" + transaction_id);
				}
				
				return true;
			} else if (is_success && resultCode != null && (resultCode.equals("ORDER_FAIL") || resultCode.equals("ORDER_SUCCESS_PAY_FAIL"))) {// 交易失败
				String userMsg = "";
				
				// The message prefers detail_error_des, then error, then the bundle's generic
				// text, whichever is first non-empty.
				if (detailErrorDes != null && detailErrorDes.length() > 0) {
					userMsg = detailErrorDes;
				} else if (error != null && error.length() > 0) {
					userMsg = error;
				} else {
					userMsg = bundle.getString("MSG_UNKNOWN_ERROR");
				}
				
				log.info("alipay1.0 createandpay: alipay result is clear failed, is_success is T, resultCode eq (ORDER_FAIL || ORDER_SUCCESS_PAY_FAIL) and transaction_id is not null, out_trade_no="
							+ outTradeNo
							+ " ,transaction_id="
							+ transaction_id
							+ " ,resultCode="
							+ resultCode
							+ " ,detailErrorDes="
							+ detailErrorDes
							+ " ,error="
							+ error
							+ " ,sHtmlText=" + sHtmlText);
				
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, userMsg + " alipay1.0 result is clear failed, is_success=" + is_success + " ,resultCode=" + resultCode + " ,tradeNo=" + transaction_id);
				}
				
				// Thrown so the catch block puts userMsg into errMsg and returns false.
				throw new Exception(userMsg);
			// 等待用户输入密码
            } else if (is_success && resultCode != null && resultCode.equals("ORDER_SUCCESS_PAY_INPROCESS")) {
                String trade_status_des = bundle.getString("MSG_ORDER_SUCCESS_PAY_INPROCESS");
                
                if (receiptInfo == null) {
                    receiptInfo = new VariantHolder<HashMap<String, Object>>();
                    receiptInfo.value = new HashMap<String, Object>();
                }
                HashMap<String, Object> returnInfo = receiptInfo.value;
                returnInfo.put("out_trade_no", outTradeNo);
                returnInfo.put("trade_no", transaction_id);
                returnInfo.put("trade_status", resultCode);
                returnInfo.put("trade_status_des", trade_status_des);
                returnInfo.put("KEY", outputLogKey.value);
                
                log.info("alipay1.0 createandpay: waiting for user paying, is_success is T, resultCode eq ORDER_SUCCESS_PAY_INPROCESS  ,"
                            + "out_trade_no=" + outTradeNo
                            + " ,transaction_id=" + transaction_id
                            + " ,resultCode=" + resultCode
                            + " ,detailErrorDes=" + trade_status_des
                            + " ,sHtmlText=" + sHtmlText
                            + " ,returnInfo=" + returnInfo.toString());
                
                // trade_status in the result stays ORDER_SUCCESS_PAY_INPROCESS, which is how the
                // caller tells this apart from a finished payment.
                return true;
            }
			
			/**其他未知情况处理中、等待用户付款、未知异常等不明确的状态，进入轮询查询 **/
			// 初始化查询方法的参数
			HashMap<String, Object> optionsMap = new HashMap<String, Object>();
			// optionsMap hands doOnePayQuery the pay mode, the logging flag as a BoolStr string,
			// and the log key under PAY_LOG_KEY.
			optionsMap.put("PAY_MODE_CODE", payModeCode);
			// The flag is turned back into a boolean inside doOnePayQuery, so the query rounds log
			// only when this call does.
			optionsMap.put("NEED_REGISTER", BoolStr.getString(saveGatewayLog));
			optionsMap.put("PAY_LOG_KEY", outputLogKey.value);		// 网关日志键值
			int tryTimes = 3;
			
			// 开始轮询查询
			VariantHolder<Object> scanPayQueryResData = new VariantHolder<Object>();
			scanPayQueryResData.value = new HashMap<String, Object>();
			// createAttempts rounds, each preceded by a queryDelayMs sleep, so with 10 and 2000 ms
			// about 20 s of waiting before a reversal; the result is 1 paid, 0 failed, 3 still
			// unknown.
			int queryResult = doPayQueryLoop(optionsMap, this.createAttempts, outTradeNo, scanPayQueryResData);
			
			HashMap<String, Object> queryResultMap = (HashMap<String, Object>) scanPayQueryResData.value;
			// Taken from the last query round; it is "" when that round's reply had no trade_no,
			// and null when no round ever parsed a reply.
			transaction_id = (String) queryResultMap.get("transaction_id");
			
			// 1 means the poll found TRADE_SUCCESS or TRADE_FINISHED; unlike the direct success
			// branch, KEY is not put into the result.
			if (queryResult == 1) {
				// 交易支付成功
				if (receiptInfo == null) {
					receiptInfo = new VariantHolder<HashMap<String, Object>>();
					receiptInfo.value = new HashMap<String, Object>();
				}
				HashMap<String, Object> returnInfo = receiptInfo.value;
				returnInfo.put("out_trade_no", outTradeNo);
				returnInfo.put("trade_no", transaction_id);
				// trade_status is reported as ORDER_SUCCESS_PAY_SUCCESS, so the caller sees a
				// polled success the same way as a direct one.
				returnInfo.put("trade_status", "ORDER_SUCCESS_PAY_SUCCESS");
				returnInfo.put("trade_status_des", bundle.getString("MSG_ORDER_SUCCESS_PAY_SUCCESS"));
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "PY", "SC",
									outTradeNo, transaction_id, null, null, null, null, null, null, userId,
									"查询到支付成功 alipay1.0 pay result unknown, query result is successed. resultCode=" + resultCode + " ,transId=" + transaction_id);
				}
				
				log.info("alipay1.0 createandpay: alipay pay result unknown, query result is successed, out_trade_no="
							+ outTradeNo
							+ " ,resultCode="
							+ resultCode
							+ " ,transactionId="
							+ transaction_id
							+ " ,returnResData="
							+ scanPayQueryResData.value.toString()
							+ " ,returnInfo=" + returnInfo.toString());
				
				// A polled success ends here with true; no cancel is attempted.
				return true;
			} else if (queryResult == 0) {
				// 交易支付失败
				String qrcode_query_des = "";
				// 0 means the poll found a definite failure; the message depends on the last
				// trade_status seen.
				String query_trade_status = (String) queryResultMap.get("trade_status");
				
				// TRADE_CLOSED and TRADE_PENDING get fixed texts; any other failure, such as the
				// TRADE_NOT_EXIST code, uses detail_error_des or a generic text.
				if (query_trade_status != null && query_trade_status.equals("TRADE_CLOSED")) {
					qrcode_query_des = "查询到支付失败，交易已关闭！";
				} else if (query_trade_status != null && query_trade_status.equals("TRADE_PENDING")) {
					qrcode_query_des = "查询到支付失败，等待卖家收款(买家付款后，如果卖家账号被冻结)，请人工介入处理！";
				} else {
					// 取查询返回的详细错误描述作为提示信息
		            String aliPayScanErrCode = (String) queryResultMap.get("detail_error_des");
		            // detail_error_des comes from the last query round, since doOnePayQuery clears
		            // and refills this map every round.
		            if (aliPayScanErrCode != null && aliPayScanErrCode.length() > 0) {
		            	qrcode_query_des = aliPayScanErrCode;
		            } else {
		            	qrcode_query_des = "查询到支付失败，具体原因未知！";
		            }
				}
				
				log.info("alipay1.0 createandpay: alipay pay result unknown, query result is failed, out_trade_no="
							+ outTradeNo
							+ " ,resultCode="
							+ resultCode
							+ " ,transactionId="
							+ transaction_id
							+ " ,tradeStatus="
							+ query_trade_status
							+ " ,returnResData="
							+ scanPayQueryResData.value.toString());
				
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "PY", "FL",
									outTradeNo, null, null, null, null, null, null, null, userId, 
									qrcode_query_des + " alipay1.0 pay result unknown, query result is failed. " + "resultCode=" + resultCode + "tradeStatus=" + query_trade_status + " ,transId=" + transaction_id);
				}
				
				// No reversal follows a definite failure; the method ends with false.
				throw new Exception(qrcode_query_des);
			} else {// 结果未知，进入撤销
				// 初始化撤销方法的参数
				HashMap<String, String> reverseOptionsMap = new HashMap<String, String>();
				// 3 means every poll round was inconclusive or the thread was interrupted, so the
				// payment is cancelled; only these four keys are passed, so shop, machine and
				// customer fields in the reversal log row are null.
				reverseOptionsMap.put("PAY_MODE_CODE", payModeCode);
				reverseOptionsMap.put("NEED_REGISTER", BoolStr.getString(saveGatewayLog));
				reverseOptionsMap.put("OP_ENTER", opEnter);
				// total_fee is needed by doReverseLoop when logging is on, because it records the
				// negated amount.
				reverseOptionsMap.put("total_fee", misInfo.get("total_fee"));
				
				// 进入撤销流程
				VariantHolder<Object> scanPayReverseResData = new VariantHolder<Object>();
				scanPayReverseResData.value = new HashMap<String, Object>();
				
				int number = 0;
				// doReverseLoop registers its own RV log row and returns 1 only after a cancel
				// reply of SUCCESS.
				int reverseResult = doReverseLoop(reverseOptionsMap, outTradeNo, scanPayReverseResData);
				
				HashMap<String, Object> reverseResultMap = (HashMap<String, Object>) scanPayReverseResData.value;
				
				// Both reversal outcomes throw: after a successful cancel the buyer is asked to
				// pay again.
				if (reverseResult == 1) {
					String aliPayScanErrCode = "查询支付结果超时，支付失败，系统已自动撤销该笔交易。请重新支付！";

					// 网关日志
					if (saveGatewayLog) {
						writeGatewayLog(outputLogKey.value, payModeCode,
								"PY", "FL", outTradeNo, null, null, null, null, null,
								null, null, userId, aliPayScanErrCode + " alipay1.0 pay result unknown, query result is unknown, reverse is successed. " + "resultCode=" + resultCode + "transId=" + transaction_id);
					}
					
					log.info("alipay1.0 createandpay: alipay pay result unknown, query result is unknown, reverse is successed. out_trade_no="
								+ outTradeNo
								+ " ,resultCode="
								+ resultCode
								+ " ,transactionId="
								+ transaction_id
								+ " ,reverseResData="
								+ reverseResultMap.toString());
					
					throw new Exception(aliPayScanErrCode);
				} else {
					// A failed cancel is logged as PG rather than FL because the payment may still
					// have gone through.
					String aliPayScanErrCode = "查询支付结果超时，系统自动撤销该笔交易失败，支付结果未知，须人工核实处理！";
					
					// 网关日志
					if (saveGatewayLog) {
						// The remark records that the payment result is unknown and the cancel
						// failed, for manual follow-up.
						writeGatewayLog(outputLogKey.value, payModeCode,
								"PY", "PG", outTradeNo, null, null, null, null, null,
								null, null, userId, aliPayScanErrCode + " alipay1.0 pay result unknown, query result is unknown, reverse is failed. " + "resultCode=" + resultCode + "transId=" + transaction_id);
					}
					
					log.info("alipay1.0 createandpay: alipay1.0 pay result unknown, query result is unknown, reverse is failed. out_trade_no="
								+ outTradeNo
								+ " ,resultCode="
								+ resultCode
								+ " ,transactionId="
								+ transaction_id
								+ " ,reverseResData="
								+ reverseResultMap.toString());
					
					throw new Exception(aliPayScanErrCode);
				}
			}
		}
		catch (Exception e) {
			// 写入交易日志
			log.error("alipay1.0 createandpay: has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// Polling, reversal and logging errors all end here with false and errMsg filled.
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * Sends one alipay.acquire.cancel for an order and logs it as an RV row; unlike doOneReverse
	 * it makes a single attempt and never reads retry_flag.
	 */
	@Override
	public boolean cancel(HashMap<String, String> srcMap,
			VariantHolder<HashMap<String, Object>> outputMap,
			VariantHolder<String> errMsg) {
		// Declared before the try so the catch block can log it.
		String outTradeNo = "";
		try {
			// 接口参数
			srcMap.put("service", "alipay.acquire.cancel");		// 撤销交易接口
			// The caller's map must hold out_trade_no; only PAY_MODE_CODE is removed, so
			// SYS_AUTO_CANCEL, PAY_VAL and the shop keys go out with the request.
			srcMap.put("partner", AlipayConfig.getPartner());	// 商户号
			srcMap.put("_input_charset", AlipayConfig.input_charset);
			
			// 公共参数
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			outTradeNo = srcMap.get("out_trade_no");
			
			// 网关日志
			String payModeCode = srcMap.get("PAY_MODE_CODE");
			// Logging is decided from the pay mode code read here, after which the code is kept
			// out of the request.
			if (payModeCode != null) {
				srcMap.remove("PAY_MODE_CODE");
			}
			String opEnter = srcMap.get("OP_ENTER");
			String shopId = srcMap.get("SHOP_ID");
			String machId = srcMap.get("MACH_ID");
			String custId = srcMap.get("CUST_ID");
			String custOwnerId = srcMap.get("CUST_OWNER_ID");
			// SYS_AUTO_CANCEL equal to "true" marks a cancel started by the system; then every log
			// entry uses Global.GLOBAL_ID as OPR_ID instead of the session user.
			String sysAutoCancel = srcMap.get("SYS_AUTO_CANCEL");
			
			VariantHolder<Object> outputLogKey = new VariantHolder<Object>();
			
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			log.info("alipay1.0 cancel: reverse start, out_trade_no="
						+ outTradeNo + " ,misInfo=" + srcMap.toString());
			
			// Same PAY_MODE_GATEWAY_LOG lookup as the other public methods.
			boolean saveGatewayLog = (BoolStr.getBoolean(
					new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))
						.get(new String[]{payModeCode}, null)
						));
			if (saveGatewayLog) {
				// 记录网关日志
				BigDecimal payVal = new BigDecimal(srcMap.get("PAY_VAL")); 
				PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);
				data.put("PYG_OP", "RV");		// 付款冲正
				data.put("PYG_STATUS", "PG");
				data.put("PAY_VAL", payVal.negate());
				data.put("ORG_PAY_VAL", payVal.negate());
				// The order being cancelled is stored as ORG_REF_NUM, not REF_NUM, and the later
				// entries pass it in the orgRefNum slot to match.
				data.put("ORG_REF_NUM", srcMap.get("out_trade_no"));
				data.put("CARD_NUM", "*");
				data.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				data.put("MACH_ID", machId);
				data.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				data.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				data.put("OP_ENT", opEnter);
				data.put("REQ_DATA", srcMap.toString());
				// The operator follows the SYS_AUTO_CANCEL rule above.
				data.put("OPR_ID", (sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID : userId);
	
				// A failed registration stops the cancel before it is sent.
				if (!paymentGatewayLogHome.register(null, data, outputLogKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
				
				log.info("alipay1.0 cancel: database log insert success, out_trade_no="
							+ outTradeNo + " ,misInfo=" + srcMap.toString() + " ,data=" + data.toString());
			}
			
			log.info("alipay1.0 cancel: before invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + srcMap.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(srcMap);
			
			log.info("alipay1.0 cancel: after invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + srcMap.toString() + " ,sHtmlText=" + sHtmlText);

			// 网关日志
			if (saveGatewayLog) {
				Date rspTime = sysInformationHome.now();
				// The raw reply or the no-data text is logged with the server time before the
				// reply is examined.
				writeGatewayLog(outputLogKey.value, payModeCode, "RV", null,
						null, null, outTradeNo, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"),
						null, null, rspTime,
						(sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID : userId,
						null);
			}
			
			boolean is_success = false;				// 请求是否成功
			String resultCode = null;				// 商户网站请求处理结果码
			String detailErrorDes = null;			// 返回参数中的详细错误码描述
			String error = "";						// 错误代码
			String trade_no = "";					// 支付宝交易号
			String display_message = "";			// 用户提示信息
			
			// An empty reply is logged PG because it is unknown whether the cancel took effect,
			// then thrown.
			if (sHtmlText == null || sHtmlText.length() == 0) {
				log.info("alipay1.0 cancel: server no data return, out_trade_no="
							+ outTradeNo + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RV", "PG",
									null, null, outTradeNo, null, null, null,
									null, null, (sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID
																										 : userId,
									bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
				}
				throw new Exception(bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
			}
			
			// Malformed XML throws here and ends the call in the catch block.
			Document doc = parseXml(sHtmlText);
			
			List<Node> nodes = doc.selectNodes("//alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("is_success")) {
					is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
					if (is_success) {
						break;
					}
				}

				if (node.getName().equals("error")) {
					error = node.getText();
				}
			}

			// trade_no, result_code, detail_error_des and display_message are read only when
			// is_success is T.
			if (is_success) {// 只有在请求成功时才会去解析其他信息
				nodes = doc.selectNodes("//response/alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("result_code")) {
						resultCode = node.getText();
					} else if (node.getName().equals("trade_no")) {
						trade_no = node.getText();
					} else if (node.getName().equals("detail_error_des")) {
						detailErrorDes = node.getText();
					} else if (node.getName().equals("display_message")) {
						display_message = node.getText();
					} 
				}
			}
			
			// A missing holder is replaced locally, and the result written into it is then unseen
			// by the caller.
			if (outputMap == null) {
				outputMap = new VariantHolder<HashMap<String, Object>>();
				outputMap.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> tempMap = outputMap.value;
			// Only SUCCESS returns true; trade_no and result_code go back to the caller.
			if (is_success && resultCode != null && resultCode.equals("SUCCESS")) {
				tempMap.put("trade_no", trade_no);
				tempMap.put("result_code", resultCode);
				log.info("alipay1.0 cancel: reverse is success, out_trade_no="
							+ outTradeNo + " ,isSuccess=" + is_success
							+ " ,resultCode=" + resultCode + " ,tradeNo="
							+ trade_no + " ,displayMessage=" + display_message
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					// The SC entry uses display_message from the reply as its remark.
					writeGatewayLog(outputLogKey.value, payModeCode, "RV", "SC",
									null, trade_no, outTradeNo, null, null, null,
									null, null, (sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID
																										 	   : userId,
									display_message);
				}
				
				return true;
			} else if (is_success && resultCode != null && (resultCode.equals("FAIL") || resultCode.equals("UNKNOWN"))) {
				
				log.info("alipay1.0 cancel: reverse is failed, resultCode eq (fail or unknown) out_trade_no="
							+ outTradeNo + " ,isSuccess=" + is_success + " ,resultCode=" + resultCode +
							" ,tradeNo=" + trade_no + " ,displayMessage=" + display_message + " ,detailErrorDes=" + detailErrorDes + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RV", "FL",
									null, null, outTradeNo, null, null, null, null, null,
									(sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID : userId,
									detailErrorDes);
				}
				
				// The thrown text may be null when the reply had no detail_error_des.
				throw new Exception(detailErrorDes);
			} else if (!is_success) {
				log.info("alipay1.0 cancel: is_success is not T, out_trade_no="
							+ outTradeNo + " ,isSuccess=" + is_success
							+ " ,resultCode=" + resultCode + " ,tradeNo="
							+ trade_no + " ,displayMessage=" + display_message
							+ " ,error=" + error + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RV", "FL",
									null, null, outTradeNo, null, null, null,
									null, null, (sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID
																										 : userId,
									error);
				}
				
				throw new Exception(error);
			} else {/**未知错误代码 **/
				log.info("alipay1.0 cancel: reverse result is unknown, out_trade_no="
							+ outTradeNo + " ,isSuccess=" + is_success
							+ " ,resultCode=" + resultCode + " ,tradeNo="
							+ trade_no + " ,displayMessage=" + display_message
							+ " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RV", "FL",
									null, null, outTradeNo, null, null, null,
									null, null, (sysAutoCancel != null && sysAutoCancel.equals("true")) ? Global.GLOBAL_ID
																										 : userId,
									bundle.getString("MSG_UNKNOWN_ERROR"));
				}
				
				throw new Exception(bundle.getString("MSG_UNKNOWN_ERROR"));
			}
		} catch (Exception e) {
			log.error("alipay1.0 cancel: has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	
	/**
	 * 接口说明：循环冲正
	 * 供返回未知结果时使用
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean reverseByLoop(HashMap<String, String> payMisInfo,
			VariantHolder<HashMap<String, Object>> errInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Runs doReverseLoop for an order whose payment result is unknown and reports the outcome
		// in errInfo and errMsg rather than through the return value.
		String outTradeNo = "";
		// The holder is created before the try so the catch block can still record reverse_result.
		if (errInfo == null) {
			errInfo = new VariantHolder<HashMap<String, Object>>();
			errInfo.value = new HashMap<String, Object>();
		}
		try {
			// 公共参数
			outTradeNo = payMisInfo.get("out_trade_no");
			
			// 初始化撤销方法的参数
			VariantHolder<Object> scanPayReverseResData = new VariantHolder<Object>();
			// payMisInfo goes to doReverseLoop as its options map, so it supplies PAY_MODE_CODE,
			// the shop, machine and customer keys, OP_ENTER, and total_fee, which is required when
			// logging is on.
			scanPayReverseResData.value = new HashMap<String, Object>();
			int number = 0;
			
			// 进入撤销流程
			int reverseResult = doReverseLoop(payMisInfo, outTradeNo, scanPayReverseResData);	// 循环调用撤销接口
			// Holds the last doOneReverse reply fields: transaction_id, detail_error_des and
			// error.
			HashMap<String, Object> reverseResultMap = (HashMap<String, Object>) scanPayReverseResData.value;
			
			// 1 means a cancel reply of SUCCESS came back during the loop.
			if (reverseResult == 1) {// 撤销成功
				log.info("alipay1.0 reverseByLoop: reverse is successed. out_trade_no="
							+ outTradeNo
							+ " ,reverseResult="
							+ reverseResult
							+ " ,reverseResData="
							+ reverseResultMap.toString());
				
				errInfo.value.put("reverse_result", "success");											// 撤销结果
				// errMsg is set even on success, because it is the text shown to the operator.
				errMsg.value = "系统已自动撤销该笔交易。请重新支付！";		// 系统已自动冲正 请重新支付
			} else {
				log.info("alipay1.0 reverseByLoop: reverse is failed. out_trade_no="
							+ outTradeNo
							+ " ,reverseResult="
							+ reverseResult
							+ " ,reverseResData="
							+ reverseResultMap.toString());
				
				// 0 covers every cancel round failing, a retry_flag of N, and an interrupt.
				errInfo.value.put("reverse_result", "fail");											// 撤销失败 
				errMsg.value = "系统自动撤销该笔交易失败，支付结果未知，须人工核实处理！";	// 系统自动撤销失败 支付结果未知 请人工核实
			}
			
			// true means the loop ran, not that the cancel worked; reverse_result tells which.
			return true;
		} catch (Exception e) {
			log.error("wx pay reverseByLoop: invoke reverseByLoop method has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// An exception, such as a failed log registration or an interrupt during the sleep,
			// also reports reverse_result as fail.
			errInfo.value.put("reverse_result", "fail");
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}
	
	
	/**
	 * Refunds part or all of an order after an optional check that the order number appears on the
	 * original sales receipt; logged as an RF row with a negative amount.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean refund(HashMap<String, String> misInfo,
			VariantHolder<HashMap<String, Object>> outputInfo,
			VariantHolder<String> errMsg) {
		// Declared before the try so the catch block can log it.
		String outTradeNo = "";
		try {
			// 检查支付宝是否可用
			AttributeJudger.checkEnabled("ALIPAY");
			
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			// 公共参数
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			// out_trade_no names the original order and is also the reference looked up in the
			// receipt check below.
			outTradeNo = misInfo.get("out_trade_no");
			// 网关日志
			String opEnter = misInfo.get("OP_ENTER");
			
			// 非门户退款时，零售退货单号存在则校验原小票中有此参考号
			String isPortal = misInfo.get("IS_PORTAL");
			// The receipt check is skipped when IS_PORTAL is "T" or when SL_DOC_NUM is missing or
			// empty.
			if (!(isPortal != null && isPortal.equals("T"))) {
				String slDocNum = misInfo.get("SL_DOC_NUM");
				if (slDocNum != null && slDocNum.length() > 0) {
					// 判断原小票是否存在
					NamedStatement namedStatement = new NamedStatement(
							TxUnit.getConnection());
					
					// SL_DOC_UNIT_ID must be numeric; it fills the SHOP_ID bind of every query
					// below.
					BigDecimal slDocUnitId = new BigDecimal(misInfo.get("SL_DOC_UNIT_ID"));
					// The first lookup looks for a payment line of this document whose REF_NUM
					// equals out_trade_no; only whether a row exists matters, and the selected
					// columns are not read.
					namedStatement.prepare("SELECT B.REF_NUM, (B.PAY_VAL * 100) AS PAY_VAL FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM AND B.REF_NUM = :REF_NUM");
					namedStatement.setBigDecimal("SHOP_ID", slDocUnitId);
					namedStatement.setString("RLB_NUM", slDocNum);
					namedStatement.setString("REF_NUM", outTradeNo);
					
					ResultSet rsTemp = namedStatement.executeQuery();
					
					boolean exist = false;
		
					// One matching row is enough; the result set is only stepped once.
					if (rsTemp.next()) {
						exist = true;
					}
					
					if (!exist) {
						// Otherwise the document's BK_RLB_NUM is read and the same lookup is
						// repeated on that document; for example, return document R2 with
						// BK_RLB_NUM R1 passes when R1 has a payment line with this REF_NUM.
						namedStatement.prepare("SELECT A.BK_RLB_NUM FROM RLB A WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM");
						namedStatement.setBigDecimal("SHOP_ID", slDocUnitId);
						namedStatement.setString("RLB_NUM", slDocNum);
						
						ResultSet rsTemp2 = namedStatement.executeQuery();
						
						String bkRlbNum = "";
						
						if (rsTemp2.next()) {
							bkRlbNum = rsTemp2.getString("BK_RLB_NUM");
						}
						
						rsTemp2.close();
						
						// A null or empty BK_RLB_NUM leaves exist false, so the check fails.
						if (bkRlbNum != null && bkRlbNum.length() > 0) {
							// Same lookup as the first one, with the RLB_NUM bind switched to the
							// linked document number.
							namedStatement.prepare("SELECT A.BK_RLB_NUM, B.REF_NUM, (B.PAY_VAL * 100) AS PAY_VAL FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM AND B.REF_NUM = :REF_NUM");
							namedStatement.setBigDecimal("SHOP_ID", slDocUnitId);
							namedStatement.setString("RLB_NUM", bkRlbNum);
							namedStatement.setString("REF_NUM", outTradeNo);
							
							ResultSet rsTemp3 = namedStatement.executeQuery();
							
							if (rsTemp3.next()) {
								exist = true;
							}
							
							rsTemp3.close();
						}
					}
					
					// The statement is closed before the verdict, so both outcomes release it.
					namedStatement.close();
					
					// With no match the refund stops here, before any log row or gateway request.
					if (!exist) {
						throw new Exception("零售小票中不存在此参考号:" + outTradeNo);
					}
				}
			
			}
			
			
			// 接口参数
			misInfo.put("service", "alipay.acquire.refund");		// 服务名称
			misInfo.put("partner", AlipayConfig.getPartner());		// 合作方ID
			misInfo.put("_input_charset", AlipayConfig.input_charset);
			// out_request_no is a fresh buildOutTradeNo value on every call, so each refund
			// attempt is sent as a separate request.
			misInfo.put("out_request_no", buildOutTradeNo());			// 标识一次退款请求
			
			// 过滤掉 misInfo 中的支付方式
			String payModeCode = misInfo.get("PAY_MODE_CODE");
			// PAY_MODE_CODE is kept out of the request, while the other keys of misInfo are sent.
			if (payModeCode != null) {
				misInfo.remove("PAY_MODE_CODE");
			}
			
			String shopId = misInfo.get("SHOP_ID");
			String machId = misInfo.get("MACH_ID");
			String custId = misInfo.get("CUST_ID");
			String custOwnerId = misInfo.get("CUST_OWNER_ID");
			
			VariantHolder<Object> outputLogKey = new VariantHolder<Object>();
			
			log.info("alipay1.0 refund: refund start, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// Same PAY_MODE_GATEWAY_LOG lookup as the other public methods.
			boolean saveGatewayLog = (BoolStr
					.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))
									.get(new String[] { payModeCode }, null)));
			if (saveGatewayLog) {
				// refund_amount must be numeric when logging is on; it is stored multiplied by -1,
				// so 5.00 is logged as -5.00.
				BigDecimal payVal = new BigDecimal(misInfo.get("refund_amount")).multiply(new BigDecimal(-1)); 
				// 记录网关日志
				PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("PAY_MODE_CODE", payModeCode);
				data.put("PYG_OP", "RF");	// 退货
				data.put("PYG_STATUS", "PG");
				data.put("PAY_VAL", payVal);
				data.put("ORG_PAY_VAL", payVal);
				// The original order goes into ORG_REF_NUM, and later entries pass it in the
				// orgRefNum slot.
				data.put("ORG_REF_NUM", misInfo.get("out_trade_no"));
				data.put("CARD_NUM", "*");
				data.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
				data.put("MACH_ID", machId);
				data.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
				data.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
				data.put("OP_ENT", opEnter);
				data.put("REQ_DATA", misInfo.toString());
				data.put("OPR_ID", userId);
	
				// A failed registration stops the refund before it is sent.
				if (!paymentGatewayLogHome.register(null, data, outputLogKey, errMsg)) {
					throw new Exception(errMsg.value);
				}
				
				log.info("alipay1.0 refund: database log insert success, out_trade_no="
							+ outTradeNo + " ,misInfo=" + misInfo.toString() + " ,data=" + data.toString());
			}
			
			log.info("alipay1.0 refund: before invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString());
			
			// 调用接口
			String sHtmlText = AlipaySubmit.buildRequest(misInfo);
			
			log.info("alipay1.0 refund: after invoke AlipaySubmit.buildRequest, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString()
						+ ",sHtmlText=" + sHtmlText);

			// 网关日志
			if (saveGatewayLog) {
				Date rspTime = sysInformationHome.now();
				// The raw reply or the no-data text is logged with the server time before the
				// reply is checked.
				writeGatewayLog(outputLogKey.value, payModeCode, "RF", null,
						null, null, outTradeNo, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"),
						null, null, rspTime, userId, null);
			}
			
			boolean is_success = false;				// 请求是否成功 
			String resultCode = null;				// 商户网站请求网关交易处理结果码
			String detailErrorDes = null;			// 返回参数中的详细错误码描述
			String error = "";						// 错误代码
			String displayMessage = "";				// 错误信息提示
			String trade_status_des = "";			// 支付宝交易状态描述
			String trade_no = "";					// 支付宝交易号
			
			// An empty reply is logged PG because it is unknown whether the refund happened, then
			// thrown.
			if (sHtmlText == null || sHtmlText.length() == 0) {
				log.info("alipay1.0 refund: server no data return, out_trade_no="
						+ outTradeNo + " ,tradeNo=" + trade_no
						+ " ,isSuccess=" + is_success + " ,resultCode="
						+ resultCode + " ,detailErrorDes=" + detailErrorDes
						+ " ,error=" + error + " ,displayMessage="
						+ displayMessage + " ,tradeStatusDes="
						+ trade_status_des + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RF", "PG", null, null, outTradeNo,
								null, null, null, null, null, userId,
								bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
				}
				
				throw new Exception(bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
			}
			
			Document doc = parseXml(sHtmlText);
			
			List<Node> nodes = doc.selectNodes("//alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("is_success")) {
					is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
					if (is_success) {
						break;
					}
				}

				if (node.getName().equals("error")) {
					error = node.getText();
				}
			}

			if (is_success) {// 只有在请求成功时才会去解析其他信息
				nodes = doc.selectNodes("//response/alipay/*");
				for (Node node : nodes) {
					if (node.getName().equals("result_code")) {
						resultCode = node.getText();
					} else if (node.getName().equals("trade_no")) {
						trade_no = node.getText();
					} else if (node.getName().equals("detail_error_des")) {
						detailErrorDes = node.getText();
					} else if (node.getName().equals("display_message")) {
						displayMessage = node.getText();
					}
				}
			}
			if (outputInfo == null) {
				outputInfo = new VariantHolder<HashMap<String, Object>>();
				outputInfo.value = new HashMap<String, Object>();
			}
			HashMap<String, Object> tempMap = outputInfo.value;
			
			// Only SUCCESS returns true; trade_status_des in the output is always "" because
			// nothing sets it.
			if (is_success && resultCode != null && resultCode.equals("SUCCESS")) {
				tempMap.put("is_success", is_success);
				tempMap.put("out_trade_no", outTradeNo);
				tempMap.put("trade_no", trade_no);
				tempMap.put("result_code", resultCode);
				// is_success true marks a successful refund, which the catch block sets to false
				// on failure.
				tempMap.put("trade_status_des", trade_status_des);
				
				log.info("alipay1.0 refund: refund result is success, out_trade_no="
							+ outTradeNo + " ,tradeNo=" + trade_no
							+ " ,isSuccess=" + is_success + " ,resultCode="
							+ resultCode + " ,detailErrorDes=" + detailErrorDes
							+ " ,error=" + error + " ,displayMessage="
							+ displayMessage + " ,tradeStatusDes="
							+ trade_status_des + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RF", "SC", null, trade_no, outTradeNo, null,
								null, null, null, null, userId, displayMessage);
				}
				
				return true;
			} else if (is_success && resultCode != null && (resultCode.equals("FAIL") || resultCode.equals("UNKNOWN"))) {
				
				log.info("alipay1.0 refund: refund is failed, result eq (fail || unknown), out_trade_no="
							+ outTradeNo + " ,tradeNo=" + trade_no
							+ " ,isSuccess=" + is_success + " ,resultCode="
							+ resultCode + " ,detailErrorDes=" + detailErrorDes
							+ " ,error=" + error + " ,displayMessage="
							+ displayMessage + " ,tradeStatusDes="
							+ trade_status_des + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RF", "FL", null, null, outTradeNo, null,
								null, null, null, null, userId, detailErrorDes);
				}
				
				throw new Exception(detailErrorDes);
			} else if (!is_success) {
				log.info("alipay1.0 refund: is_success is not T, out_trade_no="
							+ outTradeNo + " ,tradeNo=" + trade_no
							+ " ,isSuccess=" + is_success + " ,resultCode="
							+ resultCode + " ,detailErrorDes=" + detailErrorDes
							+ " ,error=" + error + " ,displayMessage="
							+ displayMessage + " ,tradeStatusDes="
							+ trade_status_des + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RF", "FL", null, null, outTradeNo, null,
								null, null, null, null, userId, error);
				}
				
				throw new Exception(error);
			} else {/**未知错误代码 **/
				log.info("alipay1.0 refund: refund result is unknown, out_trade_no="
							+ outTradeNo + " ,tradeNo=" + trade_no
							+ " ,isSuccess=" + is_success + " ,resultCode="
							+ resultCode + " ,detailErrorDes=" + detailErrorDes
							+ " ,error=" + error + " ,displayMessage="
							+ displayMessage + " ,tradeStatusDes="
							+ trade_status_des + " ,sHtmlText=" + sHtmlText);
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(outputLogKey.value, payModeCode, "RF", "FL", null, null, outTradeNo, null,
								null, null, null, null, userId, bundle.getString("MSG_UNKNOWN_ERROR"));
				}
				
				throw new Exception(bundle.getString("MSG_UNKNOWN_ERROR"));
			}
		} catch (Exception e) {
			log.error("alipay1.0 refund: has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			// When a holder was passed, is_success false is written into the caller's map before
			// errMsg is filled.
			if (outputInfo != null) {
				outputInfo.value.put("is_success", false);
			}
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	
	/**
	 * 门户轮询查询
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean queryPayResult(Object payLogKey,
			HashMap<String, String> misInfo,
			VariantHolder<HashMap<String, Object>> receiptInfo,
			VariantHolder<String> errMsg) throws RemoteException {
		// Polls an order whose buyer must still confirm, for up to queryAttempts rounds, and
		// cancels it if the result stays unknown; the outcome is reported through pay_status and
		// errMsg while the method returns true.
		String outTradeNo = "";
		try {
			// misInfo must carry out_trade_no and PAY_MODE_CODE; the same map is later handed
			// whole to doReverseLoop, which reads the shop keys, OP_ENTER and total_fee from it.
			outTradeNo = misInfo.get("out_trade_no");
			String payModeCode = misInfo.get("PAY_MODE_CODE");
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			
			SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
			// receiptInfo must be a holder with a non-null map, since the branches below write
			// into receiptInfo.value directly.
			boolean saveGatewayLog = BoolStr.getBoolean(new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[] { payModeCode }, null));
			
			// 初始化查询方法的参数
			HashMap<String, Object> optionsMap = new HashMap<String, Object>();
			// The options carry the caller's payLogKey, so every query round logs against the row
			// the caller already holds.
			optionsMap.put("PAY_MODE_CODE", payModeCode);
			optionsMap.put("NEED_REGISTER", BoolStr.getString(saveGatewayLog));	// 是否登记网关日志
			optionsMap.put("PAY_LOG_KEY", payLogKey);	// 网关日志键值
			
			log.info("alipay1.0 queryPayResult: before invoke doPayQueryLoop method, out_trade_no="
						+ outTradeNo + " ,misInfo=" + misInfo.toString()
						+ " ,optionParams=" + optionsMap.toString());
			
			// 开始轮询查询
			int tryTimes = 3;
			VariantHolder<Object> scanPayQueryResData = new VariantHolder<Object>();
			scanPayQueryResData.value = new HashMap<String, Object>();
			// queryAttempts rounds with a queryDelayMs sleep before each, so with 30 and 2000 ms
			// about 60 s of polling before a reversal.
			int queryResult = doPayQueryLoop(optionsMap, this.queryAttempts, outTradeNo, scanPayQueryResData);
			
			HashMap<String, Object> queryResultMap = (HashMap<String, Object>)scanPayQueryResData.value;
			// Despite its name, trade_status_des holds the raw trade_status code from the last
			// round, which the messages below compare.
			String transaction_id = (String) queryResultMap.get("transaction_id");
			String trade_status_des = (String) queryResultMap.get("trade_status");
			String detail_error_des = (String) queryResultMap.get("detail_error_des");
			String error = (String) queryResultMap.get("error");
			
			log.info("alipay1.0 queryPayResult: after invoke doPayQueryLoop method, out_trade_no="
						+ outTradeNo + " ,queryResult=" + queryResult + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
			
			// 线程中断 直接返回
			if (Thread.interrupted()) {
				// doPayQueryLoop stops on an interrupt without clearing the flag;
				// Thread.interrupted() here clears it and returns false with no errMsg and no
				// reversal, so the order stays unresolved.
				log.info("alipay1.0 queryPayResult: after invoke doPayQueryLoop method, thread interrupted, out_trade_no="
							+ outTradeNo + " ,queryResult=" + queryResult + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
				return false;
			}
			
			// 1: the order was found paid, reported as ORDER_SUCCESS_PAY_SUCCESS with the gateway
			// trade number.
			if (queryResult == 1)
			{//交易支付成功
				// 网关日志
				if (saveGatewayLog) {
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "SC", outTradeNo, transaction_id, null, null,
							null, null, null, null, userId, "等待顾客输入密码，查询到支付成功！" + "trade_status=" + trade_status_des + " ,detailErrorDes=" + detail_error_des + " ,error=" + error);
				}
				// pay_status is the field the caller reads for the outcome, since the method
				// returns true in every branch.
				receiptInfo.value.put("pay_status", "success");
				receiptInfo.value.put("trade_status", "ORDER_SUCCESS_PAY_SUCCESS");
				receiptInfo.value.put("trade_no", transaction_id);
				
				log.info("alipay1.0 queryPayResult: query pay result is success, out_trade_no="
							+ outTradeNo + " ,queryResult=" + queryResult + " ,tradeStatus=" + trade_status_des + " ,transaction_id=" + transaction_id + " ,receiptInfo.value=" + receiptInfo.value.toString() + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
			}
			else if (queryResult == 0)
			{//订单支付失败
				// 0: a definite failure; errMsg gets a message chosen by trade status while the
				// method still returns true.
				receiptInfo.value.put("pay_status", "fail");
				if(trade_status_des != null && trade_status_des.equals("TRADE_CLOSED")){
					errMsg.value = "等待用户输入密码，查询到支付失败(交易已关闭)。请重新支付！";
				} else if(trade_status_des != null && trade_status_des.equals("TRADE_PENDING")){
					errMsg.value = "等待用户输入密码，查询到支付失败，等待卖家收款(买家付款后，如果卖家账号被冻结)，请人工介入处理！";
				} else {
					errMsg.value = "等待用户输入密码，查询到支付失败(失败原因未知)。请重新支付！";
				}
				
				// 网关日志
				if(saveGatewayLog){
					// queryResultMap is the map created above, so the detailed remark with status
					// and error fields is always the one written.
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, queryResultMap != null ? errMsg.value + " trade_status:" + trade_status_des 
							   + " ,detailErrorDes=" + detail_error_des + " ,error=" + error : errMsg.value);
				}
				
				log.info("alipay1.0 queryPayResult: query pay result is clear failed, out_trade_no="
							+ outTradeNo + " ,queryResult=" + queryResult + " ,tradeStatus=" + trade_status_des + " ,transaction_id=" + transaction_id + " ,receiptInfo.value=" + receiptInfo.value.toString() + " ,errMsg.value=" + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
			} else {
				/**订单支付未知或者交易支付超时 **/
				/**进入撤销流程!! **/
				
				receiptInfo.value.put("pay_status", "fail");
				//试图撤销该交易
				VariantHolder<Object> scanPayReverseResData = new VariantHolder<Object>();
				// Anything else, including 3 for an exhausted poll, is reported as fail and
				// followed by a cancel attempt.
				scanPayReverseResData.value = new HashMap<String, Object>();
				
				log.info("alipay1.0 queryPayResult: query pay result is unknown, before invoke doReverseLoop, out_trade_no="
							+ outTradeNo + " ,queryResult=" + queryResult + " ,tradeStatus=" + trade_status_des + " ,transaction_id=" + transaction_id + " ,misInfo=" + misInfo.toString() + " ,receiptInfo.value=" + receiptInfo.value.toString() + " ,errMsg.value=" + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
				
				int number = 0;
				// misInfo serves as doReverseLoop's options, so its total_fee is needed when
				// logging is on.
				int reverseResult = doReverseLoop(misInfo, outTradeNo, scanPayReverseResData);	// 循环调用撤销接口
				
				HashMap<String, Object> reverseResultMap = (HashMap<String, Object>) scanPayReverseResData.value;
				

				log.info("alipay1.0 queryPayResult: query pay result is unknown, after invoke doReverseLoop, out_trade_no="
							+ outTradeNo + " ,queryResult=" + queryResult + " ,reverseResult=" + reverseResult + " ,tradeStatus=" + trade_status_des + " ,transaction_id=" + transaction_id + " ,misInfo=" + misInfo.toString() + " ,receiptInfo.value=" + receiptInfo.value.toString() + " ,errMsg.value=" + errMsg.value + " ,scanPayReverseResData=" + scanPayReverseResData.value.toString() + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
				
				// A successful cancel asks for the payment to be made again; a failed one needs
				// manual checking.
				if (reverseResult == 1) {
					errMsg.value = "等待用户输入密码超时，未查询到支付结果，系统已自动撤销该笔交易。请重新支付！";
				} else {
					// The failure detail is the last cancel round's detail_error_des, or a fixed
					// text when that is null or empty.
					errMsg.value = "等待用户输入密码超时，未查询到支付结果，系统自动撤销该笔交易失败(" 
									+ ((reverseResultMap.get("detail_error_des") == null ||
										 ((String)reverseResultMap.get("detail_error_des")).length() == 0)
											 ? "撤销失败原因未知"
											 : (String)reverseResultMap.get("detail_error_des"))
									+ ")，须人工核实处理！";
				}
				
				// 网关日志
				if(saveGatewayLog){
					// The FL entry records the errMsg text plus the last query's status and error
					// fields.
					writeGatewayLog(payLogKey, payModeCode,
							"PY", "FL", outTradeNo, null, null, null, null, null,
							null, null, userId, queryResultMap != null ? errMsg.value + " trade_status:" + trade_status_des 
							  + " ,detailErrorDes=" + detail_error_des + " ,error=" + error : errMsg.value);
				}
				
				log.info("alipay1.0 queryPayResult: query pay result is unknown, out_trade_no="
						+ outTradeNo + " ,queryResult=" + queryResult + " ,tradeStatus=" + trade_status_des + " ,transaction_id=" + transaction_id + " ,receiptInfo.value=" + receiptInfo.value.toString() + " ,errMsg.value=" + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.value.toString());
			}
			
			// true in every outcome that reaches here; the caller reads pay_status and errMsg.
			return true;
		} catch (Exception e) {
			log.error("alipay1.0 queryPayResult: execute queryPayResult method has catched exception, out_trade_no="
					+ outTradeNo + " ,e.getMessage=" + e.getMessage()
					+ " ,errMsg.value=" + errMsg.value + " ,e.getStackTrace="
					+ ExceptionUtil.getStackMsg(e));
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	
	/**
	 * Relays an asynchronous gateway notice: it delivers locally to the session named by
	 * session_id and, on the first hop, forwards the notice to other services that hold a session
	 * with that id.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public boolean payNotify(Object postMap, VariantHolder<Object> result, boolean clus, VariantHolder<String> errMsg)
			throws RemoteException {
		try {
			// postMap must be a HashMap of notice fields, with session_id carried over from the
			// notify_url built in precreate or createandpay.
			HashMap<String, Object> notifyMap = (HashMap<String, Object>) postMap;
			String session_id = (String) notifyMap.get("session_id");
			// Without a session_id, local delivery is skipped.
			if (session_id != null && session_id.length() > 0) {
				Service service = WaiterFactory.getSession().getOwner();
				// The session is looked up in this service's own session table by the id from the
				// notice.
				JobContainable session = (JobContainable) service.getSessions().get(session_id);
				
				// The stub forwards post calls over RMI to that session, where post hands the
				// fields to MisPosAlipayPayDialog.
				RMIProxy proxy = new RMIProxy((Session) session);
				AlipayPay stub = (AlipayPay)proxy.newStub(AlipayPay.class);
				
				try {
					Thread current = Thread.currentThread();
					// A deadline 10 s from now is stored in the owner's transient zone, keyed by
					// the current thread, for the duration of the post call.
					Date timeout = new Date(new Date().getTime() + 10000L);
					Hashtable<Object, Object> transientZone = WaiterFactory.getSession().getOwner().getTransientZone();
					
					// The entry is removed in the finally block, so it never outlives this call,
					// even when post throws.
					transientZone.put(current, timeout);
					try {
						// Failures of post are swallowed by the enclosing catch, so a failed local
						// delivery does not stop the forwarding below.
						stub.post(notifyMap, errMsg);
					} finally {
						transientZone.remove(current);
					}
				} catch (Exception e) {
					// ignore
				}
			}
			
			// clus is false only on the first hop; forwarded calls pass true, so a receiving
			// service delivers locally and does not forward again.
			if (!clus) {
				SysSessionHome sysSessionHome = (SysSessionHome) WaiterFactory.getWaiter(SysSessionHome.class);
				VariantHolder<Object> listResult = new VariantHolder<Object>();
				
				// The filter selects rows with SVR_SSN_ID equal to session_id AND (SVR_ID differs
				// from this server OR SVC_ID differs from this service), which is every other
				// service holding a session with that id.
				ConditionTree ct = new ConditionTree();
		        HashMap<String,Object> options = new HashMap<String,Object>();
		        ct.setRoot(new ConditionJointNode("AND"));
		        // The session id leaf is the first AND child, and the OR node below holds the two
		        // not-equal leaves.
		        ConditionLeafNode aa = new ConditionLeafNode("SVR_SSN_ID",
		                                                 22, "=");
		        aa.setString(session_id);
		        ct.addChildLast(ct.getRoot(), aa);
		        ConditionJointNode orNode = new ConditionJointNode("OR");
		        ct.addChildLast(ct.getRoot(), orNode);
		        Service service = WaiterFactory.getSession().getOwner();
		        // The server name is taken from the owner of this service's owner, and the service
		        // name from the service itself.
		        aa = new ConditionLeafNode("SVR_ID", 22, "!=");
		        aa.setString(service.getOwner().getName());
		        ct.addChildLast(orNode, aa);
		        aa = new ConditionLeafNode("SVC_ID", 22, "!=");
		        aa.setString(service.getName());
		        ct.addChildLast(orNode, aa);

		        options.put("filter", ct);
		        
		        // list fills the TransientRecordSet placed here; a false return aborts forwarding
		        // with its errMsg.
		        listResult.value = new TransientRecordSet();
		        if (!sysSessionHome.list(options, listResult, errMsg)) {
		            throw new Exception(errMsg.value);		
		        }
		        
		        // Keys of the form SVC_ID@SVR_ID remove duplicate rows, so each service is called
		        // once even if several rows match.
		        HashMap<String, Object> svcMap = new HashMap<String, Object>();
		        RecordSet rs = (RecordSet)listResult.value;
		        for (int i = 0; i < rs.recordCount(); i++) {
		            svcMap.put(
		                    rs.getRecord(i).getField("SVC_ID").getString() + "@" +
		                    rs.getRecord(i).getField("SVR_ID").getString(), null);
		        }
		        
		        // Each key is resolved to a link session; services with no link are skipped.
		        for (String name : svcMap.keySet()) {
		        	Session svcSession = service.getLink(name);
		        	if (svcSession == null) {
		        		continue;
		        	}
		        	
		        	RMIProxy proxy = new RMIProxy(svcSession);
		        	AlipayPay stub = (AlipayPay)proxy.newStub(AlipayPay.class);
					// A false from any remote payNotify throws and stops the forwarding to the
					// services still left in the set.
					if (!stub.payNotify(postMap, result, true, errMsg)) {
						throw new Exception(errMsg.value);
					}
		        }
			}
			
			// true once local delivery has been tried and every linked service has accepted the
			// notice.
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, errMsg);
			return false;
		}
	}

	/**
	 * Queues the notice fields to MisPosAlipayPayDialog on the Swing event thread and returns true
	 * at once, without waiting for the dialog and without touching errMsg.
	 */
	@Override
	public boolean post(final HashMap<String, Object> params, VariantHolder<String> errMsg) throws RemoteException {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MisPosAlipayPayDialog.post(params);
			}
		});
		
		return true;
	}
	
	
	/**
	 * 轮询查询方法
	 * 
	 * @param options
	 * @param attempts
	 * @param out_trade_no
	 * @param scanPayQueryResData
	 * @return 1=支付成功, 0=支付失败, 3=未查询到明确结果
	 * @throws Exception
	 */
	private int doPayQueryLoop(Object options, int attempts,
			String out_trade_no,
			VariantHolder<Object> scanPayQueryResData) throws Exception {
		// Zero attempts is raised to one, so at least one query runs; a negative count runs no
		// query and returns 3.
		if (attempts == 0) {
			attempts = 1;
		}
		
		// Each round runs doOnePayQuery, which sleeps queryDelayMs first, so N rounds take at
		// least N times that delay.
		for (int i = 0; i < attempts; ++i) {
			// isInterrupted leaves the flag set, so a caller such as queryPayResult can still see
			// it after the loop ends.
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			
			int queryResult = doOnePayQuery(options, out_trade_no, scanPayQueryResData);
			// 2 means unknown and starts another round; any other value ends the loop.
			if (queryResult == 2) {
				// 结果未知，继续查询
			}else{
					// 1 passes through as 1; 0 and any other value become 0.
					return queryResult == 1 ? 1 : 0;
			}
		}
		
		// 3 means every round was inconclusive or an interrupt stopped the loop.
		return 3;
	}
	
	/**
	 * 向支付宝查询支付结果
	 * @param options
	 * @param out_trade_no
	 * @param scanPayQueryResData
	 * @return 1=支付成功, 0=支付失败, 2=结果未知
	 * @throws Exception 
	 */
	private int doOnePayQuery(Object options, 
							  String out_trade_no,
							  VariantHolder<Object> scanPayQueryResData) throws Exception {
		// 延时等待
		Thread.sleep(this.queryDelayMs);
		
		// The queryDelayMs sleep on the line above runs even before the first query; an interrupt
		// during it throws InterruptedException out through the loop to the caller's catch.
		HashMap<String, Object> paramsMap = (HashMap<String, Object>) options;
		String payModeCode = (String) paramsMap.get("PAY_MODE_CODE");
		// NEED_REGISTER is the BoolStr string the caller stored, converted back to a boolean here.
		boolean saveGatewayLog = BoolStr.getBoolean((String) paramsMap.get("NEED_REGISTER"));
		Object payLogKey = paramsMap.get("PAY_LOG_KEY");
		
		// 构造请求参数
		HashMap<String, String> misInfo = new HashMap<String, String>();
		// A fresh request map with only these four keys, so nothing from the caller's maps is
		// sent.
		misInfo.put("out_trade_no", out_trade_no);
		misInfo.put("service", "alipay.acquire.query"); // 服务名称
		misInfo.put("partner", AlipayConfig.getPartner());
		misInfo.put("_input_charset", AlipayConfig.input_charset);
		
		log.info("alipay1.0 doOnePayQuery: before send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
					+ out_trade_no + " ,misInfo=" + misInfo.toString()
					+ " ,optionsMap=" + paramsMap.toString());
		
		// 调用接口
		String sHtmlText = AlipaySubmit.buildRequest(misInfo);
		
		log.info("alipay1.0 query: after send query request(invoke AlipaySubmit.buildRequest), out_trade_no="
					+ out_trade_no + " ,misInfo=" + misInfo.toString()
					+ " ,sHtmlText=" + sHtmlText);
		
		// 网关日志
		if (saveGatewayLog) {
			SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
			BigDecimal userId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
			Date rspTime = sysInformationHome.now();
			// The raw reply, or a fixed text when it is null, is logged as a PY entry against the
			// caller's payLogKey.
			writeGatewayLog(payLogKey, payModeCode, "PY", null,
					out_trade_no, null, null, null, sHtmlText != null ? sHtmlText : "查询支付结果时，支付宝返回数据为空！",
					null, null, rspTime, userId, null);
		}
		
		// detailErrorCode is read only here, to recognise TRADE_NOT_EXIST.
		boolean is_success = false;				// 请求是否成功
		String resultCode = null;				// 商户网站请求处理结果码
		String detailErrorCode = null;			// 返回参数中的详细错误码
		String detailErrorDes = null;			// 返回参数中的详细错误码描述
		String error = "";						// 错误代码
		String trade_status = "";				// 交易状态
		String trade_status_des = "";			// 支付宝交易状态描述
		String trade_no = "";					// 支付宝交易号
		
		// An empty reply returns 2 without clearing the result map, so the previous round's values
		// stay visible.
		if (sHtmlText == null || sHtmlText.length() == 0) {
			return 2;
		}
		
		// Malformed XML throws and ends the whole polling loop with an exception.
		Document doc = parseXml(sHtmlText);
		
		List<Node> nodes = doc.selectNodes("//alipay/*");
		for (Node node : nodes) {
			if (node.getName().equals("is_success")) {
				is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
				if (is_success) {
					break;
				}
			}

			if (node.getName().equals("error")) {
				error = node.getText();
			}
		}

		// Inner fields are read only when the gateway accepted the query.
		if (is_success) {// 只有在请求成功时才会去解析其他信息
			nodes = doc.selectNodes("//response/alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("result_code")) {
					resultCode = node.getText();
				} else if (node.getName().equals("trade_no")) {
					trade_no = node.getText();
				} else if (node.getName().equals("trade_status")) {
					trade_status = node.getText(); 
				} else if (node.getName().equals("detail_error_code")) {
					// detail_error_code is the field checked for TRADE_NOT_EXIST below.
					detailErrorCode = node.getText();
				} else if (node.getName().equals("detail_error_des")) {
					detailErrorDes = node.getText();
				}
			}
		}
		
		// 附加数据
		HashMap<String, Object> receiptInfo = (HashMap<String, Object>) scanPayQueryResData.value;
		// The caller's map is cleared and refilled, so after the loop it holds only the last
		// parsed round.
		receiptInfo.clear();
		
		receiptInfo.put("transaction_id", trade_no);
		receiptInfo.put("trade_status", trade_status);
		// trade_status_des is always "" here, since this method never maps statuses to texts.
		receiptInfo.put("trade_status_des", trade_status_des);
		receiptInfo.put("detail_error_code", detailErrorCode);
		receiptInfo.put("detail_error_des", detailErrorDes);
		receiptInfo.put("error", error);
		
		// TRADE_NOT_EXIST returns 0 before any other check; because the code is read only when
		// is_success is T, this applies to accepted queries, and it makes an order the gateway
		// never created count as a definite failure with no cancel.
		if (detailErrorCode != null && detailErrorCode.equals("TRADE_NOT_EXIST")) {
			return 0;
		}
		
		// A refused query is treated as unknown, so polling goes on.
		if (!is_success) {
			return 2;
		}
		
		// SUCCESS with TRADE_SUCCESS or TRADE_FINISHED gives 1; any other result code gives 2.
		if (resultCode != null && resultCode.equals("SUCCESS")) {
			if (trade_status != null && (trade_status.equals("TRADE_SUCCESS") || trade_status.equals("TRADE_FINISHED"))) {
				return 1;
			} else if (trade_status != null && (trade_status.equals("TRADE_CLOSED") || trade_status.equals("TRADE_PENDING"))) {
				return 0;
			} else {
				// WAIT_BUYER_PAY or an unknown status gives 2 and polling continues.
				return 2;
			}
		} else {
			return 2;
		}
	}
	
	
	/**
	 * 循环调用 alipay.acquire.cancel 撤销交易
	 * @param options
	 * @param outTradeNo
	 * @param scanPayReverseResData
	 * @return 1-撤销成功、0-撤销失败
	 * @throws Exception
	 */
	private int doReverseLoop(Object options, String outTradeNo, VariantHolder<Object> scanPayReverseResData) throws Exception {
		// The options must be a string map; createandpay passes its own small map, while
		// queryPayResult and reverseByLoop pass their caller's map.
		HashMap<String, String> optionsMap = (HashMap<String, String>) options;
		SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
		// 公共参数
		String payModeCode = optionsMap.get("PAY_MODE_CODE");
		// The shop and customer keys are null when absent; the BigDecimal conversions below are
		// skipped for nulls.
		String shopId = optionsMap.get("SHOP_ID");
		String machId = optionsMap.get("MACH_ID");
		String custId = optionsMap.get("CUST_ID");
		String custOwnerId = optionsMap.get("CUST_OWNER_ID");
		String opEnter = optionsMap.get("OP_ENTER");
		
		VariantHolder<Object> outputLogKey = new VariantHolder<Object>();
		// This local errMsg only carries a registration failure into the thrown exception.
		VariantHolder<String> errMsg = new VariantHolder<String>();
		
		// 网关日志
		boolean saveGatewayLog = BoolStr.getBoolean(
				new PatternedCodeTable(sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG")).get(new String[] { payModeCode }, null)
			);
		
		// Logging is decided again from the system parameter and pay mode, ignoring any
		// NEED_REGISTER in the options; when on, total_fee is required and an RV row with the
		// negated amount is registered.
		if (saveGatewayLog) {
			// 记录网关日志
			BigDecimal payVal = new BigDecimal(optionsMap.get("total_fee")); 
			PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("PAY_MODE_CODE", payModeCode);
			data.put("PYG_OP", "RV");		// 付款冲正
			data.put("PAY_VAL", payVal.negate());
			data.put("ORG_PAY_VAL", payVal.negate());
			data.put("ORG_REF_NUM", outTradeNo);
			data.put("PYG_STATUS", "PG");
			data.put("CARD_NUM", "*");
			data.put("SHOP_ID", shopId != null ? new BigDecimal(shopId) : null);
			data.put("MACH_ID", machId);
			data.put("CUST_ID", custId != null ? new BigDecimal(custId) : null);
			data.put("CUST_OWNER_ID", custOwnerId != null ? new BigDecimal(custOwnerId) : null);
			data.put("OP_ENT", opEnter);
			// The operator is always Global.GLOBAL_ID, because this reversal is started by the
			// system.
			data.put("OPR_ID", Global.GLOBAL_ID);

			// A failed registration throws before any cancel is sent.
			if (!paymentGatewayLogHome.register(null, data, outputLogKey, errMsg)) {
				throw new Exception(errMsg.value);
			}
		}
		
		// 初始冲正循环开关
		this.reversing = true;
		
		/**初始化循环应初始化的参数 **/
		HashMap<String, Object> optionsInfo = new HashMap<String, Object>();	
		// The new row's key, or null when logging is off, travels to doOneReverse as KEY; the
		// reversing flag set on the line above is what doOneReverse clears to stop further rounds.
		optionsInfo.put("KEY", outputLogKey.value);
		optionsInfo.put("NEED_REGISTER", BoolStr.getString(saveGatewayLog));
		optionsInfo.put("PAY_MODE_CODE", payModeCode);
		
		
		/** 进入撤销交易循环流程 **/
		for (int i = 0; i < this.reverseAttempts; i++) {
			// 判断循环开关 开关开启则进入循环
			if(this.reversing) {
				// Once doOneReverse has cleared reversing, the remaining rounds do nothing and the
				// loop ends with 0; Thread.interrupted() also clears the interrupt flag and
				// returns 0.
				if (Thread.interrupted()) {
					return 0;
				}
				
				// Sleeps only before the second and later rounds, so 10 attempts with 2000 ms give
				// at most 9 sleeps, about 18 s.
				if (i != 0) {
					Thread.sleep(this.reverseDelayMs);
				}
				
				// 执行单笔撤销流程
				if (doOneReverse(optionsInfo, outTradeNo, scanPayReverseResData)) {
					// 撤销成功 返回
					return 1;
				}
			}
		}
		
		// 循环结束 判定撤销失败
		return 0;
	}
	
	/**
	 * 单笔撤销
	 * @param optionsInfo
	 * @param out_trade_no
	 * @param scanPayReverseResData
	 * @return true-撤销成功、false-撤销未成功
	 * @throws Exception
	 */
	private boolean doOneReverse(Object optionsInfo, 
			String out_trade_no, 
			VariantHolder<Object> scanPayReverseResData) throws Exception {
		// The options come from doReverseLoop: KEY is the RV row key, NEED_REGISTER is its logging
		// flag and PAY_MODE_CODE its pay mode.
		HashMap<String, Object> optionsMap = (HashMap<String, Object>) optionsInfo;
		// 公共参数
		Object outputLogKey = optionsMap.get("KEY");
		// The flag is the BoolStr string that doReverseLoop stored, converted back here.
		boolean saveGatewayLog = BoolStr.getBoolean((String) optionsMap.get("NEED_REGISTER"));
		String payModeCode = (String) optionsMap.get("PAY_MODE_CODE");
		
		SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
		
		// 接口参数
		HashMap<String, String> misInfo = new HashMap<String, String>();
		// Only these four keys are sent, so each round cancels by order number alone.
		misInfo.put("service", "alipay.acquire.cancel");		// 撤销交易接口
		misInfo.put("partner", AlipayConfig.getPartner());		// 商户号
		misInfo.put("_input_charset", AlipayConfig.input_charset);
		misInfo.put("out_trade_no", out_trade_no);
		
		log.info("alipay1.0 doOneReverse: before invoke AlipaySubmit.buildRequest, out_trade_no="
				+ out_trade_no + " ,options=" + optionsInfo.toString() + " ,misInfo=" + misInfo.toString());
		
		// 网关日志
		if (saveGatewayLog) {
			// The request text is logged before sending, so a round that hangs or throws still
			// leaves its request on record.
			writeGatewayLog(outputLogKey, payModeCode,
					"RV", null, null, null, out_trade_no, misInfo.toString(), null, null,
					null, null, null, null);
		}
		
		// 调用支付宝撤销接口
		String sHtmlText = AlipaySubmit.buildRequest(misInfo);
		
		log.info("alipay1.0 doOneReverse: after invoke AlipaySubmit.buildRequest, out_trade_no="
					+ out_trade_no + " ,misInfo=" + misInfo.toString() + " ,sHtmlText=" + sHtmlText);
		
		// 网关日志
		if (saveGatewayLog) {
			Date rspTime = sysInformationHome.now();
			// The reply or the no-data text is logged with the server time, with Global.GLOBAL_ID
			// as the operator.
			writeGatewayLog(outputLogKey, payModeCode, "RV", null,
					null, null, out_trade_no, null, sHtmlText != null ? sHtmlText : bundle.getString("MSG_SERVER_NO_DATA_RETURN"), 
					null, null, rspTime, Global.GLOBAL_ID, null);
		}
		
		boolean is_success = false;				// 请求是否成功
		String resultCode = null;				// 商户网站请求处理结果码
		String retry_flag = "";					// 是否需要重试
		String detailErrorDes = null;			// 返回参数中的详细错误码描述
		String error = "";						// 错误代码
		String tradeNo = "";					// 支付宝交易号
		
		// An empty reply logs PG and returns false with reversing unchanged, so doReverseLoop
		// tries again after its delay.
		if (sHtmlText == null || sHtmlText.length() == 0) {
			log.info("alipay1.0 doOneReverse: server no data return, out_trade_no="
						+ out_trade_no + " ,sHtmlText=" + sHtmlText);
			
			// 网关日志
			if (saveGatewayLog) {
				writeGatewayLog(outputLogKey, payModeCode, "RV", "PG",
						null, null, out_trade_no, null, null, null,
						null, null, Global.GLOBAL_ID,
						bundle.getString("MSG_INTERNET_TIMEOUT_OR_SERVER_NO_DATA_RETURN"));
			}
			// The result map is left as it was, holding the previous round's values if any.
			return false;
		}
		
		// Malformed XML throws out of the whole reversal loop.
		Document doc = parseXml(sHtmlText);
		
		List<Node> nodes = doc.selectNodes("//alipay/*");
		for (Node node : nodes) {
			if (node.getName().equals("is_success")) {
				is_success = (node.getText() != null && node.getText().equals("T")) ? true : false;
				if (is_success) {
					break;
				}
			}

			if (node.getName().equals("error")) {
				error = node.getText();
			}
		}

		if (is_success) {// 只有在请求成功时才会去解析其他信息
			nodes = doc.selectNodes("//response/alipay/*");
			for (Node node : nodes) {
				if (node.getName().equals("result_code")) {
					resultCode = node.getText();
				} else if (node.getName().equals("trade_no")) {
					tradeNo = node.getText();
				} else if (node.getName().equals("detail_error_des")) {
					detailErrorDes = node.getText();
				} else if (node.getName().equals("retry_flag")) {
					retry_flag = node.getText();
				}
			}
		}
		
		// The caller's map is cleared and refilled, so it reflects only the latest parsed round.
		HashMap<String, Object> refundMap = (HashMap<String, Object>) scanPayReverseResData.value;
		refundMap.clear();
		
		refundMap.put("transaction_id", tradeNo);
		refundMap.put("detail_error_des", detailErrorDes);
		refundMap.put("error", error);
		
		if (is_success) {					// 接口返回成功 进入处理流程
			// SUCCESS ends the reversal: an SC entry is written, reversing is cleared and true is
			// returned.
			if (resultCode != null && resultCode.equals("SUCCESS")) {	// 冲正成功
				if (saveGatewayLog) {
					// 网关日志
					writeGatewayLog(outputLogKey, payModeCode, null, "SC",
							out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null,
							"is_success eq T and result_code eq success: is_success=" + is_success + ",result_code=" + resultCode + ",recall=" + retry_flag);
				}
				
				// Clearing the flag also stops the loop, though doReverseLoop returns 1 straight
				// away in any case.
				this.reversing = false;
				
				return true;
			} else if (retry_flag != null && retry_flag.equals("Y")) {
				if (saveGatewayLog) {
					// 网关日志
					writeGatewayLog(outputLogKey, payModeCode, null, "FL",
							out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null,
							"is_success eq T and result_code !eq success and recall eq y: is_success=" + is_success + ",result_code=" + resultCode + ",recall=" + retry_flag
							+ " ,error=" + error + " ,detailErrorDes=" + detailErrorDes);
				}
				
				this.reversing = true;
				
				return false;
			} else if (retry_flag != null && retry_flag.equals("N")) {
				if (saveGatewayLog) {
					// 网关日志
					writeGatewayLog(outputLogKey, payModeCode, null, "FL",
							out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null,
							"is_success eq T and result_code !eq success and recall eq n: is_success=" + is_success + ",result_code=" + resultCode + ",recall=" + retry_flag
							+ " ,error=" + error + " ,detailErrorDes=" + detailErrorDes);
				}
				
				// With the flag cleared the loop still counts out its iterations but sends no more
				// cancels.
				this.reversing = false;
				
				return false;
			} else {
				if (saveGatewayLog) {
					// 网关日志
					writeGatewayLog(outputLogKey, payModeCode, null, "FL",
							out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null,
							"is_success eq T and result_code !eq success and recall is null: is_success=" + is_success + ",result_code=" + resultCode + ",recall=" + retry_flag
							+ " ,error=" + error + " ,detailErrorDes=" + detailErrorDes);
				}
				
				return false;
			}
		} else {			// 接口返回异常 进入处理流程
			// A refused cancel request is logged FL and retried on the next round.
			if (saveGatewayLog) {
				// 网关日志
				writeGatewayLog(outputLogKey, payModeCode, null, "FL",
						out_trade_no, null, null, null, null, null, null, sysInformationHome.now(), null,
						"is_success !eq T: is_success=" + is_success + ",resultCode=" + resultCode  + " ,error=" + error + " ,detailErrorDes=" + detailErrorDes);
			}
			
			return false;
		}
	}
	
	/**
	 * Builds an order or request number from the server time as yyyyMMddHHmmss plus a zero-padded
	 * four-digit random number; synchronized and static, so only one call builds a number at a
	 * time across all instances.
	 */
	private static synchronized String buildOutTradeNo() throws Exception {
        SysInformationHome sysInformationHome = 
        	(SysInformationHome) WaiterFactory.getWaiter(SysInformationHome.class);
		Date today = sysInformationHome.now();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Random r = new Random();
		// nextInt(10000) gives 0 to 9999, one to four digits; four-digit values fall to default
		// unchanged.
		String str = r.nextInt(10000) + "";
		switch(str.length()) {
		case 1:str = "000" + str; break;
		case 2: str = "00" + str; break;
		case 3: str = "0" + str; break;
		default: break;
		}
		// For example, random 42 becomes "0042" and is appended to the 14-digit time, giving an
		// 18-character number.
		str = sdf.format(today) + str;
		
		return str;
    }
	
	/**
	 * 解析接口返回的 XML，禁止 DOCTYPE 与外部实体
	 */
	private static Document parseXml(String text) throws Exception {
		// Every reply in this class is parsed here.
		SAXReader reader = new SAXReader();
		// A reply containing a DOCTYPE makes read throw, and with external entities off the reader
		// never loads outside content; the exception reaches the calling method's catch or escapes
		// from the loop helpers.
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Parse errors are thrown to the caller as dom4j exceptions.
		return reader.read(new StringReader(text));
	}
	
	/**
	 * Adds an entry to the log row with key logKey; callers must keep the positional order of the
	 * thirteen fields, and nulls are passed on to register as given.
	 */
	private void writeGatewayLog(Object logKey, String payModeCode, 
			String pygOp, String pygStatus, String refNum, String swfNum, String orgRefNum,
			String reqData, String rspData, String rtnCode, String rtnMsg, Date rspTime, 
			BigDecimal oprId, String remarks) throws Exception {
		PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory.getWaiter(PaymentGatewayLogHome.class);
		VariantHolder<String> errMsg = new VariantHolder<String>();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("PAY_MODE_CODE", payModeCode);
		data.put("PYG_OP", pygOp);
		data.put("PYG_STATUS", pygStatus);
		data.put("REF_NUM", refNum);
		data.put("SWF_NUM", swfNum);
		data.put("ORG_REF_NUM", orgRefNum);
		data.put("REQ_DATA", reqData);
		data.put("RSP_DATA", rspData);
		data.put("RTN_CODE", rtnCode);
		data.put("RTN_MSG", rtnMsg);
		data.put("RSP_TIME", rspTime);
		data.put("OPR_ID", oprId);
		data.put("REMARKS", remarks);

		// No output key holder is passed because the row already exists; a failed write throws, so
		// the calling method reports failure even when the gateway call itself went through.
		if (!paymentGatewayLogHome.register(logKey, data, null, errMsg)) {
			throw new Exception(errMsg.value);
		}
	}
}
