/*
 * Stand-in for the Taobao open platform SDK's LogisticsCompaniesGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.logistics.companies.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.LogisticsCompaniesGetResponse;

public class LogisticsCompaniesGetRequest extends BaseTaobaoRequest<LogisticsCompaniesGetResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.logistics.companies.get";
    }

    @Override
    public Class<LogisticsCompaniesGetResponse> getResponseClass() {
        return LogisticsCompaniesGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setIsRecommended(Boolean isRecommended) {
        putParam("is_recommended", isRecommended);
    }

    public void setOrderMode(String orderMode) {
        putParam("order_mode", orderMode);
    }
}
