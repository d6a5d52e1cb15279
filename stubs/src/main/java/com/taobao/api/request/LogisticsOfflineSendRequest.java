/*
 * Stand-in for the Taobao open platform SDK's LogisticsOfflineSendRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.logistics.offline.send.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.LogisticsOfflineSendResponse;

public class LogisticsOfflineSendRequest extends BaseTaobaoRequest<LogisticsOfflineSendResponse> {
    private Long tid;
    private String outSid;
    private String companyCode;

    @Override
    public String getApiMethodName() {
        return "taobao.logistics.offline.send";
    }

    @Override
    public Class<LogisticsOfflineSendResponse> getResponseClass() {
        return LogisticsOfflineSendResponse.class;
    }

    public Long getTid() {
        return tid;
    }

    public void setTid(Long tid) {
        this.tid = tid;
        putParam("tid", tid);
    }

    public String getOutSid() {
        return outSid;
    }

    public void setOutSid(String outSid) {
        this.outSid = outSid;
        putParam("out_sid", outSid);
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
        putParam("company_code", companyCode);
    }
}
