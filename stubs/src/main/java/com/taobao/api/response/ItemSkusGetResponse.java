/*
 * Stand-in for the Taobao open platform SDK's ItemSkusGetResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.item.skus.get.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Sku;

import java.util.List;

public class ItemSkusGetResponse extends TaobaoResponse {
    private List<Sku> skus;

    public List<Sku> getSkus() {
        return skus;
    }
}
