/*
 * Stand-in for the Taobao open platform SDK's TimeGetRequest, written for this project from its callers;
 * not the original library. The parameters of the API method taobao.time.get.
 */
package com.taobao.api.request;

import com.taobao.api.BaseTaobaoRequest;
import com.taobao.api.response.TimeGetResponse;

public class TimeGetRequest extends BaseTaobaoRequest<TimeGetResponse> {
    @Override
    public String getApiMethodName() {
        return "taobao.time.get";
    }

    @Override
    public Class<TimeGetResponse> getResponseClass() {
        return TimeGetResponse.class;
    }
}
