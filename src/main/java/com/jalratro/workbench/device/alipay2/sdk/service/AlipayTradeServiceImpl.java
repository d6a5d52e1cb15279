/*
 * Runs Alipay face-to-face calls through one signed client built from Configs. Each public method
 * fills a request's biz content from its builder, sends it through execute and wraps the reply in
 * a result whose status comes from the private Call. execute never leaves the response null; when
 * no reply came it substitutes the caller's empty response. tradePay builds on queryTradeResult:
 * an unconfirmed payment is polled up to getMaxQueryRetry times, spaced by getQueryDuration, and
 * then cancelled. The client and Configs are set once in the constructor and shared by every call.
 */
package com.jalratro.workbench.device.alipay2.sdk.service;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayRequest;
import com.alipay.api.AlipayResponse;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.request.AlipayTradeCancelRequest;
import com.alipay.api.request.AlipayTradePayRequest;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradeCancelResponse;
import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.alipay.demo.trade.model.TradeStatus;
import com.alipay.demo.trade.model.builder.AlipayTradeCancelRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradePayRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradePrecreateRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeQueryRequestBuilder;
import com.alipay.demo.trade.model.builder.AlipayTradeRefundRequestBuilder;
import com.alipay.demo.trade.model.result.AlipayF2FPayResult;
import com.alipay.demo.trade.model.result.AlipayF2FPrecreateResult;
import com.alipay.demo.trade.model.result.AlipayF2FQueryResult;
import com.alipay.demo.trade.model.result.AlipayF2FRefundResult;
import com.jalratro.workbench.device.alipay2.sdk.config.Configs;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlipayTradeService over the open API client of alipay-sdk-java (requests signed with the
 * merchant private key, replies checked with the Alipay public key of the Configs). A call
 * counts as done only on gateway code 10000; a call that cannot be confirmed is never reported
 * as SUCCESS.
 */
public class AlipayTradeServiceImpl implements AlipayTradeService {

	private static Logger log = LoggerFactory.getLogger(AlipayTradeServiceImpl.class);

	/**
	 * Gateway codes this class tests for: 10000 done, 40004 refused, 20000 outcome unknown.
	 * status() treats any other non-null code as a failure.
	 */
	private static final String CODE_SUCCESS = "10000";
	private static final String CODE_FAILED = "40004";
	private static final String CODE_UNKNOWN = "20000";

	private final Configs configs;
	private final AlipayClient client;

	public AlipayTradeServiceImpl(Configs configs) {
		this.configs = configs;
		// Every request is sent as json in utf-8. A null appid or private key is not checked here;
		// execute checks it before each send.
		this.client = new DefaultAlipayClient(configs.getOpenApiDomain(), configs.getAppid(),
				configs.getPrivateKey(), "json", "utf-8", configs.getAlipayPublicKey());
	}

	@Override
	public AlipayF2FPayResult tradePay(AlipayTradePayRequestBuilder builder) {
		AlipayTradePayRequest request = new AlipayTradePayRequest();
		request.setBizContent(builder.toJsonString());
		// execute never leaves the response null, so the reads below need no null check.
		Call<AlipayTradePayResponse> call = execute(request, builder.getAppAuthToken(), new AlipayTradePayResponse());
		AlipayTradePayResponse response = call.response;
		if (call.hasCode(CODE_SUCCESS)) {
			return new AlipayF2FPayResult(response, TradeStatus.SUCCESS);
		}
		// Only a refusal, or a request that never arrived, ends at once. For example, a
		// ConnectException sets notSent and gives FAILED with no query and no cancel.
		if (call.hasCode(CODE_FAILED) || call.notSent) {
			return new AlipayF2FPayResult(response, TradeStatus.FAILED);
		}

		// Waiting for the buyer (10003), unknown (20000), no reply or a reply that fails the
		// signature check: ask the gateway until the trade is confirmed either way.
		String outTradeNo = builder.getOutTradeNo();
		// Each round sleeps first and then queries. With maxQueryRetry 3 and queryDuration 5000
		// that is at most 3 queries over at least 15 s. A retry count of 0 goes straight to the
		// cancel.
		for (int i = 0; i < configs.getMaxQueryRetry(); i++) {
			// An interrupt ends the polling early, but the trade is still cancelled below.
			if (!sleep(configs.getQueryDuration())) {
				break;
			}
			AlipayF2FQueryResult query = queryTradeResult(new AlipayTradeQueryRequestBuilder()
					.setOutTradeNo(outTradeNo).setAppAuthToken(builder.getAppAuthToken()));
			AlipayTradeQueryResponse queryResponse = query.getResponse();
			if (query.getTradeStatus() == TradeStatus.SUCCESS) {
				// The query's trade number, out trade number and fund bills are copied into the
				// original pay response, so the caller finds them on the pay result.
				response.setOutTradeNo(queryResponse.getOutTradeNo());
				response.setTradeNo(queryResponse.getTradeNo());
				response.setFundBillList(queryResponse.getFundBillList());
				return new AlipayF2FPayResult(response, TradeStatus.SUCCESS);
			}
			// A confirmed closed trade can no longer be paid, so it fails without a cancel. Any
			// other state, such as waiting for the buyer, keeps polling.
			if (CODE_SUCCESS.equals(queryResponse.getCode()) && "TRADE_CLOSED".equals(queryResponse.getTradeStatus())) {
				return new AlipayF2FPayResult(response, TradeStatus.FAILED);
			}
		}

		// Still not confirmed: cancel it, so that it cannot be paid later.
		AlipayTradeCancelRequest cancel = new AlipayTradeCancelRequest();
		cancel.setBizContent(new AlipayTradeCancelRequestBuilder().setOutTradeNo(outTradeNo).toJsonString());
		Call<AlipayTradeCancelResponse> cancelCall = execute(cancel, builder.getAppAuthToken(), new AlipayTradeCancelResponse());
		log.info("alipay2 tradePay: unconfirmed payment cancelled, out_trade_no=" + outTradeNo
				+ " ,code=" + cancelCall.response.getCode() + " ,msg=" + cancelCall.response.getMsg());
		// A confirmed cancel means the trade is known to be unpaid, giving FAILED. Otherwise it
		// may still be paid, giving UNKNOWN. Either way the result carries the pay response, not
		// the cancel's.
		return new AlipayF2FPayResult(response, cancelCall.hasCode(CODE_SUCCESS) ? TradeStatus.FAILED : TradeStatus.UNKNOWN);
	}

	@Override
	public AlipayF2FPrecreateResult tradePrecreate(AlipayTradePrecreateRequestBuilder builder) {
		AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
		request.setBizContent(builder.toJsonString());
		Call<AlipayTradePrecreateResponse> call = execute(request, builder.getAppAuthToken(), new AlipayTradePrecreateResponse());
		// For example, 40004 gives FAILED, 20000 gives UNKNOWN, and an unreachable host gives
		// FAILED.
		return new AlipayF2FPrecreateResult(call.response, call.status());
	}

	@Override
	public AlipayF2FRefundResult tradeRefund(AlipayTradeRefundRequestBuilder builder) {
		AlipayTradeRefundRequest request = new AlipayTradeRefundRequest();
		request.setBizContent(builder.toJsonString());
		Call<AlipayTradeRefundResponse> call = execute(request, builder.getAppAuthToken(), new AlipayTradeRefundResponse());
		return new AlipayF2FRefundResult(call.response, call.status());
	}

	@Override
	public AlipayF2FQueryResult queryTradeResult(AlipayTradeQueryRequestBuilder builder) {
		AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
		request.setBizContent(builder.toJsonString());
		Call<AlipayTradeQueryResponse> call = execute(request, builder.getAppAuthToken(), new AlipayTradeQueryResponse());
		TradeStatus status = call.status();
		// A gateway-confirmed query of an unpaid trade, such as WAIT_BUYER_PAY or TRADE_CLOSED,
		// becomes FAILED but keeps code 10000. tradePay relies on that code to spot a closed
		// trade.
		if (status == TradeStatus.SUCCESS) {
			String tradeStatus = call.response.getTradeStatus();
			if (!"TRADE_SUCCESS".equals(tradeStatus) && !"TRADE_FINISHED".equals(tradeStatus)) {
				status = TradeStatus.FAILED;
			}
		}
		return new AlipayF2FQueryResult(call.response, status);
	}

	/**
	 * Sends one request. The call's response is the gateway's, or the given empty one carrying
	 * the reason as its message when none came.
	 */
	private <T extends AlipayResponse> Call<T> execute(AlipayRequest<T> request, String appAuthToken, T empty) {
		Call<T> call = new Call<T>();
		// Missing credentials are marked notSent, so they give FAILED rather than UNKNOWN, and
		// tradePay neither polls nor cancels.
		if (configs.getAppid() == null || configs.getPrivateKey() == null) {
			empty.setMsg("appid or private_key of the alipay2 config is not set");
			call.response = empty;
			call.notSent = true;
			return call;
		}
		try {
			// A null or empty app auth token is passed as null.
			call.response = client.execute(request, null,
					appAuthToken != null && appAuthToken.length() > 0 ? appAuthToken : null);
		} catch (Exception e) {
			log.error("alipay2 " + request.getApiMethodName() + ": no valid reply, " + e);
			// Only an unreachable gateway counts as not sent. A timeout or a failed signature
			// check leaves notSent false and gives UNKNOWN, because the request may have arrived.
			call.notSent = isNotSent(e);
			empty.setMsg(e.getMessage());
		}
		// Covers both a thrown exception and a null reply. The empty response has no code, so
		// status() gives UNKNOWN unless notSent.
		if (call.response == null) {
			call.response = empty;
		}
		return call;
	}

	/**
	 * True when the gateway could not be reached at all, so the request did not arrive.
	 */
	private static boolean isNotSent(Throwable e) {
		// Walks the cause chain, so a connect failure wrapped in a client exception is still
		// found. The loop stops at a throwable that names itself as its cause.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ConnectException || t instanceof UnknownHostException) {
				return true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	private static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so code further up still sees it after the false
			// return.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * The outcome of one send. After execute the response is never null, so hasCode and status
	 * need no null check.
	 */
	private static class Call<T extends AlipayResponse> {
		T response;
		boolean notSent;

		boolean hasCode(String code) {
			return code.equals(response.getCode());
		}

		/**
		 * SUCCESS on code 10000, FAILED on another code but 20000 or when the request did not
		 * arrive, UNKNOWN otherwise.
		 */
		TradeStatus status() {
			if (hasCode(CODE_SUCCESS)) {
				return TradeStatus.SUCCESS;
			}
			// Example: code 40004 gives FAILED. No code with notSent false, as after a timeout,
			// gives UNKNOWN.
			if ((response.getCode() != null && !hasCode(CODE_UNKNOWN)) || notSent) {
				return TradeStatus.FAILED;
			}
			return TradeStatus.UNKNOWN;
		}
	}
}
