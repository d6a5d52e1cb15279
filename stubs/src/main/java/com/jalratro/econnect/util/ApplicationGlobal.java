// Stand-in for com.jalratro.econnect.util.ApplicationGlobal, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values shared by everything in the process (e.g. "SERVER.LOADED",
 * "SERVICE.&lt;name&gt;.PORT_NO").
 */
public final class ApplicationGlobal {
    private static final ConcurrentHashMap<String, Object> VALUES = new ConcurrentHashMap<String, Object>();

    private ApplicationGlobal() {
    }

    /** The value of the key, or null. */
    public static Object get(String key) {
        return VALUES.get(key);
    }

    /** Sets the value of the key; null removes it. */
    public static void set(String key, Object value) {
        if (value == null) {
            VALUES.remove(key);
        } else {
            VALUES.put(key, value);
        }
    }
}
