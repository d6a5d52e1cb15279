/*
 * Stand-in for the Taobao open platform SDK's SkusQuantityUpdateRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.skus.quantity.update.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.SkusQuantityUpdateResponse;

public class SkusQuantityUpdateRequest extends BaseTaobaoRequest<SkusQuantityUpdateResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.skus.quantity.update";
    }

    @Override
    public Class<SkusQuantityUpdateResponse> getResponseClass() {
        return SkusQuantityUpdateResponse.class;
    }

    public void setNumIid(Long numIid) {
        putParam("num_iid", numIid);
    }

    public void setSkuidQuantities(String skuidQuantities) {
        putParam("skuid_quantities", skuidQuantities);
    }

    public void setType(Long type) {
        putParam("type", type);
    }
}
