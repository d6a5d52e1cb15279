/*
 * Stand-in for the Taobao open platform SDK's ItemSkusGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.item.skus.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.ItemSkusGetResponse;

public class ItemSkusGetRequest extends BaseTaobaoRequest<ItemSkusGetResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.item.skus.get";
    }

    @Override
    public Class<ItemSkusGetResponse> getResponseClass() {
        return ItemSkusGetResponse.class;
    }

    public void setFields(String fields) {
        putParam("fields", fields);
    }

    public void setNumIids(String numIids) {
        putParam("num_iids", numIids);
    }
}
