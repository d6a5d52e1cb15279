/*
 * Stand-in for the Taobao open platform SDK's SkusQuantityUpdateResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.skus.quantity.update.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Item;

public class SkusQuantityUpdateResponse extends TaobaoResponse {
    private Item item;

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }
}
