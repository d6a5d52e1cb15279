/*
 * Stand-in for the Taobao open platform SDK's ItemsOnsaleGetResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.items.onsale.get.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Item;

import java.util.List;

public class ItemsOnsaleGetResponse extends TaobaoResponse {
    private List<Item> items;
    private Long totalResults;

    public List<Item> getItems() {
        return items;
    }

    public Long getTotalResults() {
        return totalResults;
    }
}
