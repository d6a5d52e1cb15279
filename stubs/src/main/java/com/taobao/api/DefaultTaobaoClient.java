/*
 * Stand-in for the Taobao open platform SDK's DefaultTaobaoClient, written for this project from
 * its callers; not the original library. This build contacts no gateway: every call answers with
 * an error response, as an unreachable gateway would, unless code (a test's own code) has set a
 * Responder on the client, which then answers the calls.
 */
package com.taobao.api;

import java.lang.reflect.InvocationTargetException;

public class DefaultTaobaoClient implements TaobaoClient {
    public static final String UNREACHABLE_CODE = "isp.remote-connection-error";

    /** Answers calls in place of the gateway. */
    public interface Responder {
        TaobaoResponse respond(TaobaoRequest<?> request, String session) throws ApiException;
    }

    private final String serverUrl;
    private final String appKey;
    private volatile Responder responder;

    public DefaultTaobaoClient(String serverUrl, String appKey, String appSecret) {
        this.serverUrl = serverUrl;
        this.appKey = appKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request) throws ApiException {
        return execute(request, null);
    }

    @Override
    public <T extends TaobaoResponse> T execute(TaobaoRequest<T> request, String session) throws ApiException {
        Responder r = responder;
        if (r != null) {
            TaobaoResponse response = r.respond(request, session);
            return request.getResponseClass().cast(response);
        }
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
