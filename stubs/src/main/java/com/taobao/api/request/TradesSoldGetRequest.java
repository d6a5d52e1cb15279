/*
 * Stand-in for the Taobao open platform SDK's TradesSoldGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.trades.sold.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.TradesSoldGetResponse;

import java.util.Date;

public class TradesSoldGetRequest extends BaseTaobaoRequest<TradesSoldGetResponse> {
    private Long pageNo;
    private Long pageSize;

    @Override
    public String getApiMethodName() {
        return "taobao.trades.sold.get";
    }

    @Override
    public Class<TradesSoldGetResponse> getResponseClass() {
        return TradesSoldGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setStartCreated(Date startCreated) {
        putParam("start_created", startCreated);
    }

    public void setEndCreated(Date endCreated) {
        putParam("end_created", endCreated);
    }

    public Long getPageNo() {
        return pageNo;
    }

    public void setPageNo(Long pageNo) {
        this.pageNo = pageNo;
        putParam("page_no", pageNo);
    }

    public Long getPageSize() {
        return pageSize;
    }

    public void setPageSize(Long pageSize) {
        this.pageSize = pageSize;
        putParam("page_size", pageSize);
    }
}
