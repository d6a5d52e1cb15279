// Part of the stand-in for com.jalratro.econnect (transport), written for this project; not the original library.
package com.jalratro.econnect.rmi;

import java.lang.reflect.Method;

/** A session that can carry a call of {@link RMIProxy} to where it runs. */
public interface CallTarget {

    /**
     * Runs {@code method} on the waiter serving {@code type} at the session's other end (or
     * in-process for a session that lives in the service) and returns its result; VariantHolder
     * and array arguments hold their out-values afterwards.
     */
    Object call(Class<?> type, Method method, Object[] arguments) throws Throwable;
}
