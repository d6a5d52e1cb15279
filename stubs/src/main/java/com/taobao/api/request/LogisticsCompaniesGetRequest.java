/*
 * Stand-in for the Taobao open platform SDK's LogisticsCompaniesGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.logistics.companies.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.LogisticsCompaniesGetResponse;

public class LogisticsCompaniesGetRequest extends BaseTaobaoRequest<LogisticsCompaniesGetResponse> {
    private String fields;
    private Boolean isRecommended;
    private String orderMode;

    @Override
    public String getApiMethodName() {
        return "taobao.logistics.companies.get";
    }

    @Override
    public Class<LogisticsCompaniesGetResponse> getResponseClass() {
        return LogisticsCompaniesGetResponse.class;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
        putParam("fields", fields);
    }

    public Boolean getIsRecommended() {
        return isRecommended;
    }

    public void setIsRecommended(Boolean isRecommended) {
        this.isRecommended = isRecommended;
        putParam("is_recommended", isRecommended);
    }

    public String getOrderMode() {
        return orderMode;
    }

    public void setOrderMode(String orderMode) {
        this.orderMode = orderMode;
        putParam("order_mode", orderMode);
    }
}
