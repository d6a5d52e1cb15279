/*
 * Stand-in for the Taobao open platform SDK's TradeFullinfoGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.trade.fullinfo.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.TradeFullinfoGetResponse;

public class TradeFullinfoGetRequest extends BaseTaobaoRequest<TradeFullinfoGetResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.trade.fullinfo.get";
    }

    @Override
    public Class<TradeFullinfoGetResponse> getResponseClass() {
        return TradeFullinfoGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setTid(Long tid) {
        putParam("tid", tid);
    }
}
