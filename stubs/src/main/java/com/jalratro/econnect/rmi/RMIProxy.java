// Stand-in for com.jalratro.econnect.rmi.RMIProxy, written for this project from its callers; not the original library.
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.plant.Plant;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes stubs: {@code new RMIProxy(session).newStub(X.class)} is an X whose calls run on the
 * waiter serving X at the other end of {@code session}, in that end's context and transaction,
 * and return its result with every VariantHolder and array argument copied back into the
 * caller's own objects.
 * <p>
 * From a consumer the call goes to the service; from a service, through a user's session, it
 * goes back to that consumer (e.g. a message listener); through a session that lives in the
 * service (a task's) it runs in-process.
 */
public class RMIProxy {

    private final Session session;

    public RMIProxy(Session session) {
        this.session = session;
    }

    /** A stub of the interface {@code type}. */
    public Object newStub(final Class<?> type) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException(type.getName() + " is not an interface.");
        }

        ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader()
                : RMIProxy.class.getClassLoader();

        return Proxy.newProxyInstance(loader, new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    String name = method.getName();

                    if (name.equals("equals")) {
                        return Boolean.valueOf(proxy == args[0]);
                    } else if (name.equals("hashCode")) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }

                    return "Stub of " + type.getName() + " on " + session;
                }

                if (session == null || !(session instanceof CallTarget)) {
                    throw Plant.declared(method, new RemoteException("No session to call through."));
                }

                try {
                    return ((CallTarget) session).call(type, method, args == null ? new Object[0] : args);
                } catch (Throwable t) {
                    throw Plant.declared(method, t);
                }
            }
        });
    }
}
