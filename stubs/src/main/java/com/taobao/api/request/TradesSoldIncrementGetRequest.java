/*
 * Stand-in for the Taobao open platform SDK's TradesSoldIncrementGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.trades.sold.increment.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.TradesSoldIncrementGetResponse;

import java.util.Date;

public class TradesSoldIncrementGetRequest extends BaseTaobaoRequest<TradesSoldIncrementGetResponse> {
    private String fields;
    private Date startModified;
    private Date endModified;
    private Long pageNo;
    private Long pageSize;
    private Boolean useHasNext;

    @Override
    public String getApiMethodName() {
        return "taobao.trades.sold.increment.get";
    }

    @Override
    public Class<TradesSoldIncrementGetResponse> getResponseClass() {
        return TradesSoldIncrementGetResponse.class;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
        putParam("fields", fields);
    }

    public Date getStartModified() {
        return startModified;
    }

    public void setStartModified(Date startModified) {
        this.startModified = startModified;
        putParam("start_modified", startModified);
    }

    public Date getEndModified() {
        return endModified;
    }

    public void setEndModified(Date endModified) {
        this.endModified = endModified;
        putParam("end_modified", endModified);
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

    public Boolean getUseHasNext() {
        return useHasNext;
    }

    public void setUseHasNext(Boolean useHasNext) {
        this.useHasNext = useHasNext;
        putParam("use_has_next", useHasNext);
    }
}
