/*
 * Stand-in for the Taobao open platform SDK's SkusQuantityUpdateResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.skus.quantity.update.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class SkusQuantityUpdateResponse extends TaobaoResponse {
}
