/*
 * Stand-in for the Taobao open platform SDK's SkusQuantityUpdateRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.skus.quantity.update.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.SkusQuantityUpdateResponse;

public class SkusQuantityUpdateRequest extends BaseTaobaoRequest<SkusQuantityUpdateResponse> {
    private Long numIid;
    private String skuidQuantities;
    private Long type;

    @Override
    public String getApiMethodName() {
        return "taobao.skus.quantity.update";
    }

    @Override
    public Class<SkusQuantityUpdateResponse> getResponseClass() {
        return SkusQuantityUpdateResponse.class;
    }

    public Long getNumIid() {
        return numIid;
    }

    public void setNumIid(Long numIid) {
        this.numIid = numIid;
        putParam("num_iid", numIid);
    }

    public String getSkuidQuantities() {
        return skuidQuantities;
    }

    public void setSkuidQuantities(String skuidQuantities) {
        this.skuidQuantities = skuidQuantities;
        putParam("skuid_quantities", skuidQuantities);
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
        putParam("type", type);
    }
}
