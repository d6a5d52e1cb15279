/*
 * Stand-in for the Taobao open platform SDK's TaobaoClient, written for this project from its
 * callers; not the original library.
 */
package com.taobao.api;

public interface TaobaoClient {

    <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException;

    <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException;
}
