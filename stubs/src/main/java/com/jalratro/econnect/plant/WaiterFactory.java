// Stand-in for com.jalratro.econnect.plant.WaiterFactory, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.session.JobContainable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives waiters to waiters: {@code getWaiter(a.b.homeintf.XHome.class)} is the waiter
 * {@code a.b.waiter.XWaiter}, run in-process on the caller's thread, for the caller's session
 * and inside the caller's transaction (or a new one for {@link TxMode} 2 methods).
 */
public final class WaiterFactory {

    private WaiterFactory() {
    }

    /**
     * A waiter serving the interface {@code type}; calls through it keep the transaction modes
     * of the interface's methods. Throws IllegalStateException when no waiter class is found.
     */
    public static Object getWaiter(Class<?> type) {
        final Object waiter;

        try {
            waiter = Plant.newWaiter(type, Plant.currentSession());
        } catch (Exception e) {
            throw new IllegalStateException("No waiter serves " + type.getName() + ": " + e.getMessage(), e);
        }

        if (!type.isInterface()) {
            return waiter;
        }

        return Proxy.newProxyInstance(waiter.getClass().getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(waiter, args);
                        }

                        try {
                            return Plant.invoke(waiter, method, args);
                        } catch (Throwable t) {
                            throw Plant.declared(method, t);
                        }
                    }
                });
    }

    /** The session the current call works for; null outside waiter calls. */
    public static JobContainable getSession() {
        return Plant.currentSession();
    }

    /**
     * A value of the current call's environment; on a consumer's own threads, values the
     * consumer registered (Consumer.registerEnv) are seen too.
     */
    public static Object getEnv(String name) {
        Object value = Plant.environment().get(name);

        if (value == null && !Plant.environment().containsKey(name) && Plant.currentSession() == null) {
            value = Consumer.getDefaultConsumer().getEnv(name);
        }

        return value;
    }

    /** Sets a value in the current call's environment (kept until deregistered or the call ends). */
    public static void registerEnv(String name, Object value) {
        Plant.environment().put(name, value);
    }

    public static void deregisterEnv(String name) {
        Plant.environment().remove(name);
    }
}
