/*
 * Stand-in for the Taobao open platform SDK's ItemsOnsaleGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.items.onsale.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.ItemsOnsaleGetResponse;

import java.util.Date;

public class ItemsOnsaleGetRequest extends BaseTaobaoRequest<ItemsOnsaleGetResponse> {
    private String fields;
    private String orderBy;
    private Date startModified;
    private Date endModified;

    @Override
    public String getApiMethodName() {
        return "taobao.items.onsale.get";
    }

    @Override
    public Class<ItemsOnsaleGetResponse> getResponseClass() {
        return ItemsOnsaleGetResponse.class;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
        putParam("fields", fields);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
        putParam("order_by", orderBy);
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
}
