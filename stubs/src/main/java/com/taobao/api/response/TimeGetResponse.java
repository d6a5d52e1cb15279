/*
 * Stand-in for the Taobao open platform SDK's TimeGetResponse, written for this project from its
 * callers; not the original library. The answer of the API method taobao.time.get.
 */
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

import java.util.Date;

public class TimeGetResponse extends TaobaoResponse {
    private Date time;

    public Date getTime() {
        return time;
    }
}
