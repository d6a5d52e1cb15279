// Part of the stand-in for com.jalratro.econnect (how waiters are found and run), written for this project; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.db.Database;
import com.jalratro.econnect.db.DatabasePool;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The runtime under WaiterFactory and TxUnit.
 * <p>
 * Lookup: an interface {@code a.b.intf.X} or {@code a.b.homeintf.XHome} is served by the class
 * {@code a.b.waiter.XWaiter}; {@code KernelPlugInHome} is served by the class named in the
 * service parameter {@code kernel_plug_in}.
 * <p>
 * Each thread that runs waiters has a scope: the session it works for, its stack of open
 * transactions and its environment (WaiterFactory.registerEnv). A call from a consumer, a task
 * run or a clerk starts a new scope ({@link #runFor}); calls between waiters share it.
 */
public final class Plant {

    private Plant() {
    }

    /** What a thread works for. */
    static final class Scope {
        final JobContainable session;
        final ArrayDeque<Transaction> transactions = new ArrayDeque<Transaction>();
        final HashMap<String, Object> environment = new HashMap<String, Object>();
        int depth;

        Scope(JobContainable session) {
            this.session = session;
        }
    }

    /** The connections of one transaction, one per data source. */
    static final class Transaction {
        final Scope scope;
        final Map<String, Database> connections = new LinkedHashMap<String, Database>();
        boolean rollback;
        /** No transaction (a TxMode 0 call that found none open): each statement commits at once. */
        final boolean autoCommit;

        Transaction(Scope scope) {
            this(scope, false);
        }

        Transaction(Scope scope, boolean autoCommit) {
            this.scope = scope;
            this.autoCommit = autoCommit;
        }

        Connection getConnection(String dataSource) throws SQLException {
            String[] source = resolveDataSource(scope.session, dataSource);
            String key = source[0] + "\u0000" + (source[1] == null ? "" : source[1]);
            Database d = connections.get(key);

            if (d == null) {
                d = new DatabasePool(source[0], source[1], source[2]).getTransactionConnection();
                d.setAutoCommit(autoCommit);
                connections.put(key, d);
            }

            return d;
        }

        void finish(boolean commit) throws SQLException {
            SQLException first = null;

            for (Database d : connections.values()) {
                try {
                    d.finishTransaction(commit);
                } catch (SQLException e) {
                    if (first == null) {
                        first = e;
                    }
                    // After a failed commit the others roll back.
                    commit = false;
                }
            }

            connections.clear();
            if (first != null) {
                throw first;
            }
        }
    }

    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<Scope>();

    /** Per-thread environment of threads that have no scope (e.g. a consumer's own threads). */
    private static final ThreadLocal<HashMap<String, Object>> LOOSE_ENVIRONMENT = new ThreadLocal<HashMap<String, Object>>() {
        @Override
        protected HashMap<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    // ------------------------------------------------------------------ scopes

    /**
     * Runs {@code body} in a fresh scope working for {@code session} (null: no session, as for
     * calls that a service makes into a consumer). The scope of the thread is restored after.
     */
    public static <T> T runFor(JobContainable session, Callable<T> body) throws Exception {
        Scope previous = SCOPE.get();

        SCOPE.set(new Scope(session));
        try {
            return body.call();
        } finally {
            Scope s = SCOPE.get();

            // Transactions left open (a waiter that threw past its frame) are rolled back.
            while (s != null && !s.transactions.isEmpty()) {
                try {
                    s.transactions.pop().finish(false);
                } catch (SQLException e) {
                    // ignored
                }
            }

            if (previous == null) {
                SCOPE.remove();
            } else {
                SCOPE.set(previous);
            }
        }
    }

    /**
     * Runs {@code body} in a fresh scope for {@code session} inside a transaction of its own,
     * committed when the body returns and rolled back when it throws or asked for rollback.
     */
    public static <T> T transact(JobContainable session, final Callable<T> body) throws Exception {
        return runFor(session, new Callable<T>() {
            public T call() throws Exception {
                Scope scope = SCOPE.get();
                Transaction own = new Transaction(scope);
                T result;

                scope.transactions.push(own);
                try {
                    result = body.call();
                } catch (Exception e) {
                    scope.transactions.remove(own);
                    own.finish(false);
                    throw e;
                }

                scope.transactions.remove(own);
                own.finish(!own.rollback);
                return result;
            }
        });
    }

    /** The session the current thread works for, or null. */
    public static JobContainable currentSession() {
        Scope s = SCOPE.get();

        return s == null ? null : s.session;
    }

    static Map<String, Object> environment() {
        Scope s = SCOPE.get();

        return s == null ? LOOSE_ENVIRONMENT.get() : s.environment;
    }

    static Transaction currentTransaction() {
        Scope s = SCOPE.get();

        return s == null ? null : s.transactions.peek();
    }

    // ------------------------------------------------------------------ data sources

    /**
     * {url, user, password} for a data source name: null or "" is the service's
     * default_data_source; a JDBC URL is used as it is; another name must be configured as the
     * service parameter data_source.&lt;name&gt;.
     */
    static String[] resolveDataSource(JobContainable session, String name) throws SQLException {
        if (name != null && name.trim().toLowerCase().startsWith("jdbc:")) {
            String user = null;
            String password = null;
            Service service = session == null ? null : session.getOwner();

            if (service != null && name.trim().equals(service.getParameters().getProperty("default_data_source", "").trim())) {
                user = service.getParameters().getProperty("default_data_source.user");
                password = service.getParameters().getProperty("default_data_source.password");
            }

            return new String[] { name.trim(), user, password };
        }

        Service service = session == null ? null : session.getOwner();

        if (service == null) {
            throw new SQLException("No service is serving this thread, so it has no data source.");
        }

        String prefix = (name == null || name.trim().length() == 0) ? "default_data_source"
                : "data_source." + name.trim();
        String url = service.getParameters().getProperty(prefix);

        if (url == null || url.trim().length() == 0) {
            throw new SQLException("Unknown data source: " + (name == null ? "(default)" : name));
        }

        return new String[] { url.trim(), service.getParameters().getProperty(prefix + ".user"),
                service.getParameters().getProperty(prefix + ".password") };
    }

    // ------------------------------------------------------------------ lookup

    /** The class that serves {@code type}. */
    public static Class<?> findWaiterClass(Class<?> type, JobContainable session) throws ClassNotFoundException {
        ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader()
                : Thread.currentThread().getContextClassLoader();

        if (type == KernelPlugInHome.class) {
            Service service = session == null ? null : session.getOwner();
            String name = service == null ? null : service.getParameters().getProperty("kernel_plug_in");

            if (name == null || name.trim().length() == 0) {
                return com.jalratro.econnect.waiter.KernelPlugInWaiter.class;
            }

            return Class.forName(name.trim(), true, loader);
        }

        String pkg = type.getPackage() == null ? "" : type.getPackage().getName();
        String simple = type.getSimpleName();
        String parent = pkg;
        int dot = pkg.lastIndexOf('.');
        String last = dot < 0 ? pkg : pkg.substring(dot + 1);

        if (last.equals("intf") || last.equals("homeintf")) {
            parent = dot < 0 ? "" : pkg.substring(0, dot);
        }
        if (last.equals("homeintf") && simple.endsWith("Home") && simple.length() > 4) {
            simple = simple.substring(0, simple.length() - 4);
        }

        String name = (parent.length() == 0 ? "" : parent + ".") + "waiter." + simple + "Waiter";

        return Class.forName(name, true, loader);
    }

    /** A new waiter that serves {@code type}. */
    public static Object newWaiter(Class<?> type, JobContainable session) throws Exception {
        Class<?> c = findWaiterClass(type, session);

        if (!type.isAssignableFrom(c)) {
            throw new ClassNotFoundException(c.getName() + " does not implement " + type.getName());
        }

        return c.getDeclaredConstructor().newInstance();
    }

    // ------------------------------------------------------------------ calls

    static int txMode(Method method) {
        TxMode mode = method.getAnnotation(TxMode.class);

        return mode == null ? 1 : mode.value();
    }

    /**
     * Calls {@code method} on {@code waiter} in the current scope with the method's transaction
     * mode. Exceptions are those of the waiter; a failed commit is reported as an exception the
     * method may throw.
     */
    public static Object invoke(Object waiter, Method method, Object[] arguments) throws Throwable {
        Scope scope = SCOPE.get();

        if (scope == null) {
            final Object w = waiter;
            final Method m = method;
            final Object[] a = arguments;
            final Throwable[] failure = new Throwable[1];
            Object r = runFor(null, new Callable<Object>() {
                public Object call() {
                    try {
                        return invoke(w, m, a);
                    } catch (Throwable t) {
                        failure[0] = t;
                        return null;
                    }
                }
            });

            if (failure[0] != null) {
                throw failure[0];
            }
            return r;
        }

        int mode = txMode(method);

        scope.depth++;
        try {
            return invokeInScope(scope, waiter, method, arguments, mode);
        } finally {
            scope.depth--;
        }
    }

    /**
     * True inside the outermost waiter call of the current scope, i.e. a call that came from a
     * consumer (or a task), not from another waiter.
     */
    public static boolean isOutermostCall() {
        Scope s = SCOPE.get();

        return s != null && s.depth <= 1;
    }

    private static Object invokeInScope(Scope scope, Object waiter, Method method, Object[] arguments, int mode)
            throws Throwable {
        Transaction own = null;

        if (mode == 2 || scope.transactions.isEmpty() || (mode == 1 && scope.transactions.peek().autoCommit)) {
            own = new Transaction(scope, mode == 0);
            scope.transactions.push(own);
        }

        Object result;

        try {
            if (!method.getDeclaringClass().isInstance(waiter)) {
                method = waiter.getClass().getMethod(method.getName(), method.getParameterTypes());
            }
            if (!java.lang.reflect.Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
                method.setAccessible(true);
            }
            result = method.invoke(waiter, arguments);
        } catch (InvocationTargetException e) {
            if (own != null) {
                scope.transactions.remove(own);
                try {
                    own.finish(false);
                } catch (SQLException e2) {
                    // the waiter's exception is the one to report
                }
            }
            throw e.getCause();
        } catch (Throwable t) {
            if (own != null) {
                scope.transactions.remove(own);
                try {
                    own.finish(false);
                } catch (SQLException e2) {
                    // ignored
                }
            }
            throw t;
        }

        if (own != null) {
            scope.transactions.remove(own);
            try {
                own.finish(!own.rollback);
            } catch (SQLException e) {
                throw declared(method, e);
            }
        }

        return result;
    }

    /** {@code t} as something {@code method} may throw. */
    public static Throwable declared(Method method, Throwable t) {
        if (t instanceof RuntimeException || t instanceof Error) {
            return t;
        }

        for (Class<?> c : method.getExceptionTypes()) {
            if (c.isInstance(t)) {
                return t;
            }
        }

        String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();

        for (Class<?> c : method.getExceptionTypes()) {
            if (c.isAssignableFrom(RemoteException.class)) {
                return new RemoteException(message, t);
            }
        }

        return new UndeclaredThrowableException(t, message);
    }

    // ------------------------------------------------------------------ calls from elsewhere

    /**
     * Runs {@code method} of a new waiter serving {@code type} as a call of its own for
     * {@code session}: a fresh scope, the method's transaction mode.
     */
    public static Object callFor(JobContainable session, Class<?> type, final Method method,
            final Object[] arguments) throws Throwable {
        final Object waiter = newWaiter(type, session);
        final Throwable[] failure = new Throwable[1];
        Object result = runFor(session, new Callable<Object>() {
            public Object call() {
                try {
                    return invoke(waiter, method, arguments);
                } catch (Throwable t) {
                    failure[0] = t;
                    return null;
                }
            }
        });

        if (failure[0] != null) {
            throw failure[0];
        }

        return result;
    }

    /** The interface a call from the other end of a connection names; it must be an intf interface. */
    public static Class<?> remoteInterface(String name) throws ClassNotFoundException {
        Class<?> c = loadClass(name);
        String pkg = c.getPackage() == null ? "" : c.getPackage().getName();

        if (!c.isInterface() || !(pkg.equals("intf") || pkg.endsWith(".intf"))) {
            throw new ClassNotFoundException(name + " is not an interface that may be called remotely.");
        }

        return c;
    }

    /** The method of {@code type} with the named parameter types. */
    public static Method remoteMethod(Class<?> type, String name, String[] parameterTypes)
            throws ClassNotFoundException, NoSuchMethodException {
        Class<?>[] types = new Class<?>[parameterTypes == null ? 0 : parameterTypes.length];

        for (int i = 0; i < types.length; i++) {
            types[i] = loadClass(parameterTypes[i]);
        }

        return type.getMethod(name, types);
    }

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        for (Class<?> c : new Class<?>[] { boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class, void.class }) {
            PRIMITIVES.put(c.getName(), c);
        }
    }

    static Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> c = PRIMITIVES.get(name);

        if (c != null) {
            return c;
        }

        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        if (loader != null) {
            try {
                return Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                // fall back
            }
        }

        return Class.forName(name, false, Plant.class.getClassLoader());
    }
}
