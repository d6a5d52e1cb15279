/*
 * Stand-in for the Taobao open platform SDK's ItemUpdateRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.item.update.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.ItemUpdateResponse;

public class ItemUpdateRequest extends BaseTaobaoRequest<ItemUpdateResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.item.update";
    }

    @Override
    public Class<ItemUpdateResponse> getResponseClass() {
        return ItemUpdateResponse.class;
    }

    public void setNumIid(Long numIid) {
        putParam("num_iid", numIid);
    }

    public void setNum(Long num) {
        putParam("num", num);
    }
}
