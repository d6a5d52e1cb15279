/*
 * Stand-in for the Taobao open platform SDK's LogisticsOfflineSendResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.logistics.offline.send.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;
import com.taobao.api.domain.Shipping;

public class LogisticsOfflineSendResponse extends TaobaoResponse {
    private Shipping shipping;

    public Shipping getShipping() {
        return shipping;
    }
}
