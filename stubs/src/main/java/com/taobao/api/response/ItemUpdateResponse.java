/*
 * Stand-in for the Taobao open platform SDK's ItemUpdateResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.item.update.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class ItemUpdateResponse extends TaobaoResponse {
}
