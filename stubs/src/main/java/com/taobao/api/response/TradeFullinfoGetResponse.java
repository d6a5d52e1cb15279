/*
 * Stand-in for the Taobao open platform SDK's TradeFullinfoGetResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.trade.fullinfo.get.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Trade;

public class TradeFullinfoGetResponse extends TaobaoResponse {
    private Trade trade;

    public Trade getTrade() {
        return trade;
    }
}
