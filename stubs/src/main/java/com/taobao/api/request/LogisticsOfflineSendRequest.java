/*
 * Stand-in for the Taobao open platform SDK's LogisticsOfflineSendRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.logistics.offline.send.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.LogisticsOfflineSendResponse;

public class LogisticsOfflineSendRequest extends BaseTaobaoRequest<LogisticsOfflineSendResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.logistics.offline.send";
    }

    @Override
    public Class<LogisticsOfflineSendResponse> getResponseClass() {
        return LogisticsOfflineSendResponse.class;
    }

    public void setTid(Long tid) {
        putParam("tid", tid);
    }

    public void setOutSid(String outSid) {
        putParam("out_sid", outSid);
    }

    public void setCompanyCode(String companyCode) {
        putParam("company_code", companyCode);
    }
}
