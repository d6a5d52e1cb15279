/*
 * Implements WXPayHome by driving the remote pay service for scan-code payment, reversal, refund
 * and result queries, and turns each outcome into a boolean return, a receipt map and an error
 * message. Each public method reads its request fields from the misInfo map and validates
 * configuration with checkWxPayParams. When the PAY_MODE_GATEWAY_LOG system parameter enables it
 * for the pay mode, the method registers a gateway log row and then updates it through
 * writePayGatewayLog as responses arrive. When a payment outcome is unknown, queryPayWithRetry
 * polls doOnePayQuery; if the outcome is still unclear, doReverseLoop calls doOneReverse
 * repeatedly to cancel the trade, and the two share the needRetry field. A micropay that ends in
 * waiting for the user returns a log key, which a later queryPayResult call is expected to pass
 * back.
 */
package com.jalratro.workbench.device.wxpay.waiter;

import com.jalratro.crosslink.retail.transaction.homeintf.PaymentGatewayLogHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.device.util.ExceptionUtil;
import com.jalratro.workbench.device.wxpay.business.RefundBusinessResultListener;
import com.jalratro.workbench.device.wxpay.business.ReverseBusinessResultListener;
import com.jalratro.workbench.device.wxpay.business.ScanPayBusinessResultListener;
import com.jalratro.workbench.device.wxpay.common.Util;
import com.jalratro.workbench.device.wxpay.homeintf.WXPayHome;
import com.jalratro.workbench.device.wxpay.protocol.pay.ScanPayReqData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryReqData;
import com.jalratro.workbench.device.wxpay.protocol.payquery.ScanPayQueryResData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundReqData;
import com.jalratro.workbench.device.wxpay.protocol.refund.RefundResData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseReqData;
import com.jalratro.workbench.device.wxpay.protocol.reverse.ReverseResData;
import com.jalratro.workbench.device.wxpay.service.ReverseService;
import com.jalratro.workbench.device.wxpay.service.ScanPayQueryService;
import com.jalratro.workbench.device.wxpay.service.WXPayService;
import com.jalratro.workbench.homeintf.SysInformationHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.ResourceBundle;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信支付Waiter
 */

public class WXPayWaiter implements WXPayHome {

    private static Logger logger = LoggerFactory.getLogger(WXPayWaiter.class);

    /**
     * User-facing texts for result codes, such as MSG_ORDER_SUCCESS_PAY_SUCCESS and
     * MSG_UNKNOWN_ERROR, come from the Res bundle in this class's package; a missing key makes
     * getString throw, which the public methods turn into a false return.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(WXPayWaiter.class.getPackage().getName() + ".Res");

    /**
     * 查询及撤销循环参数：每次查询前的等待毫秒数、查询次数、撤销间隔毫秒数及撤销次数
     */
    private int queryDelayMillis = 2000;
    /**
     * micropay uses this count when the scan-pay result is unknown. doOnePayQuery sleeps
     * queryDelayMillis (2000 ms) before every query, so 10 attempts spend at least 20 s sleeping
     * before the code falls back to reversal.
     */
    private int queryRetryCount = 10;
    /**
     * queryPayResult uses this count while the customer is entering a password, so 30 attempts at
     * 2000 ms each mean at least 60 s of sleeping before reversal is tried.
     */
    private int queryMaxCount = 30;
    /**
     * doReverseLoop sleeps this long only between attempts, never before the first one.
     */
    private int reverseIntervalMillis = 2000;
    /**
     * Caps doReverseLoop's attempts. With the 2000 ms interval, 10 attempts include 9 sleeps,
     * which is at least 18 s before the loop gives up and returns 0.
     */
    private int reverseMaxCount = 10;

    /**
     * Shared between doReverseLoop and doOneReverse. The loop sets it to true before its first
     * attempt. doOneReverse sets it to false on success or on a refusal that must not be retried;
     * once it is false, the remaining loop iterations do nothing and the loop ends with 0 unless
     * it already returned 1. Every call on the same instance sees the same field.
     */
    private boolean needRetry = false;

    /**
     * Performs a scan-code payment. It builds the request from misInfo, optionally registers a PY
     * log row in status PG, and calls WXPayService.doScanPayBusiness, then branches on the
     * listener's result code. Only the success codes and the waiting code return true. Every clear
     * failure writes FL and throws into the catch, which returns false with errMsg set. Any code
     * not matched by a branch starts polling and then reversal.
     */
    @Override
    public boolean micropay(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo,
            VariantHolder<String> errMsg) {

        // Declared outside the try so that every catch block can log the trade number, including a
        // number generated on the fly; it stays empty if the failure happens before the number is
        // known.
        String out_trade_no_temp_log = "";
        try {
            // Throws when the WXPAY feature is not enabled; the generic catch then returns false
            // before any request is built or any log row is written.
            AttributeJudger.checkEnabled("WXPAY");

            // 参数解析
            String outTradeNo = misInfo.get("out_trade_no");
            // A missing or empty out_trade_no is replaced with an 18-character number from
            // generateOutTradeNo. That number is used for the request, the log rows and the
            // receipt.
            if (outTradeNo == null || outTradeNo.length() == 0) {
                outTradeNo = generateOutTradeNo();
            }
            // The amount is parsed with Integer.parseInt, so a missing or non-numeric total_fee
            // throws NumberFormatException here; the generic catch then reports it. The division
            // by 100 further down shows total_fee is in the smallest currency unit.
            out_trade_no_temp_log = outTradeNo;

            logger.info("micropay: wx pay start, out_trade_no=" + outTradeNo + "");

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();
            // 校验参数
            checkWxPayParams(wxPayConfig);
            ScanPayReqData scanPayReqData = new ScanPayReqData(wxPayConfig, misInfo.get("auth_code"),
                    misInfo.get("body"), misInfo.get("attach"), outTradeNo, Integer.parseInt(misInfo.get("total_fee")),
                    null, misInfo.get("spbill_create_ip"), misInfo.get("time_start"), misInfo.get("time_end"),
                    misInfo.get("goods_tag"));

            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            // The operator id is read from the session context topic USER_ID and stored on every
            // log row this call writes.
            BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");
            String payModeCode = misInfo.get("PAY_MODE_CODE");
            // 从misInfo中移除支付方式代码
            if (payModeCode != null) {
                // PAY_MODE_CODE is taken out of the caller's map here and put back at the
                // optionParams step below. The put-back matters because doReverseLoop later reads
                // PAY_MODE_CODE from this same map.
                misInfo.remove("PAY_MODE_CODE");
            }
            String opEnter = misInfo.get("OP_ENTER");
            String shopId = misInfo.get("SHOP_ID");
            String machId = misInfo.get("MACH_ID");
            String custId = misInfo.get("CUST_ID");
            String custOwnerId = misInfo.get("CUST_OWNER_ID");

            // This holder is passed to register. Its value is then given to every
            // writePayGatewayLog call for this payment and to the receipt as KEY, so all updates
            // refer to the same log row. It stays null when logging is disabled.
            VariantHolder<BigDecimal> opLogKey = new VariantHolder<BigDecimal>();

            // The PAY_MODE_GATEWAY_LOG parameter is parsed into a PatternedCodeTable and looked up
            // by payModeCode with a null default, and BoolStr turns the entry into a boolean. When
            // it is false, no log row is registered or written anywhere in this call.
            boolean needRegister = BoolStr.getBoolean((new PatternedCodeTable(
                    sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))).get(new String[] { payModeCode }, null));

            if (needRegister) {

                // Converts from the smallest unit to the logged amount; for example, total_fee
                // "1250" gives 1250 / 100 = 12.5. Dividing by 100 always gives a terminating
                // decimal, so BigDecimal.divide without a scale cannot throw here.
                BigDecimal payVal = (new BigDecimal(misInfo.get("total_fee"))).divide(new BigDecimal(100));

                // 调用gatewayLog的登记接口，将交易请求等信息登记到数据库log表
                PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory
                        .getWaiter(PaymentGatewayLogHome.class);

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("PAY_MODE_CODE", payModeCode); // 支付方式代码
                data.put("PYG_OP", "PY"); // 交易方式 PY: 支付；RV: 撤销；RF: 退款；Q：查询
                data.put("PAY_VAL", payVal); // 支付金额
                data.put("ORG_PAY_VAL", payVal); // 原支付金额
                data.put("PYG_STATUS", "PG"); // 交易状态 NL: 初始状态，还未交易； SC: 交易成功；FL: 交易失败；PG: 交易中;
                data.put("CARD_NUM", "*"); // 卡号，用*代替
                data.put("REF_NUM", outTradeNo); // 参考号
                data.put("SHOP_ID", (shopId != null) ? new BigDecimal(shopId) : null); // 门店iD
                data.put("MACH_ID", machId); // 机器编号
                data.put("CUST_ID", (custId != null) ? new BigDecimal(custId) : null); // 销售客户ID
                data.put("CUST_OWNER_ID", (custOwnerId != null) ? new BigDecimal(custOwnerId) : null); // 销售客户POS关联网点ID
                data.put("OP_ENT", opEnter); // 操作入口
                data.put("REQ_DATA", scanPayReqData.toString()); // 请求数据包
                data.put("OPR_ID", oprId); // 当前操作员

                // If registration fails, the payment is never sent: the throw goes to the generic
                // catch with errMsg as the message.
                if (!paymentGatewayLogHome.register(null, data, opLogKey, errMsg)) {
                    throw new Exception(errMsg.value);
                } else {
                    logger.info("micropay: database log insert success, out_trade_no=" + outTradeNo + " ,payModeCode="
                            + payModeCode + " ,payVal=" + payVal + " ,opEnter=" + opEnter + " ,data="
                            + data.toString() + " ,scanPayReqData=" + scanPayReqData.toString());
                }
            }

            // 初始化参数
            HashMap<String, String> optionParams = new HashMap<String, String>();
            // optionParams is the caller's misInfo map itself, not a copy, so the two puts below
            // show up in the caller's map and in the map doReverseLoop receives later.
            optionParams = misInfo;
            optionParams.put("PAY_MODE_CODE", payModeCode);
            // NEED_REGISTER is passed as BoolStr text so that downstream code receiving only the
            // map can apply the same logging decision.
            optionParams.put("NEED_REGISTER", BoolStr.getString(needRegister));

            logger.info("micropay: before invoke WXPayService.doScanPayBusiness, out_trade_no=" + outTradeNo
                    + " ,options=" + optionParams.toString() + " ,scanPayReqData=" + scanPayReqData.toString());

            // 调用微信扫码支付，结果由监听器返回
            ScanPayBusinessResultListener scanPayResult = new ScanPayBusinessResultListener();
            // opLogKey.value may be null when logging is disabled. The listener collects the
            // result code, the descriptions and the transaction id, which are read right after the
            // call.
            WXPayService.doScanPayBusiness(wxPayConfig, optionParams, opLogKey.value, scanPayReqData, scanPayResult);

            String resultCode = scanPayResult.getResult();
            String resultDesc = null;
            String errorByScanResult = scanPayResult.getResultDesc();
            // There are two descriptions: one from the pay response itself, and one produced when
            // the service had to query the result. The failure branches below choose between them
            // depending on the result code.
            String errorByPayQueryResult = scanPayResult.getResultDescByQueryResult();
            String tradeNo = scanPayResult.getTransactionId();

            logger.info("micropay: after invoke WXPayService.doScanPayBusiness, out_trade_no=" + outTradeNo
                    + " ,resultCode=" + resultCode + " ,error=" + errorByScanResult + " ,errorByQueryResult="
                    + errorByPayQueryResult + " ,tradeNo=" + tradeNo);

            // 根据扫码支付结果码分别处理
            if (resultCode != null
                    && ((resultCode.equals("ORDER_SUCCESS_PAY_SUCCESS")
                            || resultCode.equals("ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT"))
                            && tradeNo != null && tradeNo.trim().length() > 0)) {
                // Reached only for the two success codes with a non-blank transaction id; a
                // success code with a blank id skips every branch and ends in the final polling
                // branch. When the caller passed no holder, a local one is created so the puts
                // below still work, but the caller then receives no receipt.
                if (receiptInfo == null) {
                    receiptInfo = new VariantHolder<HashMap<String, Object>>();
                    receiptInfo.value = new HashMap<String, Object>();
                }

                HashMap<String, Object> receiptInfoData = receiptInfo.value;
                receiptInfoData.put("out_trade_no", outTradeNo);
                receiptInfoData.put("trade_no", tradeNo);
                receiptInfoData.put("trade_status", resultCode);

                // 准备返回resultCode对应的描述信息
                if (resultCode.equals("ORDER_SUCCESS_PAY_SUCCESS")) {
                    // For the two codes that lead here, exactly one of these lookups runs, so
                    // resultDesc is never left null in this branch.
                    resultDesc = messages.getString("MSG_ORDER_SUCCESS_PAY_SUCCESS");
                } else if (resultCode.equals("ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT")) {
                    resultDesc = messages.getString("MSG_ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT");
                }

                receiptInfoData.put("trade_status_des", resultDesc);

                if (needRegister) {
                    // Marks the registered row SC and records the transaction id as SWF_NUM. The
                    // remarks repeat the result code and trade number for manual checking.
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "SC", outTradeNo, tradeNo, null, null, null,
                            null, null, null, oprId,
                            resultDesc + " resultCode eq (ORDER_SUCCESS_PAY_SUCCESS || ORDER_SUCCESS_PAY_SUCCESS_BY_QUERY_RESULT) and tradeNo not null: resultCode="
                                    + resultCode + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay successed, out_trade_no=" + outTradeNo + " ,resultCode=" + resultCode
                        + " ,tradeNo=" + tradeNo + " ,detailErrorDes=" + resultDesc);

            } else if (resultCode != null && resultCode.equals("ON_FAIL")) {

                if (needRegister) {
                    // For ON_FAIL the scan response's own description is used if it is non-empty;
                    // otherwise the bundle's unknown-error text is used. The same choice decides
                    // the exception message thrown below.
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            (errorByScanResult != null && errorByScanResult.length() != 0 ? errorByScanResult
                                    : messages.getString("MSG_UNKNOWN_ERROR"))
                                    + " resultCode eq ON_FAIL: " + "resultCode=" + resultCode + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed, out_trade_no=" + outTradeNo + " ,resultCode=" + resultCode
                        + " ,tradeNo=" + tradeNo + " ,error=" + errorByScanResult);

                if (errorByScanResult != null && errorByScanResult.length() != 0) {
                    throw new Exception(errorByScanResult);
                } else {
                    throw new Exception(messages.getString("MSG_UNKNOWN_ERROR"));
                }

            } else if (resultCode != null && resultCode.equals("ON_WAITING_USER_PAYING")) {

                if (receiptInfo == null) {
                    receiptInfo = new VariantHolder<HashMap<String, Object>>();
                    receiptInfo.value = new HashMap<String, Object>();
                }

                HashMap<String, Object> receiptInfoData = receiptInfo.value;
                receiptInfoData.put("out_trade_no", outTradeNo);
                receiptInfoData.put("trade_status", resultCode);
                // KEY returns the log row key. A follow-up queryPayResult call must receive it as
                // opLogKey so that its SC or FL update lands on this row, which stays in PG until
                // then.
                receiptInfoData.put("KEY", opLogKey.value);

                logger.info("micropay: wx pay on waiting for user paying, out_trade_no=" + outTradeNo + " ,resultCode="
                        + resultCode + " ,tradeNo=" + tradeNo + " ,KEY=" + opLogKey.value);

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT_REFUND")) {

                // Each ON_FAIL_BY_QUERY_RESULT_* branch follows the same pattern: mark the row FL
                // with the bundle text for that trade state, log the query description, and throw
                // the bundle text so the caller sees a fixed message instead of the raw service
                // text.
                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_REFUND")
                                    + " resultCode eq ON_FAIL_BY_QUERY_RESULT_REFUND: " + "resultCode=" + resultCode
                                    + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of query result refund, out_trade_no=" + outTradeNo
                        + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error=" + errorByPayQueryResult);

                throw new Exception(messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_REFUND"));

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT_NOTPAY")) {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_NOTPAY")
                                    + " resultCode eq ON_FAIL_BY_QUERY_RESULT_NOTPAY: " + "resultCode=" + resultCode
                                    + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of query result notpay, out_trade_no=" + outTradeNo
                        + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error=" + errorByPayQueryResult);

                throw new Exception(messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_NOTPAY"));

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT_CLOSED")) {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_CLOSED")
                                    + " resultCode eq ON_FAIL_BY_QUERY_RESULT_CLOSED: " + "resultCode=" + resultCode
                                    + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of query result closed, out_trade_no=" + outTradeNo
                        + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error=" + errorByPayQueryResult);

                throw new Exception(messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_CLOSED"));

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT_REVOKED")) {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_REVOKED")
                                    + " resultCode eq ON_FAIL_BY_QUERY_RESULT_REVOKED: " + "resultCode=" + resultCode
                                    + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of query result revoked, out_trade_no=" + outTradeNo
                        + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error=" + errorByPayQueryResult);

                throw new Exception(messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_REVOKED"));

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT_PAYERROR")) {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_PAYERROR")
                                    + " resultCode eq ON_FAIL_BY_QUERY_RESULT_PAYERROR: " + "resultCode=" + resultCode
                                    + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of query result payerror, out_trade_no="
                        + outTradeNo + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error="
                        + errorByPayQueryResult);

                throw new Exception(messages.getString("MSG_ON_FAIL_BY_QUERY_RESULT_PAYERROR"));

            } else if (resultCode != null && resultCode.equals("ON_FAIL_BY_QUERY_RESULT")) {

                if (needRegister) {
                    // For a query failure with no specific state, the query description is
                    // preferred; the unknown-error text is used only when that description is null
                    // or empty.
                    writePayGatewayLog(
                            opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null,
                            null, null, oprId,
                            ((errorByPayQueryResult != null && errorByPayQueryResult.length() != 0)
                                    ? errorByPayQueryResult
                                    : messages.getString("MSG_UNKNOWN_ERROR")) + " resultCode eq ON_FAIL_BY_QUERY_RESULT: "
                                    + "resultCode=" + resultCode + " ,tradeNo=" + tradeNo);
                }

                logger.info("micropay: wx pay clear failed because of trade_status not clear declared, out_trade_no="
                        + outTradeNo + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error="
                        + errorByPayQueryResult);

                if (errorByPayQueryResult != null && errorByPayQueryResult.length() != 0) {
                    throw new Exception(errorByPayQueryResult);
                } else {
                    throw new Exception(messages.getString("MSG_UNKNOWN_ERROR"));
                }

            } else if (resultCode != null
                    && resultCode.equals("ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_SUCCESS")) {
                // The service already reversed the trade itself, so the payment is recorded as FL
                // and the query description, if any, is appended to the literal message.
                String message = "未查询到支付结果，系统已自动撤销该笔交易。请重新支付！ ";
                if (errorByPayQueryResult != null && errorByPayQueryResult.length() > 0) {
                    message = (message + errorByPayQueryResult);
                }

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            message + " resultCode=" + resultCode + " ,tradeNo=" + tradeNo);
                }

                logger.info(
                        "micropay: wx pay failed by query result unknown and reverse is successed, out_trade_no="
                                + outTradeNo + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error="
                                + errorByPayQueryResult);

                throw new Exception(message);

            } else if (resultCode != null && resultCode.equals("ON_UNKNOWN_BY_QUERY_RESULT_AND_REVERSE_FAILED")) {
                String message = "未查询到支付结果，系统自动撤销该笔交易失败，须人工核实处理！ ";
                if (errorByPayQueryResult != null && errorByPayQueryResult.length() > 0) {
                    message = (message + errorByPayQueryResult);
                }

                if (needRegister) {
                    // Unlike the other failures, the row is left in PG because the reversal failed
                    // and the money's state is unknown; this status marks the trade for manual
                    // checking.
                    writePayGatewayLog(opLogKey.value, payModeCode, "PY", "PG", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            message + " resultCode=" + resultCode + " ,tradeNo=" + tradeNo);
                }

                logger.info(
                        "micropay: wx pay result unknown by query result and reverse is failed, out_trade_no="
                                + outTradeNo + " ,resultCode=" + resultCode + " ,tradeNo=" + tradeNo + " ,error="
                                + errorByPayQueryResult);

                throw new Exception(message);

            } else {
                // 支付结果未知时，循环查询支付结果；
                // 查询到支付成功则返回成功，查询到支付失败则抛出对应的错误信息；
                // 仍然未知时，则调用循环反向交易撤销该笔交易

                // 初始化参数
                HashMap<String, Object> optionParams2 = new HashMap<String, Object>();
                // This is a new map holding only the three keys doOnePayQuery reads; the log key
                // goes in as PAY_LOG_KEY so that each query response is written to this payment's
                // row.
                optionParams2.put("PAY_MODE_CODE", payModeCode);
                optionParams2.put("NEED_REGISTER", BoolStr.getString(needRegister));
                optionParams2.put("PAY_LOG_KEY", opLogKey.value);

                int queryCountTemp = 3;

                VariantHolder<Object> payQueryResultHolder = new VariantHolder<Object>();
                // Returns 1 for paid, 0 for clearly failed, and 3 once queryRetryCount attempts
                // are used up or the thread is interrupted. An InterruptedException from the sleep
                // inside the polling loop propagates to the generic catch.
                int queryResult = this.queryPayWithRetry(wxPayConfig, optionParams2, queryRetryCount, outTradeNo,
                        payQueryResultHolder);
                // The holder carries the parsed response of the last query made, and every later
                // use in this branch reads from it.
                ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData) payQueryResultHolder.value;
                String transactionIdTemp = scanPayQueryResData.getTransaction_id();
                if (queryResult == 1) {
                    // 查询支付结果成功,返回并打印log

                    if (receiptInfo == null) {
                        receiptInfo = new VariantHolder<HashMap<String, Object>>();
                        receiptInfo.value = new HashMap<String, Object>();
                    }

                    HashMap<String, Object> receiptInfoData = receiptInfo.value;
                    receiptInfoData.put("out_trade_no", outTradeNo);
                    receiptInfoData.put("trade_no", transactionIdTemp);
                    receiptInfoData.put("trade_status", "ORDER_SUCCESS_PAY_SUCCESS");
                    receiptInfoData.put("trade_status_des",
                            messages.getString("MSG_ORDER_SUCCESS_PAY_SUCCESS"));

                    if (needRegister) {
                        writePayGatewayLog(opLogKey.value, payModeCode, "PY", "SC", outTradeNo, transactionIdTemp,
                                null, null, null, null, null, null, oprId,
                                "查询到支付成功 after invoke ScanPayBusiness wx pay result unknown, query result is successed. " +
                                        "resultCode=" + resultCode + " ,transId=" + transactionIdTemp);
                    }

                    logger.info(
                            "micropay: after invoke ScanPayBusiness wx pay result unknown, query result is successed, out_trade_no="
                                    + outTradeNo + " ,resultCode=" + resultCode + " ,transactionId="
                                    + transactionIdTemp + " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                } else if (queryResult == 0) {
                    // 查询支付结果失败,返回并打印log
                    String tradeStatus = scanPayQueryResData.getTrade_state();
                    // A 0 can also come from an ORDERNOTEXIST error code, which usually leaves
                    // trade_state unmatched. Such a case falls through to err_code_des, or to the
                    // literal unknown-reason text when that is empty.
                    String errorDescription = "";

                    if (tradeStatus != null && tradeStatus.equals("REFUND")) {
                        errorDescription = "查询到支付失败，交易已转入退款！";
                    } else if (tradeStatus != null && tradeStatus.equals("NOTPAY")) {
                        errorDescription = "查询到支付失败，交易未支付！";
                    } else if (tradeStatus != null && tradeStatus.equals("CLOSED")) {
                        errorDescription = "查询到支付失败，交易已关闭！";
                    } else if (tradeStatus != null && tradeStatus.equals("REVOKED")) {
                        errorDescription = "查询到支付失败，交易已撤销！";
                    } else if (tradeStatus != null && tradeStatus.equals("PAYERROR")) {
                        errorDescription = "查询到支付失败，其它原因(如密码错或银行返回失败等)！";
                    } else {
                        String errCodeDes = scanPayQueryResData.getErr_code_des();
                        if (errCodeDes != null && errCodeDes.length() > 0) {
                            errorDescription = errCodeDes;
                        } else {
                            errorDescription = "查询到支付失败，具体原因未知！";
                        }
                    }

                    if (needRegister) {
                        writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null,
                                null, null, null, null, oprId,
                                errorDescription + " after invoke ScanPayBusiness wx pay result unknown, query result is failed. "
                                        +
                                        "resultCode=" + resultCode + " ,tradeStatus=" + tradeStatus + " ,transId="
                                        + transactionIdTemp);
                    }

                    logger.info(
                            "micropay: after invoke ScanPayBusiness wx pay result unknown, query result is failed, out_trade_no="
                                    + outTradeNo + " ,resultCode=" + resultCode + " ,transactionId="
                                    + transactionIdTemp + " ,tradeStatus=" + tradeStatus
                                    + " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                    // The trade is clearly unpaid, so no reversal is attempted; the row is already
                    // FL and the exception carries the mapped text to errMsg.
                    throw new Exception(errorDescription);

                } else {
                    // 查询支付结果未知，调用循环反向交易撤销该笔交易
                    VariantHolder<Object> reverseResultHolder = new VariantHolder<Object>();
                    String errorOfReverse = "";
                    int reverseCount = 0;

                    // optionParams here is the caller's misInfo with PAY_MODE_CODE restored.
                    // doReverseLoop reads pay mode, shop, machine, customer and entry fields from
                    // it. When logging is enabled it also parses total_fee, and it registers a
                    // separate RV log row.
                    int reverseResult = this.doReverseLoop(wxPayConfig, optionParams, outTradeNo,
                            reverseResultHolder);
                    ReverseResData reverseResData = (ReverseResData) reverseResultHolder.value;

                    // doReverseLoop returns 1 only when an attempt's response had both return_code
                    // and result_code SUCCESS; interruption, exhaustion and non-retryable refusals
                    // all return 0.
                    if (reverseResult == 1) {
                        // 反向交易成功
                        errorOfReverse = "查询支付结果超时，支付失败，系统已自动撤销该笔交易。请重新支付！";
                        if (needRegister) {
                            writePayGatewayLog(opLogKey.value, payModeCode, "PY", "FL", outTradeNo, null, null, null,
                                    null, null, null, null, oprId,
                                    errorOfReverse + " after invoke ScanPayBusiness wx pay result unknown, query result is unknown, reverse is successed. "
                                            +
                                            "resultCode=" + resultCode + "transId=" + transactionIdTemp);
                        }

                        logger.info(
                                "micropay: after invoke ScanPayBusiness wx pay result unknown, query result is unknown, reverse is successed. out_trade_no="
                                        + outTradeNo + " ,resultCode=" + resultCode + " ,transactionId="
                                        + transactionIdTemp + " ,reverseResData=" + reverseResData.toString() +
                                        " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                        throw new Exception(errorOfReverse);

                    } else {
                        // 反向交易失败
                        errorOfReverse = "查询支付结果超时，系统自动撤销该笔交易失败，支付结果未知，须人工核实处理！";
                        // Because the reversal failed after an unknown query result, the payment
                        // row stays PG for manual checking while the exception still makes
                        // micropay return false.
                        if (needRegister) {
                            writePayGatewayLog(opLogKey.value, payModeCode, "PY", "PG", outTradeNo, null, null, null,
                                    null, null, null, null, oprId,
                                    errorOfReverse + " after invoke ScanPayBusiness wx pay result unknown, query result is unknown, reverse is failed. "
                                            +
                                            "resultCode=" + resultCode + "transId=" + transactionIdTemp);
                        }

                        logger.info(
                                "micropay: after invoke ScanPayBusiness wx pay result unknown, query result is unknown, reverse is failed. out_trade_no="
                                        + outTradeNo + " ,resultCode=" + resultCode + " ,transactionId="
                                        + transactionIdTemp + " ,reverseResData=" + reverseResData.toString() +
                                        " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                        throw new Exception(errorOfReverse);
                    }
                }
            }

            // Only the success branches and the waiting branch reach here; every other outcome has
            // thrown.
            return true;
        } catch (ConnectionPoolTimeoutException e) {
            // In Apache HttpClient, ConnectionPoolTimeoutException extends
            // ConnectTimeoutException, so this catch must come before that one or the code does
            // not compile. Each of the three timeout catches replaces errMsg with a fixed message
            // asking for manual checking, and no log row is updated.
            errMsg.value = "微信支付网络连接池超时。请人工核实处理！";
            logger.error("micropay: execute wx micropay method has catched ConnectionPoolTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (ConnectTimeoutException e) {
            errMsg.value = "微信支付网络连接超时。请人工核实处理！";
            logger.error("micropay: execute wx micropay method has catched ConnectTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (SocketTimeoutException e) {
            errMsg.value = "微信支付网络传输超时。请人工核实处理！";
            logger.error("micropay: execute wx micropay method has catched SocketTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (Exception e) {
            // errMsg.value is logged before it is overwritten, so a message from a failed register
            // call still appears in the log line.
            logger.error("micropay: execute wx micropay method has catched exception, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            // Remaining failures, including the deliberate throws in the result branches, are
            // passed to ExceptionFormat.format together with errMsg, which is where the caller
            // reads the failure text.
            ExceptionFormat.format(e, errMsg);
            return false;
        }
    }

    /**
     * Sends a single reversal request for out_trade_no after checking the feature flag and the
     * operator's WX_PAY_CAN_REVERSE_ORDER permission. When logging is enabled, an RV row with a
     * negated amount is registered, then updated with the raw response and finally set to SC or
     * FL. It returns true only for the ON_SUCCESS result code and never retries; reverseByLoop is
     * the retrying variant.
     */
    @Override
    public boolean reverse(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo,
            VariantHolder<String> errMsg) {

        String out_trade_no_temp_log = "";
        try {
            AttributeJudger.checkEnabled("WXPAY");

            // The validate call places its failure text in errMsg, and the throw reuses that text,
            // so a denied operator gets the permission message and no request is built.
            SysUserPaHome sysUserPaHome = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
            // 检查用户是否具有撤单权限
            if (!sysUserPaHome.validate(null, "WX_PAY_CAN_REVERSE_ORDER", Global.UNKNOWN_ID, errMsg)) {
                throw new Exception(errMsg.value);
            }

            // 参数解析
            String outTradeNo = misInfo.get("out_trade_no");

            out_trade_no_temp_log = outTradeNo;

            // 获取系统信息服务接口
            SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);

            // 获取当前操作员
            BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            logger.info("reverse: wx reverse start, out_trade_no=" + outTradeNo + " ,oprId=" + oprId
                    + "misInfo=" + misInfo.toString());

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();

            // 校验参数
            checkWxPayParams(wxPayConfig);

            // The transaction id is passed as null, so the reversal targets the trade only through
            // outTradeNo.
            ReverseReqData reverseReqData = new ReverseReqData(wxPayConfig, null, outTradeNo);

            String payModeCode = misInfo.get("PAY_MODE_CODE");
            // 从misInfo中移除支付方式代码
            if (payModeCode != null) {
                misInfo.remove("PAY_MODE_CODE");
            }
            String opEnter = misInfo.get("OP_ENTER");
            String shopId = misInfo.get("SHOP_ID");
            String machId = misInfo.get("MACH_ID");
            String custId = misInfo.get("CUST_ID");
            String custOwnerId = misInfo.get("CUST_OWNER_ID");

            VariantHolder<BigDecimal> opLogKey = new VariantHolder<BigDecimal>();

            // 判断是否需要记录log表
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            boolean needRegister = BoolStr.getBoolean((new PatternedCodeTable(
                    sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))).get(new String[] { payModeCode }, null));

            if (needRegister) {

                // PAY_VAL is used as given, without the division by 100 that micropay applies to
                // total_fee, and is then negated; for example, "12.5" is logged as -12.5. A
                // missing PAY_VAL throws here only when logging is enabled.
                BigDecimal payVal = new BigDecimal(misInfo.get("PAY_VAL"));

                // 调用gatewayLog的登记接口，将交易请求等信息插入到数据库log表
                PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory
                        .getWaiter(PaymentGatewayLogHome.class);

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("PAY_MODE_CODE", payModeCode); // 支付方式代码
                data.put("PYG_OP", "RV"); // 交易方式 PY: 支付；RV: 撤销；RF: 退款； Q：查询
                data.put("PYG_STATUS", "PG"); // 交易状态 NL: 初始状态，还未交易； SC: 交易成功；FL: 交易失败；PG: 交易中
                data.put("PAY_VAL", payVal.negate()); // 支付金额（冲销为负值）
                data.put("ORG_PAY_VAL", payVal.negate()); // 原支付金额（冲销为负值）
                data.put("ORG_REF_NUM", outTradeNo); // 原参考号，即原支付的out_trade_no
                data.put("CARD_NUM", "*"); // 卡号，用*代替
                data.put("SHOP_ID", (shopId != null) ? new BigDecimal(shopId) : null); // 门店iD
                data.put("MACH_ID", machId); // 机器编号
                data.put("CUST_ID", (custId != null) ? new BigDecimal(custId) : null); // 销售客户ID
                data.put("CUST_OWNER_ID", (custOwnerId != null) ? new BigDecimal(custOwnerId) : null); // 销售客户POS关联网点ID
                data.put("OP_ENT", opEnter); // 操作入口
                data.put("REQ_DATA", reverseReqData.toString()); // 请求数据包
                data.put("OPR_ID", oprId); // 当前操作员

                if (!paymentGatewayLogHome.register(null, data, opLogKey, errMsg)) {
                    throw new Exception(errMsg.value);
                } else {
                    logger.info("reverse: wx pay reverse insert database log success. out_trade_no=" + outTradeNo
                            + " ,payModeCode=" + payModeCode + " ,payVal=" + payVal + " ,opEnter=" + opEnter
                            + " ,data=" + data.toString() + " ,reverseReqData=" + reverseReqData);
                }
            }

            logger.info("reverse: before invoke WXPayService.doReverseBusiness. out_trade_no=" + outTradeNo
                    + " ,reverseReqData=" + reverseReqData);

            // 调用微信撤销接口，结果由监听器及reverseResultHolder返回
            VariantHolder<Object> reverseResultHolder = new VariantHolder<Object>();
            ReverseBusinessResultListener reverseResult = new ReverseBusinessResultListener();
            // The parsed response comes back in reverseResultHolder and the result code in the
            // listener; both are read below.
            WXPayService.doReverseBusiness(wxPayConfig, reverseReqData, reverseResultHolder, reverseResult);

            ReverseResData rrd = (ReverseResData) reverseResultHolder.value;

            if (needRegister) {
                // 响应时间取服务器时间
                Date sysCurDate = sysInformationHome.now();

                // The first update fills only the response fields and leaves PYG_OP and PYG_STATUS
                // null. RSP_TIME comes from the server clock, and a null response is logged as the
                // bundle's no-data text.
                writePayGatewayLog(opLogKey.value, payModeCode, null, null, null, null, null, null,
                        (rrd != null) ? rrd.toString() : messages.getString("MSG_SERVER_NO_DATA_RETURN"),
                        (rrd != null) ? rrd.getReturn_code() : null, (rrd != null) ? rrd.getReturn_msg() : null,
                        sysCurDate, oprId, null);
            }

            boolean result = false;
            String resultCode = reverseResult.getResult();
            String returnDesc = reverseResult.getResultDesc();

            logger.info("reverse: after invoke WXPayService.doReverseBusiness, out_trade_no=" + outTradeNo
                    + " ,resultCode=" + resultCode + " ,error=" + returnDesc + " ,reverseResData="
                    + rrd);

            // Any result code other than ON_SUCCESS, including null, is treated as failure.
            if (resultCode != null && resultCode.equals("ON_SUCCESS")) {

                result = true;

            }

            if (receiptInfo == null) {
                receiptInfo = new VariantHolder<HashMap<String, Object>>();
                receiptInfo.value = new HashMap<String, Object>();
            }

            HashMap<String, Object> receiptInfoData = receiptInfo.value;

            // On success, the receipt carries the trade number and result code. The log row is
            // then set to RV/SC with the original trade number as ORG_REF_NUM.
            if (result) {

                receiptInfoData.put("out_trade_no", outTradeNo);
                receiptInfoData.put("result_code", resultCode);

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "RV", "SC", null, null, outTradeNo, null, null,
                            null, null, null, oprId, "resultCode eq ON_SUCCESS: resultCode=" + resultCode);
                }

                logger.info("reverse: wx reverse is successed, out_trade_no=" + outTradeNo + " ,resultCode="
                        + resultCode + " ,error=" + returnDesc + " ,reverseResData=" + rrd.toString());

            } else {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "RV", "FL", null, null, outTradeNo, null, null,
                            null, null, null, oprId,
                            (returnDesc != null && returnDesc.length() != 0 ? returnDesc
                                    : messages.getString("MSG_UNKNOWN_ERROR")) + " resultCode !eq ON_SUCCESS: "
                                    + "resultCode="
                                    + resultCode);
                }

                logger.info("reverse: wx reverse is failed, out_trade_no=" + outTradeNo + " ,resultCode="
                        + resultCode + " ,error=" + returnDesc + " ,reverseResData=" + rrd.toString());

                // The listener's description becomes the error message; when it is empty, the
                // bundle's unknown-error text is used.
                if (returnDesc != null && returnDesc.length() != 0) {
                    throw new Exception(returnDesc);
                } else {
                    throw new Exception(messages.getString("MSG_UNKNOWN_ERROR"));
                }
            }

        } catch (ConnectionPoolTimeoutException e) {
            errMsg.value = "微信撤销网络连接池超时。请人工核实处理！";
            logger.error("reverse: execute wx reverse method has catched ConnectionPoolTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (ConnectTimeoutException e) {
            errMsg.value = "微信撤销网络连接超时。请人工核实处理！";
            logger.error("reverse: execute wx reverse method has catched ConnectTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (SocketTimeoutException e) {
            errMsg.value = "微信撤销网络传输超时。请人工核实处理！";
            logger.error("reverse: execute wx reverse method has catched SocketTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (Exception e) {
            logger.error("reverse: execute reverse method has catched exception, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            ExceptionFormat.format(e, errMsg);
            return false;
        }

        // Reached only after the ON_SUCCESS branch, because every failure path returns false from
        // a catch.
        return true;
    }

    /**
     * 循环反向交易方法
     */
    @Override
    public boolean reverseByLoop(HashMap<String, String> misInfo,
            VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg)
            throws RemoteException {

        // Runs doReverseLoop for out_trade_no without the feature-flag or permission checks that
        // reverse applies. The boolean only reports whether the loop ran without an exception. The
        // actual outcome goes into receiptInfo under reverse_result ("success" or "fail"), and
        // errMsg receives a literal message even when the call returns true.
        String out_trade_no_temp_log = "";

        // A holder is created locally when the caller passes none, so the reverse_result puts,
        // including the one in the catch, cannot hit a null holder.
        if (receiptInfo == null) {
            receiptInfo = new VariantHolder<HashMap<String, Object>>();
            receiptInfo.value = new HashMap<String, Object>();
        }

        try {
            // 参数解析
            String outTradeNo = misInfo.get("out_trade_no");

            out_trade_no_temp_log = outTradeNo;

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();
            // 校验参数
            checkWxPayParams(wxPayConfig);

            VariantHolder<Object> reverseResultHolder = new VariantHolder<Object>();
            // This placeholder map is overwritten by the parsed response of each reversal attempt
            // inside doReverseLoop.
            reverseResultHolder.value = new HashMap<String, Object>();
            int reverseCount = 0;

            // misInfo is passed as the options map, so it needs the fields doReverseLoop reads,
            // including PAY_MODE_CODE, and also total_fee when the pay mode has logging enabled.
            int result = doReverseLoop(wxPayConfig, misInfo, outTradeNo, reverseResultHolder);
            ReverseResData reverseResData = (ReverseResData) reverseResultHolder.value;

            String errorOfReverse = "";

            if (result == 1) {
                logger.info("wx pay reverseByLoop: reverse is successed. out_trade_no=" + outTradeNo
                        + " ,reverseResult=" + result + " ,reverseResData=" + reverseResData.toString());
                receiptInfo.value.put("reverse_result", "success");
                errorOfReverse = "系统已自动撤销该笔交易。请重新支付！";
            } else {
                logger.info("wx pay reverseByLoop: reverse is failed. out_trade_no=" + outTradeNo
                        + " ,reverseResult=" + result + " ,reverseResData=" + reverseResData.toString());
                receiptInfo.value.put("reverse_result", "fail");
                errorOfReverse = "系统自动撤销该笔交易失败，支付结果未知，须人工核实处理！";
            }

            // 将errorOfReverse返回
            errMsg.value = errorOfReverse;
            return true;
        } catch (Exception e) {
            logger.error(
                    "wx pay reverseByLoop: invoke reverseByLoop method has catched exception, out_trade_no="
                            + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                            " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));

            // An exception always counts as a failed reversal, so callers never see a missing
            // reverse_result.
            receiptInfo.value.put("reverse_result", "fail");
            ExceptionFormat.format(e, errMsg);

            return false;
        }
    }

    /**
     * 退款
     */
    @Override
    public boolean refund(HashMap<String, String> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo,
            VariantHolder<String> errMsg) {

        // Refunds refundFee (in the smallest unit) against out_trade_no. It first works out the
        // original payment total: from the request on the portal path, from the sale receipt
        // tables when a receipt number is given, or from refundFee otherwise. It then optionally
        // registers an RF log row, sends one refund request, and returns true only for ON_SUCCESS.
        // is_success is set on every outcome.
        String out_trade_no_temp_log = ""; // 日志记录交易请求号

        // The holder is created up front because every catch block writes is_success into
        // receiptInfo.value.
        if (receiptInfo == null) {
            receiptInfo = new VariantHolder<HashMap<String, Object>>();
            receiptInfo.value = new HashMap<String, Object>();
        }

        try {
            AttributeJudger.checkEnabled("WXPAY");

            // 获取系统信息服务接口
            SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);

            // 获取当前操作员
            BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            String outTradeNo = misInfo.get("out_trade_no");
            out_trade_no_temp_log = outTradeNo; // 日志记录交易请求号

            // This is also parsed with Integer.parseInt when the request is built, so a
            // non-numeric refund_fee fails there and the generic catch reports it.
            String refundFee = misInfo.get("refund_fee"); // 退款金额，单位为分
            String outRefundNo = misInfo.get("out_refund_no");
            // A missing refund number gets the same 18-character format as a generated trade
            // number.
            if (outRefundNo == null || outRefundNo.length() == 0) {
                outRefundNo = generateOutTradeNo();
            }

            String isPortal = misInfo.get("IS_PORTAL");

            BigDecimal totalFee = BigDecimal.ZERO;

            // When IS_PORTAL is "T", the refund amount is also used as the original total, so no
            // database lookup happens.
            if (isPortal != null && isPortal.equals("T")) {

                totalFee = (new BigDecimal(refundFee));

            } else {
                // The statement runs on the current transaction unit's connection and is reused
                // for up to three queries below.
                NamedStatement ns = new NamedStatement(TxUnit.getConnection());

                String sldocNum = misInfo.get("SL_DOC_NUM");

                // 根据零售小票取得原支付金额
                if (sldocNum != null && sldocNum.length() > 0) {

                    // SL_DOC_UNIT_ID is used as the shop key and must parse as a number whenever
                    // SL_DOC_NUM is given.
                    BigDecimal sldocUnitId = new BigDecimal(misInfo.get("SL_DOC_UNIT_ID"));

                    // The payment amount is multiplied by 100 in SQL to convert it to the smallest
                    // unit; for example, a stored 12.50 comes back as 1250.00.
                    ns.prepare("SELECT B.REF_NUM, (B.PAY_VAL * 100) AS PAY_VAL FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM AND B.REF_NUM = :REF_NUM");
                    ns.setBigDecimal("SHOP_ID", sldocUnitId);
                    ns.setString("RLB_NUM", sldocNum);
                    ns.setString("REF_NUM", outTradeNo);

                    ResultSet rs = ns.executeQuery();

                    boolean matched = false;
                    // Only the first matching row is used, so when several payment lines share the
                    // receipt and reference number, the first one the database returns decides the
                    // total.
                    if (rs.next()) {
                        matched = true;
                        totalFee = rs.getBigDecimal("PAY_VAL");
                    }

                    // 若没有找到，则继续查找一次看是否来自于翻单
                    if (!matched) {
                        // When the receipt has no matching payment line, its BK_RLB_NUM is read,
                        // and the same join is retried against that linked receipt with the same
                        // shop and reference number.
                        ns.prepare("SELECT A.BK_RLB_NUM FROM RLB A WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM");
                        ns.setBigDecimal("SHOP_ID", sldocUnitId);
                        ns.setString("RLB_NUM", sldocNum);

                        ResultSet rsOne = ns.executeQuery();

                        String bkRlbNum = "";
                        if (rsOne.next()) {
                            bkRlbNum = rsOne.getString("BK_RLB_NUM");
                        }
                        rsOne.close();

                        if (bkRlbNum != null && bkRlbNum.length() > 0) {
                            ns.prepare("SELECT A.BK_RLB_NUM, B.REF_NUM, (B.PAY_VAL * 100) AS PAY_VAL FROM (RLB A INNER JOIN RLB_PAY B ON (A.SHOP_ID = B.SHOP_ID AND A.RLB_NUM = B.RLB_NUM)) WHERE A.SHOP_ID = :SHOP_ID AND A.RLB_NUM = :RLB_NUM AND B.REF_NUM = :REF_NUM");
                            ns.setBigDecimal("SHOP_ID", sldocUnitId);
                            ns.setString("RLB_NUM", bkRlbNum);
                            ns.setString("REF_NUM", outTradeNo);

                            ResultSet rsTwo = ns.executeQuery();

                            if (rsTwo.next()) {
                                matched = true;
                                totalFee = rsTwo.getBigDecimal("PAY_VAL");
                            }
                            rsTwo.close();
                        }
                    }

                    // 如果仍然没有找到，则抛出异常，上报找不到其对应的销售单
                    if (!matched) {
                        // Neither the receipt nor its linked receipt has a payment line with this
                        // reference number, so the refund is refused before any request is built.
                        throw new Exception("零售小票中不存在此参考号:" + outTradeNo);
                    }

                } else {
                    // Without a receipt number, the original total is assumed to equal the refund
                    // amount.
                    totalFee = (new BigDecimal(refundFee));
                }

                ns.close();
            }

            logger.info("refund: wx refund start, out_trade_no=" + outTradeNo + " ,out_refund_no=" + outRefundNo +
                    " ,isPortal=" + isPortal + " ,totalFee=" + totalFee + " ,misInfo=" + misInfo.toString());

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();
            // 校验参数
            checkWxPayParams(wxPayConfig);

            // totalFee.intValue() drops any fractional part, so a looked-up 1250.00 becomes 1250,
            // while a value with fractions, such as 1250.7, would become 1250.
            RefundReqData refundReqData = new RefundReqData(wxPayConfig, null, outTradeNo, null, outRefundNo,
                    totalFee.intValue(), Integer.parseInt(refundFee), null, null);

            String payModeCode = misInfo.get("PAY_MODE_CODE");
            // 从misInfo中移除支付方式代码
            if (payModeCode != null) {
                misInfo.remove("PAY_MODE_CODE");
            }
            String opEnter = misInfo.get("OP_ENTER");
            String shopId = misInfo.get("SHOP_ID");
            String machId = misInfo.get("MACH_ID");
            String custId = misInfo.get("CUST_ID");
            String custOwnerId = misInfo.get("CUST_OWNER_ID");

            VariantHolder<BigDecimal> opLogKey = new VariantHolder<BigDecimal>();

            // 判断是否需要记录log表
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            boolean needRegister = BoolStr.getBoolean((new PatternedCodeTable(
                    sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))).get(new String[] { payModeCode }, null));

            if (needRegister) {

                // Dividing by -100 both converts the unit and makes the logged value negative; for
                // example, refund_fee "300" is logged as -3.
                BigDecimal payVal = (new BigDecimal(refundFee)).divide(new BigDecimal(-100));

                // 调用gatewayLog的登记接口，将交易请求等信息插入到数据库log表
                PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory
                        .getWaiter(PaymentGatewayLogHome.class);

                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("PAY_MODE_CODE", payModeCode); // 支付方式代码
                data.put("PYG_OP", "RF"); // 交易方式 PY: 支付；RV: 撤销；RF: 退款； Q：查询
                data.put("PYG_STATUS", "PG"); // 交易状态 NL: 初始状态，还未交易； SC: 交易成功；FL: 交易失败；PG: 交易中
                data.put("PAY_VAL", payVal); // 支付金额
                data.put("ORG_PAY_VAL", payVal); // 原支付金额
                data.put("ORG_REF_NUM", outTradeNo); // 原参考号，即原支付的out_trade_no
                data.put("CARD_NUM", "*"); // 卡号，用*代替
                data.put("SHOP_ID", (shopId != null) ? new BigDecimal(shopId) : null); // 门店iD
                data.put("MACH_ID", machId); // 机器编号
                data.put("CUST_ID", (custId != null) ? new BigDecimal(custId) : null); // 销售客户ID
                data.put("CUST_OWNER_ID", (custOwnerId != null) ? new BigDecimal(custOwnerId) : null); // 销售客户POS关联网点ID
                data.put("OP_ENT", opEnter); // 操作入口
                data.put("REQ_DATA", refundReqData.toString()); // 请求数据包
                data.put("OPR_ID", oprId); // 当前操作员

                if (!paymentGatewayLogHome.register(null, data, opLogKey, errMsg)) {
                    throw new Exception(errMsg.value);
                } else {
                    logger.info(
                            "refund: wx refund insert database log successed, out_trade_no=" + outTradeNo
                                    + " ,payModeCode=" + payModeCode + " ,payVal=" + payVal + " ,opEnter=" + opEnter
                                    + " ,refundReqData=" + refundReqData +
                                    " ,data=" + data.toString());
                }
            }

            logger.info("refund: before invoke WXPayService.doRefundBusiness, out_trade_no=" + outTradeNo
                    + " ,refundReqData=" + refundReqData.toString());

            // 调用微信退款接口，结果由监听器及refundResultHolder返回
            VariantHolder<Object> refundResultHolder = new VariantHolder<Object>();
            RefundBusinessResultListener refundResult = new RefundBusinessResultListener();
            // The parsed response comes back in refundResultHolder and the result code in the
            // listener, as in reverse.
            WXPayService.doRefundBusiness(wxPayConfig, refundReqData, refundResultHolder, refundResult);
            RefundResData rrd = (RefundResData) refundResultHolder.value;

            if (needRegister) {
                // 响应时间取服务器时间
                Date sysCurDate = sysInformationHome.now();

                // Fills the response fields of the RF row with the server time as RSP_TIME; the
                // status stays as registered until the SC or FL update below.
                writePayGatewayLog(opLogKey.value, payModeCode, null, null, null, null, null, null,
                        (rrd != null) ? rrd.toString() : messages.getString("MSG_SERVER_NO_DATA_RETURN"),
                        (rrd != null) ? rrd.getReturn_code() : null, (rrd != null) ? rrd.getReturn_msg() : null,
                        sysCurDate, oprId, null);
            }

            // 根据退款结果码判断是否成功
            boolean result = false;
            String resultCode = refundResult.getResult();
            String returnDesc = refundResult.getResultDesc();

            logger.info("refund: after invoke WXPayService.doRefundBusiness, out_trade_no=" + outTradeNo
                    + " ,resultCode=" + resultCode + " ,returnDesc=" + returnDesc + " ,refundResData="
                    + rrd);

            // Only ON_SUCCESS counts as a successful refund; a null or any other code takes the
            // failure branch and throws.
            if (resultCode != null && resultCode.equals("ON_SUCCESS")) {

                result = true;

            }

            if (receiptInfo == null) {
                receiptInfo = new VariantHolder<HashMap<String, Object>>();
                receiptInfo.value = new HashMap<String, Object>();
            }

            HashMap<String, Object> receiptInfoData = receiptInfo.value;

            if (result) {

                // The transaction id from the listener's refund response is returned twice, as
                // trade_no and as SWF_NUM, alongside REF_NUM, which is the original trade number.
                receiptInfoData.put("is_success", result);
                receiptInfoData.put("out_trade_no", outTradeNo);
                receiptInfoData.put("trade_no", refundResult.getRefundResData().getTransaction_id());
                receiptInfoData.put("result_code", resultCode);
                receiptInfoData.put("trade_status_des", returnDesc);
                receiptInfoData.put("REF_NUM", outTradeNo); // 参考號
                receiptInfoData.put("SWF_NUM", refundResult.getRefundResData().getTransaction_id()); // 流水號

                if (needRegister) {
                    // The success update sets RF/SC and takes the transaction id from the
                    // listener; the original trade number is read back from misInfo, which still
                    // holds it.
                    writePayGatewayLog(opLogKey.value, payModeCode, "RF", "SC", null,
                            refundResult.getRefundResData().getTransaction_id(), misInfo.get("out_trade_no"), null,
                            null,
                            null, null, null, oprId, "resultCode eq ON_SUCCESS: resultCode=" + resultCode);
                }

                logger.info("refund: wx refund is successed, out_trade_no=" + outTradeNo + " ,resultCode="
                        + resultCode + " ,returnDesc=" + returnDesc + " ,returnInfo="
                        + receiptInfoData.toString() + " ,refundResData=" + rrd.toString());

            } else {

                if (needRegister) {
                    writePayGatewayLog(opLogKey.value, payModeCode, "RF", "FL", null, null, outTradeNo, null, null,
                            null, null, null, oprId,
                            (returnDesc != null && returnDesc.length() != 0 ? returnDesc
                                    : messages.getString("MSG_UNKNOWN_ERROR")) + " resultCode !eq ON_SUCCESS: "
                                    + "resultCode="
                                    + resultCode);
                }

                logger.info("refund: wx refund is failed, out_trade_no=" + outTradeNo + " ,resultCode="
                        + resultCode + " ,returnDesc=" + returnDesc + " ,refundResData=" + rrd);

                if (returnDesc != null && returnDesc.length() != 0) {
                    throw new Exception(returnDesc);
                } else {
                    throw new Exception(messages.getString("MSG_UNKNOWN_ERROR"));
                }
            }

        } catch (ConnectionPoolTimeoutException e) {
            // Because the holder is guaranteed at the start of the method, each catch can set
            // is_success to false before returning.
            receiptInfo.value.put("is_success", false);
            errMsg.value = "微信退款网络连接池超时。请人工核实处理！";
            logger.error("refund: execute wx refund method has catched ConnectionPoolTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (ConnectTimeoutException e) {
            receiptInfo.value.put("is_success", false);
            errMsg.value = "微信退款网络连接超时。请人工核实处理！";
            logger.error("refund: execute wx refund method has catched ConnectTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (SocketTimeoutException e) {
            receiptInfo.value.put("is_success", false);
            errMsg.value = "微信退款网络传输超时。请人工核实处理！";
            logger.error("refund: execute wx refund method has catched SocketTimeoutException, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            return false;
        } catch (Exception e) {
            receiptInfo.value.put("is_success", false);
            logger.error("refund: execute wx refund method has catched exception, out_trade_no="
                    + out_trade_no_temp_log + " ,receiptInfo.value="
                    + receiptInfo.value.toString() + " ,e.getMessage="
                    + e.getMessage() + " ,errMsg=" + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            ExceptionFormat.format(e, errMsg);
            return false;
        }

        return true;
    }

    /**
     * Follows up a micropay that ended in ON_WAITING_USER_PAYING. opLogKey should be the KEY that
     * call returned, so that updates land on the same log row. It polls up to queryMaxCount times:
     * on paid or failed it records pay_status, and on unknown it runs doReverseLoop.
     * receiptInfo.value must be non-null, because it is written without a check. The return is
     * false only on an exception or when the thread was interrupted.
     */
    @Override
    public boolean queryPayResult(Object opLogKey, HashMap<String, String> misInfo,
            VariantHolder<HashMap<String, Object>> receiptInfo, VariantHolder<String> errMsg)
            throws RemoteException {

        String out_trade_no_temp_log = "";

        try {
            // 参数解析
            String outTradeNo = misInfo.get("out_trade_no");

            out_trade_no_temp_log = outTradeNo;

            // PAY_MODE_CODE is read here without being removed, so misInfo still contains it when
            // it is handed to doReverseLoop below.
            String payModeCode = misInfo.get("PAY_MODE_CODE");

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();
            // 校验参数
            checkWxPayParams(wxPayConfig);

            BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            // 判断是否需要记录log表
            SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);
            boolean needRegister = BoolStr.getBoolean((new PatternedCodeTable(
                    sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))).get(new String[] { payModeCode }, null));

            // 初始化参数
            HashMap<String, Object> optionParms = new HashMap<String, Object>();
            optionParms.put("PAY_MODE_CODE", payModeCode);
            optionParms.put("NEED_REGISTER", BoolStr.getString(needRegister));
            // The log key comes from the caller rather than a new registration, so every query
            // response is written to the row micropay created.
            optionParms.put("PAY_LOG_KEY", opLogKey);

            logger.info("queryPayResult: before invoke doPayQueryLoop method, out_trade_no=" + outTradeNo
                    + " ,misInfo=" + misInfo.toString() + " ,optionParams=" + optionParms.toString());

            int queryCountTemp = 3;

            VariantHolder<Object> payQueryResultHolder = new VariantHolder<Object>();
            // queryPayWithRetry checks the interrupt flag without clearing it, so the
            // Thread.interrupted() test below still sees an interruption that ended the polling.
            int result = queryPayWithRetry(wxPayConfig, optionParms, queryMaxCount, outTradeNo, payQueryResultHolder);
            ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData) payQueryResultHolder.value;

            logger.info(
                    "queryPayResult: after invoke doPayQueryLoop method, out_trade_no=" + outTradeNo
                            + " ,queryResult=" + result +
                            " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            // Thread.interrupted() clears the flag as it reads it. An interrupted poll therefore
            // returns false without writing a result or starting a reversal.
            if (Thread.interrupted()) { // 线程已被中断，直接返回
                logger.info(
                        "queryPayResult: after invoke doPayQueryLoop method, thread interrupted, out_trade_no="
                                + outTradeNo + " ,queryResult=" + result +
                                " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                return false;
            }

            if (result == 1) {
                // Marks the original payment row PY/SC with the transaction id, and puts the raw
                // query fields into the remarks for manual checking.
                if (needRegister) {
                    writePayGatewayLog(opLogKey, payModeCode, "PY", "SC", outTradeNo,
                            scanPayQueryResData.getTransaction_id(), null, null, null, null, null, null,
                            oprId,
                            "等待顾客输入密码，查询到支付成功！" + "trade_status:" + scanPayQueryResData.getTrade_state() +
                                    " ,return_code:" + scanPayQueryResData.getReturn_code()
                                    + " ,return_msg:" + scanPayQueryResData.getReturn_msg()
                                    + " ,result_code:" + scanPayQueryResData.getResult_code()
                                    + " ,err_code:" + scanPayQueryResData.getErr_code()
                                    + " ,err_code_des:" + scanPayQueryResData.getErr_code_des());
                }

                receiptInfo.value.put("pay_status", "success");
                receiptInfo.value.put("trade_status", "ORDER_SUCCESS_PAY_SUCCESS");
                receiptInfo.value.put("trade_no",
                        scanPayQueryResData.getTransaction_id());
                logger.info("queryPayResult: query pay result is success, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            } else if (result == 0) {
                // pay_status "fail" covers a clear failure, and it is also set on the unknown path
                // further down before the reversal, so pay_status alone does not show whether a
                // reversal ran.
                receiptInfo.value.put("pay_status", "fail");
                String tradeStatus = scanPayQueryResData.getTrade_state();

                if (tradeStatus != null && tradeStatus.equals("REFUND")) {
                    errMsg.value = "等待用户输入密码，查询到支付失败(交易已转入退款)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("NOTPAY")) {
                    errMsg.value = "等待用户输入密码，查询到支付失败(交易未支付)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("CLOSED")) {
                    errMsg.value = "等待用户输入密码，查询到支付失败(交易已关闭)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("REVOKED")) {
                    errMsg.value = "等待用户输入密码，查询到支付失败(交易已撤销)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("PAYERROR")) {
                    errMsg.value = "等待用户输入密码，查询到支付失败(其他原因，如密码错或银行返回失败)。请重新支付！";
                } else {
                    errMsg.value = "等待用户输入密码，查询到支付失败(失败原因未知)。请重新支付！";
                }

                // The remarks combine the mapped message with the raw query fields; the call still
                // returns true because the query itself completed.
                if (needRegister) {
                    // 发信息记录本地表
                    writePayGatewayLog(opLogKey, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            ((scanPayQueryResData != null)
                                    ? (errMsg.value + " trade_status:" + scanPayQueryResData.getTrade_state()
                                            + " ,return_code:" + scanPayQueryResData.getReturn_code()
                                            + " ,return_msg:" + scanPayQueryResData.getReturn_msg()
                                            + " ,result_code:" + scanPayQueryResData.getResult_code()
                                            + " ,err_code:" + scanPayQueryResData.getErr_code()
                                            + " ,err_code_des:" + scanPayQueryResData.getErr_code_des())
                                    : errMsg.value));

                }

                logger.info("queryPayResult: query pay result is clear failed, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + tradeStatus + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,errMsg.value="
                        + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            } else {
                // 查询结果未知，则调用循环反向交易撤销该笔交易

                receiptInfo.value.put("pay_status", "fail");

                // Reversal uses the caller's misInfo, so total_fee must be present when logging is
                // enabled for the pay mode.
                VariantHolder<Object> reverseResultHolder = new VariantHolder<Object>();
                String errorOfReverse = "";

                logger.info(
                        "queryPayResult: query pay result is unknown, before invoke doReverseLoop, out_trade_no="
                                + outTradeNo + " ,queryResult=" + result +
                                " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                                + scanPayQueryResData.getTransaction_id() + " ,misInfo="
                                + misInfo.toString() +
                                " ,receiptInfo.value=" + receiptInfo.value.toString() +
                                " ,errMsg.value=" + errMsg.value + " ,scanPayQueryResData="
                                + scanPayQueryResData.toString());

                int reverseCount = 0;
                // A reversal here registers its own RV log row; the original payment row is only
                // set to FL below, whatever the reversal outcome.
                int reverseResult = doReverseLoop(wxPayConfig, misInfo, outTradeNo, reverseResultHolder);
                ReverseResData reverseResData = (ReverseResData) reverseResultHolder.value;

                logger.info(
                        "queryPayResult: query pay result is unknown, after invoke doReverseLoop, out_trade_no="
                                + outTradeNo + " ,queryResult=" + result
                                + " ,reverseResult=" + reverseResult +
                                " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                                + scanPayQueryResData.getTransaction_id() + " ,misInfo="
                                + misInfo.toString() +
                                " ,receiptInfo.value=" + receiptInfo.value.toString() +
                                " ,errMsg.value=" + errMsg.value + " ,scanPayReverseResData="
                                + reverseResData.toString() +
                                " ,scanPayQueryResData=" + scanPayQueryResData.toString());

                // 反向交易是否成功拼凑错误信息
                if (reverseResult == 1) {
                    // After a successful reversal, errMsg tells the user to pay again; the method
                    // still returns true.
                    errorOfReverse = "等待用户输入密码超时，未查询到支付结果，系统已自动撤销该笔交易。请重新支付！";
                } else {
                    // When the reversal fails, the last response's err_code_des is put into the
                    // message, with a literal fallback when it is missing, so staff can see why
                    // the reversal did not complete.
                    errorOfReverse = reverseResData.getErr_code_des();
                    if (errorOfReverse == null || errorOfReverse.length() == 0) {
                        errorOfReverse = "撤销失败原因未知";
                    }
                    errorOfReverse = "等待用户输入密码超时，未查询到支付结果，系统自动撤销该笔交易失败("
                            + errorOfReverse + ")，须人工核实处理！";
                }
                errMsg.value = errorOfReverse;

                if (needRegister) {
                    writePayGatewayLog(opLogKey, payModeCode, "PY", "FL", outTradeNo, null, null, null, null,
                            null, null, null, oprId,
                            ((scanPayQueryResData != null)
                                    ? (errorOfReverse + " trade_status:" + scanPayQueryResData.getTrade_state()
                                            + " ,return_code:" + scanPayQueryResData.getReturn_code()
                                            + " ,return_msg:" + scanPayQueryResData.getReturn_msg()
                                            + " ,result_code:" + scanPayQueryResData.getResult_code()
                                            + " ,err_code:" + scanPayQueryResData.getErr_code()
                                            + " ,err_code_des:" + scanPayQueryResData.getErr_code_des())
                                    : errorOfReverse));
                }

                logger.info("queryPayResult: query pay result is unknown, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,errMsg.value="
                        + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.toString());
            }

        } catch (Exception e) {
            logger.error("queryPayResult: execute queryPayResult method has catched exception, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg.value="
                    + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            ExceptionFormat.format(e, errMsg);
            return false;
        }

        // Reached by all three polling outcomes; callers tell them apart by pay_status and errMsg.
        return true;
    }

    /**
     * 查询整单交易状态
     */
    @Override
    public boolean queryOrderStatus(HashMap<String, Object> misInfo, VariantHolder<HashMap<String, Object>> receiptInfo,
            VariantHolder<String> errMsg) throws RemoteException {

        // Makes a single status query for out_trade_no without writing the gateway log or
        // reversing anything. pay_status is "success", "fail" or "unknown", and the request and
        // response texts are returned for display. receiptInfo.value must be non-null. Only an
        // exception makes it return false.
        String out_trade_no_temp_log = "";

        try {
            // 参数解析
            String outTradeNo =  (String) misInfo.get("out_trade_no");

            out_trade_no_temp_log = outTradeNo;

            String payModeCode =  (String) misInfo.get("PAY_MODE_CODE");

            // 初始化参数
            HashMap<String, String> optionParms = new HashMap<String, String>();
            optionParms.put("PAY_MODE_CODE", payModeCode);
            // NEED_REGISTER is fixed to false, so doOnePayQuery never touches the log and the null
            // PAY_LOG_KEY is never used.
            optionParms.put("NEED_REGISTER", BoolStr.getString(false));
            optionParms.put("PAY_LOG_KEY", null);

            logger.info("queryOrderStatus: before invoke doPayQueryLoop method, out_trade_no=" + outTradeNo
                    + " ,misInfo=" + misInfo.toString() + " ,optionParams=" + optionParms.toString());

            // 初始化 WXPAY_CONFIG 配置
            HashMap<String, String> wxPayConfig = WXPayService.initSDKConfiguration();
            // 校验参数
            checkWxPayParams(wxPayConfig);

            // This request object is built only so its text can go into the receipt;
            // queryPayWithRetry builds its own identical request for the actual call.
            ScanPayQueryReqData scanPayQueryReqData = new ScanPayQueryReqData(wxPayConfig, "", outTradeNo);
            int queryCountTemp = 3;

            VariantHolder<Object> payQueryResultHolder = new VariantHolder<Object>();
            // A count of 1 means exactly one query, which doOnePayQuery still precedes with its
            // 2000 ms sleep.
            int result = queryPayWithRetry(wxPayConfig, optionParms, 1, outTradeNo, payQueryResultHolder);

            ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData) payQueryResultHolder.value;

            String returnCode = scanPayQueryResData.getReturn_code();
            String returnMsg = scanPayQueryResData.getReturn_msg();
            String errCodeDes = scanPayQueryResData.getErr_code_des();

            // 获取系统信息服务接口
            SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);

            logger.info(
                    "queryOrderStatus: after invoke doPayQueryLoop method, out_trade_no=" + outTradeNo
                            + " ,queryResult=" + result +
                            " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            if (result == 1) {

                receiptInfo.value.put("pay_status", "success");
                receiptInfo.value.put("trade_status", "ORDER_SUCCESS_PAY_SUCCESS");
                receiptInfo.value.put("out_trade_no", outTradeNo);
                receiptInfo.value.put("trade_no",
                        scanPayQueryResData.getTransaction_id());
                receiptInfo.value.put("scanPayQueryReqData",
                        scanPayQueryReqData.toString());
                receiptInfo.value.put("scanPayQueryResData",
                        scanPayQueryResData.toString());
                receiptInfo.value.put("rtn_code", returnCode);
                receiptInfo.value.put("rtn_msg", returnMsg);
                // rsp_time is the server time at the moment the receipt is filled, not the time
                // the service replied.
                receiptInfo.value.put("rsp_time", sysInformationHome.now());
                receiptInfo.value.put("error_code_des", errCodeDes);
                logger.info("queryOrderStatus: query pay result is success, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            } else if (result == 0) {

                String tradeStatus = scanPayQueryResData.getTrade_state();

                if (tradeStatus != null && tradeStatus.equals("REFUND")) {
                    errMsg.value = "查询到支付失败(交易已转入退款)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("NOTPAY")) {
                    errMsg.value = "查询到支付失败(交易未支付)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("CLOSED")) {
                    errMsg.value = "查询到支付失败(交易已关闭)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("REVOKED")) {
                    errMsg.value = "查询到支付失败(交易已撤销)。请重新支付！";
                } else if (tradeStatus != null && tradeStatus.equals("PAYERROR")) {
                    errMsg.value = "查询到支付失败(其他原因，如密码错或银行返回失败)。请重新支付！";
                } else {
                    errMsg.value = "查询到支付失败(失败原因未知)。请重新支付！";
                }

                // On a clear failure, the raw trade_state is returned as trade_status, unlike the
                // success case, which returns a fixed code.
                receiptInfo.value.put("pay_status", "fail");
                receiptInfo.value.put("trade_status", tradeStatus);
                receiptInfo.value.put("scanPayQueryReqData",
                        scanPayQueryReqData.toString());
                receiptInfo.value.put("scanPayQueryResData",
                        scanPayQueryResData.toString());

                receiptInfo.value.put("error_code_des", errCodeDes);

                logger.info("queryOrderStatus: query pay result is clear failed, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + tradeStatus + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,errMsg.value="
                        + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            } else {

                // Unknown covers exhausted polling and interruption alike, and errMsg gets the
                // same literal text in both cases.
                errMsg.value = "具体原因未知！";
                receiptInfo.value.put("pay_status", "unknown");
                receiptInfo.value.put("scanPayQueryReqData",
                        scanPayQueryReqData.toString());
                receiptInfo.value.put("scanPayQueryResData",
                        scanPayQueryResData.toString());

                receiptInfo.value.put("error_code_des", errCodeDes);

                logger.info("queryOrderStatus: query pay result is unknown, out_trade_no=" + outTradeNo
                        + " ,queryResult=" + result +
                        " ,tradeStatus=" + scanPayQueryResData.getTrade_state() + " ,transaction_id="
                        + scanPayQueryResData.getTransaction_id() +
                        " ,receiptInfo.value=" + receiptInfo.value.toString() +
                        " ,errMsg.value="
                        + errMsg.value + " ,scanPayQueryResData=" + scanPayQueryResData.toString());

            }

        } catch (Exception e) {
            logger.error("queryOrderStatus: execute queryOrderStatus method has catched exception, out_trade_no="
                    + out_trade_no_temp_log + " ,e.getMessage=" + e.getMessage() + " ,errMsg.value="
                    + errMsg.value +
                    " ,e.getStackTrace=" + ExceptionUtil.getStackMsg(e));
            ExceptionFormat.format(e, errMsg);
            return false;
        }

        return true;
    }

    /**
     * Polls doOnePayQuery until it reports a definite outcome, up to count attempts. It returns 1
     * for paid, 0 for clearly failed, and 3 for exhausted or interrupted. The parsed response of
     * the last attempt is left in result1 for the caller.
     */
    private int queryPayWithRetry(HashMap<String, String> wxPayConfig, Object options, int count, String outTradeNo,
            VariantHolder<Object> result1) throws Exception {
        // A count of 0 is treated as 1, so at least one query is always made; a negative count
        // makes no query and returns 3 at once.
        int actCount = count == 0 ? 1 : count;

        // 生成查询请求数据包
        ScanPayQueryReqData scanPayQueryReqData = new ScanPayQueryReqData(wxPayConfig, "", outTradeNo);
        // The request object is built once and reused for every attempt, so all queries ask about
        // the same trade number.
        int queryCount = 0;
        while (true) {

            if (actCount > queryCount) {

                // isInterrupted leaves the flag set, so a caller can still detect the interruption
                // with Thread.interrupted().
                if (Thread.currentThread().isInterrupted()) // 循环调用查询时，监视其中断信号，当信号响起时，则跳出循环
                {
                    return 3;
                } else {

                    int result = this.doOnePayQuery(wxPayConfig, options, outTradeNo, scanPayQueryReqData,
                            result1);
                    // Only a 2 (incomplete or undecided response) uses up an attempt and loops
                    // again.
                    if (result == 2) {

                        queryCount++; // 结果未知，继续查询，直到达到最大次数

                    } else {
                        // Any result other than 1 is passed on as 0; doOnePayQuery returns only 0,
                        // 1 or 2, so this just forwards 0.
                        return result == 1 ? 1 : 0;
                    }
                }

            } else {
                // For example, with count 10, ten undecided responses end here with 3.
                return 3; // 表示查询结果已经超时或者中断；
            }
        }

    }

    /**
     * 单次查询交易结果
     *
     * @throws Exception
     */
    private int doOnePayQuery(HashMap<String, String> wxPayConfig, Object options,
            String outTradeNo, ScanPayQueryReqData scanPayQueryReqData, VariantHolder<Object> result1)
            throws Exception {

        // The delay comes before every query, including the first. An interrupt during the sleep
        // throws InterruptedException out of the whole polling chain.
        Thread.sleep(queryDelayMillis);

        // options must be a map with string keys whose PAY_MODE_CODE and NEED_REGISTER values are
        // strings; a HashMap<String, String> also passes this cast because generic types are
        // erased at runtime.
        HashMap<String, Object> param = (HashMap<String, Object>) options;

        String payModeCode = (String) param.get("PAY_MODE_CODE");
        String needRegister = (String) param.get("NEED_REGISTER");
        Object opLogKey = param.get("PAY_LOG_KEY");

        logger.info(
                "doOnePayQuery: before query wx pay result, out_trade_no=" + outTradeNo
                        + " ,options=" + options.toString() +
                        " ,scanPayQueryReqData=" + scanPayQueryReqData.toString());

        // 调用查询服务，向微信服务器查询是否支付成功
        ScanPayQueryService scanPayQueryService = new ScanPayQueryService(wxPayConfig);
        // The service is created per attempt with the same configuration; network timeouts thrown
        // here are not retried but propagate to the public method's catch blocks.
        String payQueryServiceResponseString = scanPayQueryService.request(wxPayConfig, scanPayQueryReqData);

        logger.info("doOnePayQuery: after invoke scanPayQueryService.request method, out_trade_no="
                + outTradeNo + " ,payQueryServiceResponseString=" + payQueryServiceResponseString +
                " ,options=" + options.toString() + " ,scanPayQueryReqData="
                + scanPayQueryReqData.toString());

        ScanPayQueryResData scanPayQueryResData = (ScanPayQueryResData) Util.getObjectFromXML((payQueryServiceResponseString), ScanPayQueryResData.class);

        // The parsed response, possibly null, is published before classification, so callers see
        // the last response even when they then reverse.
        result1.value = scanPayQueryResData;

        logger.info(
                "doOnePayQuery: after query wx pay result and after convert xml data to java object, out_trade_no="
                        + outTradeNo + " ,scanPayQueryResData=" + scanPayQueryResData);

        // 判断是否需要记录log表
        if (BoolStr.getBoolean(needRegister)) {
            // 响应时间取服务器时间
            SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                    .getWaiter(SysInformationHome.class);

            // Each query response updates the log row named by PAY_LOG_KEY with the raw response,
            // return code and message, server time and operator, and leaves the status unchanged.
            BigDecimal oprId = (BigDecimal) WaiterFactory.getSession().getContext().getTopic("USER_ID");

            writePayGatewayLog(opLogKey, payModeCode, null, null, outTradeNo, null, null, null,
                    (scanPayQueryResData != null) ? scanPayQueryResData.toString() : "查询支付结果时，微信返回数据为空！",
                    (scanPayQueryResData != null) ? scanPayQueryResData.getReturn_code() : null,
                    (scanPayQueryResData != null) ? scanPayQueryResData.getReturn_msg() : null,
                    sysInformationHome.now(), oprId, null);
        }

        // The classification order matters. Missing data means retry. ORDERNOTEXIST means a clear
        // failure, and it is checked before return_code FAIL so that it is not retried. A FAIL
        // return code means retry. After that, only result_code and trade_state SUCCESS count as
        // paid.
        if (scanPayQueryResData == null || scanPayQueryResData.getReturn_code() == null) {
            return 2; // 表示数据不完整，调用者需要继续循环查询
        } else {
            String errCode = scanPayQueryResData.getErr_code();
            // An order unknown to the service counts as a failure, not as an undecided result, so
            // micropay does not reverse a trade that was never created.
            if (errCode != null && errCode.equals("ORDERNOTEXIST")) {
                return 0; // 表示订单不存在
            } else if (scanPayQueryResData.getReturn_code().equals("FAIL")) {
                return 2; // 表示如果错误代码不是订单不存在而是调用本身失败，则继续查询
            } else {
                String resultCode = scanPayQueryResData.getResult_code();
                if (resultCode != null
                        && (resultCode.equals("SUCCESS"))) {
                    String tradeStatus = scanPayQueryResData.getTrade_state();
                    if (tradeStatus != null
                            && (tradeStatus.equals("SUCCESS"))) {
                        return 1; // 1表示支付成功
                    } else if (tradeStatus != null && (tradeStatus.equals("REFUND")
                            || tradeStatus.equals("NOTPAY") || tradeStatus.equals("CLOSED")
                            || tradeStatus.equals("REVOKED") || tradeStatus.equals("PAYERROR"))) {
                        // These five trade states are final failures; the public methods map each
                        // one to its own message.
                        return 0; // 表示支付失败
                    } else {
                        // Any other trade state with a successful result code is treated as still
                        // in progress and retried.
                        return 2; // 表示继续循环查询
                    }
                } else {
                    // A business-level failure without ORDERNOTEXIST is also retried rather than
                    // reported as a failure.
                    return 2; // 表示业务逻辑结果为不成功
                }
            }
        }
    }

    /**
     * 循环反向交易处理
     *
     * @throws Exception
     */
    private int doReverseLoop(HashMap<String, String> wxPayConfig, Object options,
            String outTradeNo, VariantHolder<Object> result) throws Exception {

        // Registers an RV log row if the pay mode asks for it, then calls doOneReverse up to
        // reverseMaxCount times with reverseIntervalMillis between attempts. It returns 1 on the
        // first success and 0 on interruption, on exhaustion, or once doOneReverse clears
        // needRetry. options must be a misInfo-style string map.
        HashMap<String, String> misInfo = (HashMap<String, String>) options;

        SysParameterHome sysParameterHome = (SysParameterHome) WaiterFactory.getWaiter(SysParameterHome.class);

        String payModeCode = misInfo.get("PAY_MODE_CODE");
        String shopId = misInfo.get("SHOP_ID");
        String machId = misInfo.get("MACH_ID");
        String custId = misInfo.get("CUST_ID");
        String custOwnerId = misInfo.get("CUST_OWNER_ID");
        String opEnter = misInfo.get("OP_ENTER");

        VariantHolder<BigDecimal> opLogKey = new VariantHolder<BigDecimal>();
        VariantHolder<String> errMsgTemp = new VariantHolder<String>();

        // The logging decision is recomputed from the pay mode in options rather than taken from
        // the caller, so PAY_MODE_CODE must be present in the map passed in.
        boolean needRegister = BoolStr.getBoolean((new PatternedCodeTable(
                sysParameterHome.getValue("PAY_MODE_GATEWAY_LOG"))).get(new String[] { payModeCode }, null));

        // 是否需要记录log表
        if (needRegister) {

            // total_fee is the original amount in the smallest unit, logged as a negative value;
            // for example, "1250" is logged as -12.5. It must be present whenever logging is
            // enabled, or BigDecimal construction throws.
            BigDecimal payVal = (new BigDecimal(misInfo.get("total_fee"))).divide(new BigDecimal(-100));

            // 调用gatewayLog的登记接口，将交易请求等信息插入到数据库log表
            PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory
                    .getWaiter(PaymentGatewayLogHome.class);

            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("PAY_MODE_CODE", payModeCode); // 支付方式代码
            data.put("PYG_OP", "RV"); // 交易方式 PY: 支付；RV: 撤销；RF: 退款； Q：查询
            data.put("PAY_VAL", payVal); // 支付金额（撤销为负值）
            data.put("ORG_PAY_VAL", payVal); // 原支付金额（撤销为负值）
            data.put("ORG_REF_NUM", outTradeNo); // 原参考号，即原支付的out_trade_no
            data.put("PYG_STATUS", "PG"); // 交易状态 NL: 初始状态，还未交易； SC: 交易成功；FL: 交易失败；PG: 交易中
            data.put("CARD_NUM", "*"); // 卡号，用*代替
            data.put("SHOP_ID", (shopId != null) ? new BigDecimal(shopId) : null); // 门店iD
            data.put("MACH_ID", machId); // 机器编号
            data.put("CUST_ID", (custId != null) ? new BigDecimal(custId) : null); // 销售客户ID
            data.put("CUST_OWNER_ID", (custOwnerId != null) ? new BigDecimal(custOwnerId) : null); // 销售客户POS关联网点ID
            data.put("OP_ENT", opEnter); // 操作入口
            // The reversal row records Global.GLOBAL_ID as operator instead of the session user,
            // unlike the rows written by the public methods.
            data.put("OPR_ID", Global.GLOBAL_ID); // 操作员

            // A failed registration throws before any reversal request is sent.
            if (!paymentGatewayLogHome.register(null, data, opLogKey, errMsgTemp)) {
                throw new Exception(errMsgTemp.value);
            }
        }

        // 初始化调用微信反向交易的必须参数
        needRetry = true;
        // needRetry was just set to true, so a false value left by an earlier loop on this
        // instance does not stop this one. The key stored under KEY is what doOneReverse uses for
        // its log updates.
        HashMap<String, Object> optionParms = new HashMap<String, Object>();
        optionParms.put("KEY", opLogKey.value);
        optionParms.put("NEED_REGISTER", BoolStr.getString(needRegister));
        optionParms.put("PAY_MODE_CODE", payModeCode);

        // Unlike reverse, which passes a null transaction id, this request passes an empty string;
        // the trade is still identified by outTradeNo.
        ReverseReqData reverseReqData = new ReverseReqData(wxPayConfig, "", outTradeNo);

        int reverseCount = reverseMaxCount;

        for (int i = 0; i < reverseCount; i++) {
            // Once doOneReverse clears needRetry, later iterations skip everything, including the
            // sleep, and the loop falls through to return 0.
            if (needRetry) {
                // 当前线程停在执行反向交易之前
                if (Thread.interrupted()) {
                    // Thread.interrupted() clears the flag, so callers that check it afterwards no
                    // longer see this interruption.
                    return 0;
                } else {
                    // No sleep before the first attempt; with 10 attempts there are at most 9
                    // sleeps of 2000 ms each.
                    if (i != 0) {
                        Thread.sleep(reverseIntervalMillis);
                    }

                    // 循环调用微信扫码反向交易
                    if (doOneReverse(wxPayConfig, optionParms, outTradeNo, reverseReqData, result)) {
                        return 1;
                    } else {
                        continue;
                    }
                }
            }
        }

        // For example, ten responses with recall "Y" or a non-SUCCESS return code all end here.
        return 0; // 到达循环次数后仍然不成功，则代表撤销失败；
    }

    /**
     * 单次反向交易操作
     *
     * @throws Exception
     */
    private boolean doOneReverse(HashMap<String, String> wxPayConfig, Object options,
            String outTradeNo, ReverseReqData reverseReqData, VariantHolder<Object> result1)
            throws Exception {

        // Sends one reversal request and classifies the response. Both success codes mean success:
        // needRetry is cleared and true is returned. A failed result with recall "Y" returns false
        // and leaves retrying on. A failed result without recall clears needRetry so the loop
        // stops. A non-SUCCESS return code, or missing data, returns false without changing
        // needRetry. Each step is logged to the KEY row when NEED_REGISTER is set.
        HashMap<String, Object> param = (HashMap<String, Object>) options;

        Object opLogKey = param.get("KEY");
        String needRegister = (String) param.get("NEED_REGISTER");
        String payModeCode = (String) param.get("PAY_MODE_CODE");

        SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                .getWaiter(SysInformationHome.class);

        logger.info("doOneReverse: before invoke reverseService.request, out_trade_no=" + outTradeNo
                + " ,options=" + options.toString() + " ,reverseReqData=" + reverseReqData.toString());

        // 发信息记录本地表
        if (BoolStr.getBoolean(needRegister)) {
            // The request text is written to the log row before sending, so it is on record even
            // if the call below throws a timeout.
            writePayGatewayLog(opLogKey, payModeCode, null, null, outTradeNo, null, null,
                    reverseReqData.toString(),
                    null, null, null, null, null, null);
        }

        // 调用反向交易操作
        ReverseService reverseService = new ReverseService(wxPayConfig);
        // Network exceptions from the request propagate out of doReverseLoop to the public
        // method's catch blocks, so a timeout ends the whole loop and is not retried.
        String reverseResponseString = reverseService.request(wxPayConfig, reverseReqData);
        logger.info("doOneReverse: after invoke reverseService.request, wx server returned data, out_trade_no="
                + outTradeNo + " ,reverseResponseString=" + reverseResponseString);

        ReverseResData reverseResData = (ReverseResData) Util.getObjectFromXML(reverseResponseString, ReverseResData.class);

        // Each attempt overwrites result1, so after the loop it holds the last response received.
        result1.value = reverseResData;

        logger.info(
                "doOneReverse: after invoke reverseService.request and convert xml data to java object, out_trade_no="
                        + outTradeNo + " ,reverseResData=" + reverseResData);

        // 判断是否需要记录log表
        if (BoolStr.getBoolean(needRegister)) {
            // 响应时间取服务器时间
            Date sysCurDate = sysInformationHome.now();

            // The response fields are written on every attempt with server time and no status
            // change; status is set only by the classification below.
            writePayGatewayLog(opLogKey, payModeCode, null, null, outTradeNo, null, null, null,
                    (reverseResData != null) ? reverseResData.toString()
                            : messages.getString("MSG_SERVER_NO_DATA_RETURN"),
                    (reverseResData != null) ? reverseResData.getReturn_code() : null,
                    (reverseResData != null) ? reverseResData.getReturn_msg() : null, sysCurDate, null, null);
        }

        // 返回数据完整时，根据返回码处理
        if (reverseResData != null && reverseResData.getReturn_code() != null) {

            String returnCode = reverseResData.getReturn_code();

            if (returnCode.equals("SUCCESS")) {

                String resultCode = reverseResData.getResult_code();
                if (resultCode != null && (resultCode.equals("SUCCESS"))) {

                    // 发信息记录本地表
                    if (BoolStr.getBoolean(needRegister)) {
                        writePayGatewayLog(opLogKey, payModeCode, null, "SC", outTradeNo, null, null, null, null,
                                null, null, sysInformationHome.now(), null,
                                "return_code eq success and result_code eq success: return_code="
                                        + returnCode +
                                        ",return_msg=" + reverseResData.getReturn_msg() + ",result_code="
                                        + resultCode +
                                        ",recall=" + reverseResData.getRecall());
                    }

                    // Success stops further attempts; doReverseLoop then returns 1 immediately.
                    needRetry = false;
                    return true;
                } else {
                    String recall = reverseResData.getRecall();
                    // recall "Y" is the only signal that another attempt should follow.
                    if (recall != null && recall.equals("Y")) {

                        // 发信息记录本地表
                        if (BoolStr.getBoolean(needRegister)) {
                            writePayGatewayLog(opLogKey, payModeCode, null, "FL", outTradeNo, null, null, null,
                                    null, null, null, sysInformationHome.now(), null,
                                    "return_code eq success and result_code !eq success and recall eq y: return_code="
                                            + returnCode +
                                            ",return_msg=" + reverseResData.getReturn_msg() +
                                            ",result_code=" + resultCode +
                                            ",recall=" + recall);
                        }

                        // needRetry stays true, so doReverseLoop sleeps and tries again while
                        // attempts remain.
                        needRetry = true;
                        return false;
                    } else {

                        // 发信息记录本地表
                        if (BoolStr.getBoolean(needRegister)) {
                            writePayGatewayLog(opLogKey, payModeCode, null, "FL", outTradeNo, null, null, null,
                                    null, null, null, sysInformationHome.now(), null,
                                    "return_code eq success and result_code !eq success and recall !eq y: return_code="
                                            + returnCode +
                                            ",return_msg=" + reverseResData.getReturn_msg() +
                                            ",result_code=" + resultCode +
                                            ",recall=" + recall);
                        }

                        // Without a recall request the refusal is final: clearing needRetry makes
                        // the remaining iterations do nothing, so doReverseLoop returns 0 quickly.
                        needRetry = false;
                        return false;
                    }
                }
            } else {

                // 发信息记录本地表
                if (BoolStr.getBoolean(needRegister)) {
                    writePayGatewayLog(opLogKey, payModeCode, null, "FL", outTradeNo, null, null, null, null,
                            null, null, sysInformationHome.now(), null,
                            "return_code !eq success: return_code="
                                    + returnCode +
                                    ",return_msg=" + reverseResData.getReturn_msg());
                }

                // needRetry is left as it was (true during the loop), so a failed
                // communication-level reply is retried.
                return false;
            }

        } else {

            // 发信息记录本地表
            if (BoolStr.getBoolean(needRegister)) {
                writePayGatewayLog(opLogKey, payModeCode, null, "FL", outTradeNo, null, null, null, null, null,
                        null,
                        sysInformationHome.now(), null, "reverseResData is null || return_code is null");
            }

            // An empty or unparseable response is also retried, because needRetry is not changed
            // here.
            return false;
        }
    }

    // 生成支付单号：服务器时间 + 4位随机数
    private synchronized static String generateOutTradeNo() throws Exception {
        // Builds the yyyyMMddHHmmss server time followed by a 4-digit random suffix, giving 18
        // characters. Two calls within the same second differ only in their suffix, which has
        // 10000 possible values.
        SysInformationHome sysInformationHome = (SysInformationHome) WaiterFactory
                .getWaiter(SysInformationHome.class);
        Date nowDate = sysInformationHome.now();

        Random random = new Random();
        // nextInt(10000) yields 0 to 9999 and the loop left-pads to 4 digits; for example, 42 has
        // length 2, so two zeros are added to give "0042".
        String num = random.nextInt(10000) + "";
        int randLength = num.length();
        if (randLength < 4) {
            for (int i = 1; i <= 4 - randLength; i++) {
                num = "0" + num;
            }
        }

        // The timestamp comes from SysInformationHome.now(), the server clock, not from the local
        // machine's time.
        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(nowDate);
        String outTradeNo = dateStr + num; // 微信支付单号
        return outTradeNo;
    }

    /**
     * 写支付网关日志(实质上记录数据库log表)
     *
     * @param opLogKey      登记日志时标识码
     * @param payModeCode   支付方式代码
     * @param pygOp         交易方式，PY: 支付； RV: 撤销; RF: 退款; Q: 查询；
     * @param pygStatus      交易状态
     * @param payRefNum     参考号
     * @param payTransNum   交易流水号
     * @param payOrgRefNum  原参考号
     * @param payReqMsg     请求数据包
     * @param payRespMsg    响应数据包
     * @param payRtnCode    响应码
     * @param payRtnMsg     响应描述
     * @param payRespTime   响应时间
     * @param operatorIdTmp 当前操作员
     * @param remarks       备注
     * @throws Exception
     */
    private void writePayGatewayLog(Object opLogKey, String payModeCode, String pygOp, String pygStatus,
            String payRefNum, String payTransNum, String payOrgRefNum, String payReqMsg,
            String payRespMsg, String payRtnCode, String payRtnMsg, Date payRespTime, BigDecimal operatorIdTmp,
            String remarks) throws Exception {

        // Updates the log row named by opLogKey with the given fields. Null arguments are put into
        // the map as null, and the same pattern is used whether a field is being set or left
        // alone. A failed register throws, and the public methods turn that into a false return
        // even after a completed remote operation.
        PaymentGatewayLogHome paymentGatewayLogHome = (PaymentGatewayLogHome) WaiterFactory
                .getWaiter(PaymentGatewayLogHome.class);
        VariantHolder<String> errMsgTemp = new VariantHolder<String>();

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("PAY_MODE_CODE", payModeCode); // 支付方式代码
        data.put("PYG_OP", pygOp); // 交易方式 PY: 支付；RV: 撤销；RF: 退款； Q：查询
        data.put("PYG_STATUS", pygStatus); // 交易状态 NL: 初始状态，还未交易； SC: 交易成功；FL: 交易失败；PG: 交易中
        data.put("REF_NUM", payRefNum); // 参考号
        data.put("SWF_NUM", payTransNum); // 微信支付流水号
        data.put("ORG_REF_NUM", payOrgRefNum); // 原参考号，即原支付的out_trade_no
        data.put("REQ_DATA", payReqMsg); // 请求数据包
        data.put("RSP_DATA", payRespMsg); // 返回数据包
        data.put("RTN_CODE", payRtnCode); // 返回代码
        data.put("RTN_MSG", payRtnMsg); // 返回信息
        data.put("RSP_TIME", payRespTime); // 响应时间
        data.put("OPR_ID", operatorIdTmp); // 当前操作员
        data.put("REMARKS", remarks);

        // The key goes in the first argument and the third is null, unlike the registering calls,
        // which pass null first and a holder third to receive a new key.
        if (!paymentGatewayLogHome.register(opLogKey, data, null, errMsgTemp)) {
            throw new Exception(errMsgTemp.value);
        }
    }

    /**
     * 检验微信支付参数
     *
     * @param wxPayConfig 参数
     * @throws Exception
     */
    private void checkWxPayParams(HashMap<String, String> wxPayConfig) throws Exception {
        // Each of the five settings must be present and non-blank after trimming; the first
        // missing one throws with its name. Every public method runs this before building a
        // request, so a bad configuration is reported before any log row or remote call.
        if (wxPayConfig == null) {
            throw new Exception("获取微信支付相关参数失败，没有获取到任何参数配置！");
        } else {
            if (wxPayConfig.get("MIS_POS_WXPAY_APP_ID") == null
                    || wxPayConfig.get("MIS_POS_WXPAY_APP_ID").trim().length() == 0) {
                throw new Exception("参数MIS_POS_WXPAY_APP_ID不能为空！");
            }

            if (wxPayConfig.get("MIS_POS_WXPAY_KEY") == null
                    || wxPayConfig.get("MIS_POS_WXPAY_KEY").trim().length() == 0) {
                throw new Exception("参数MIS_POS_WXPAY_KEY不能为空！");
            }

            if (wxPayConfig.get("MIS_POS_WXPAY_MACH_ID") == null
                    || wxPayConfig.get("MIS_POS_WXPAY_MACH_ID").trim().length() == 0) {
                throw new Exception("参数MIS_POS_WXPAY_MACH_ID不能为空！");
            }

            if (wxPayConfig.get("MIS_POS_WXPAY_CERT_LOCAL_PATH") == null
                    || wxPayConfig.get("MIS_POS_WXPAY_CERT_LOCAL_PATH").trim().length() == 0) {
                throw new Exception("参数MIS_POS_WXPAY_CERT_LOCAL_PATH不能为空！");
            }

            if (wxPayConfig.get("MIS_POS_WXPAY_CERT_PASSWORD") == null
                    || wxPayConfig.get("MIS_POS_WXPAY_CERT_PASSWORD").trim().length() == 0) {
                throw new Exception("参数MIS_POS_WXPAY_CERT_PASSWORD不能为空！");
            }
        }
    }
}
