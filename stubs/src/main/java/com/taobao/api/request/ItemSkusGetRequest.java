/*
 * Stand-in for the Taobao open platform SDK's ItemSkusGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.item.skus.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.ItemSkusGetResponse;

public class ItemSkusGetRequest extends BaseTaobaoRequest<ItemSkusGetResponse> {
    private String fields;
    private String numIids;

    @Override
    public String getApiMethodName() {
        return "taobao.item.skus.get";
    }

    @Override
    public Class<ItemSkusGetResponse> getResponseClass() {
        return ItemSkusGetResponse.class;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
        putParam("fields", fields);
    }

    public String getNumIids() {
        return numIids;
    }

    public void setNumIids(String numIids) {
        this.numIids = numIids;
        putParam("num_iids", numIids);
    }
}
