/*
 * Stand-in for the Taobao open platform SDK's ItemsOnsaleGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.items.onsale.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.ItemsOnsaleGetResponse;

import java.util.Date;

public class ItemsOnsaleGetRequest extends BaseTaobaoRequest<ItemsOnsaleGetResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.items.onsale.get";
    }

    @Override
    public Class<ItemsOnsaleGetResponse> getResponseClass() {
        return ItemsOnsaleGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setOrderBy(String orderBy) {
        putParam("order_by", orderBy);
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
}
