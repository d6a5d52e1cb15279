/*
 * Stand-in for the Taobao open platform SDK's DefaultTaobaoClient, written for this project from
 * its callers; not the original library. This build contacts no gateway: every call answers with
 * an error response, as an unreachable gateway would.
 */
package com.taobao.api;

import java.lang.reflect.InvocationTargetException;

public class DefaultTaobaoClient implements TaobaoClient {
    public static final String UNREACHABLE_CODE = "isp.remote-connection-error";

    private final String serverUrl;

    /**
     * The appKey and appSecret are ignored in this stub; the SDK client keeps them and uses them
     * to sign every request it sends.
     */
    public DefaultTaobaoClient(String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException {
        return execute(request, null);
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException {
        T response;
        try {
            response = request.getResponseClass().getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException
                | InvocationTargetException e) {
            throw new ApiException(e);
        }
        response.setErrorCode(UNREACHABLE_CODE);
        response.setMsg("Remote service unreachable");
        response.setSubCode(UNREACHABLE_CODE);
        response.setSubMsg("The gateway " + serverUrl + " cannot be reached for "
                + request.getApiMethodName() + ".");
        return response;
    }
}
