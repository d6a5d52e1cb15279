/*
 * Stand-in for the Taobao open platform SDK's request base, written for this project; not the
 * original library. Keeps the text parameters set on a request, in the platform's parameter
 * names, with dates written as yyyy-MM-dd HH:mm:ss; toString shows them.
 */
package com.taobao.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseTaobaoRequest<T extends TaobaoResponse> implements TaobaoRequest<T> {
    private final Map<String, String> params = new TreeMap<>();

    protected void putParam(String name, Object value) {
        if (value == null) {
            params.remove(name);
        } else if (value instanceof Date) {
            params.put(name, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value));
        } else {
            params.put(name, value.toString());
        }
    }

    @Override
    public String toString() {
        return getApiMethodName() + params;
    }
}
