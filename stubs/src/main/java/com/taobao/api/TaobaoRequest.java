/*
 * Stand-in for the Taobao open platform SDK's TaobaoRequest, written for this project from its
 * callers; not the original library. A request names its API method and the class of the
 * response it expects.
 */
package com.taobao.api;

/**
 * Only the method name and response class are required here; the SDK interface also asks for the
 * text parameters and a check.
 */
public interface TaobaoRequest<T extends TaobaoResponse> {

    String getApiMethodName();

    Class<T> getResponseClass();
}
