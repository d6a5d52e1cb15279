/*
 * Stand-in for the Taobao open platform SDK's TradesSoldIncrementGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.trades.sold.increment.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.TradesSoldIncrementGetResponse;

import java.util.Date;

/**
 * Records each setter's value under its taobao.trades.sold.increment.get parameter name; page size
 * is also held in a field, the only value a getter returns.
 */
public class TradesSoldIncrementGetRequest extends BaseTaobaoRequest<TradesSoldIncrementGetResponse> {
    private Long pageSize;

    @Override
    public String getApiMethodName() {
        return "taobao.trades.sold.increment.get";
    }

    @Override
    public Class<TradesSoldIncrementGetResponse> getResponseClass() {
        return TradesSoldIncrementGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setStartModified(Date startModified) {
        putParam("start_modified", startModified);
    }

    public void setEndModified(Date endModified) {
        putParam("end_modified", endModified);
    }

    public void setPageNo(Long pageNo) {
        putParam("page_no", pageNo);
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
        putParam("page_size", pageSize);
    }

    public void setUseHasNext(Boolean useHasNext) {
        putParam("use_has_next", useHasNext);
    }
}
