// Stand-in for com.jalratro.econnect.server.ServerSession, written for this project from its callers; not the original library.
package com.jalratro.econnect.server;

import com.jalratro.econnect.plant.Plant;
import com.jalratro.econnect.rmi.CallTarget;
import com.jalratro.econnect.rmi.Channel;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.JobContainable;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.waiter.RMIDescriber;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The service's side of a session: a consumer's connection (with a channel), a peer service's
 * link, or a session that lives in the service (its own, a task's; local channel).
 */
public class ServerSession implements Session, JobContainable, CallTarget {

    /** Default wait for a call into a consumer when no deadline is set in the transient zone. */
    static final long DEFAULT_CALLBACK_TIMEOUT = 60000L;

    private final Service owner;
    private final Channel channel;
    private final Context context;
    private final String family;
    private final String application;
    private final boolean serviceLink;
    private final Date created = new Date();
    private volatile Date lastActive = new Date();
    private volatile boolean traced;
    private volatile boolean closed;

    /** A call running now. */
    public static final class Call {
        private static final AtomicLong NUMBER = new AtomicLong();

        private final String id = "H" + NUMBER.incrementAndGet();
        private final Thread thread;
        private final String interfaceName;
        private final String methodName;
        private final String description;
        private final Date started = new Date();

        Call(Thread thread, String interfaceName, String methodName, String description) {
            this.thread = thread;
            this.interfaceName = interfaceName;
            this.methodName = methodName;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getInterfaceName() {
            return interfaceName;
        }

        public String getMethodName() {
            return methodName;
        }

        public String getDescription() {
            return description;
        }

        public Date getStarted() {
            return started;
        }

        public void interrupt() {
            thread.interrupt();
        }
    }

    /** Calls running now, by thread. */
    private final Map<Thread, Call> running = new ConcurrentHashMap<Thread, Call>();

    ServerSession(Service owner, String id, Channel channel, String application, String family,
            boolean serviceLink) {
        this.owner = owner;
        this.channel = channel;
        this.context = new Context(id);
        this.application = application == null ? "" : application;
        this.family = family == null ? "" : family;
        this.serviceLink = serviceLink;
    }

    public Context getContext() {
        return context;
    }

    public Service getOwner() {
        return owner;
    }

    /** The family the consumer gave when it connected (e.g. "workbench"). */
    public String getFamily() {
        return family;
    }

    public boolean isServiceLink() {
        return serviceLink;
    }

    /** The connection; properties remoteAddress, remotePort, localAddress, localPort. */
    public Channel getChannel() {
        return channel;
    }

    public String getId() {
        return context.getSessionId();
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public boolean isTraced() {
        return traced;
    }

    public void setTraced(boolean traced) {
        this.traced = traced;
    }

    /** The calls running now. */
    public List<Call> getRunningCalls() {
        return new ArrayList<Call>(running.values());
    }

    /** Interrupts the calls running now; returns how many. */
    public int interruptCalls() {
        int n = 0;

        for (Call c : running.values()) {
            c.interrupt();
            n++;
        }

        return n;
    }

    public boolean isClosed() {
        return closed || channel.isClosed();
    }

    public void close(boolean force) {
        if (closed) {
            return;
        }

        closed = true;
        if (!force) {
            long until = System.currentTimeMillis() + 2000L;

            while (!running.isEmpty() && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        channel.close();
        owner.sessionClosed(this);
    }

    /** Runs {@code clerk} on a thread of its own, working for this session. */
    public void launchClerk(final Runnable clerk) {
        owner.activeClerks.incrementAndGet();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Plant.runFor(ServerSession.this, new Callable<Object>() {
                        public Object call() {
                            clerk.run();
                            return null;
                        }
                    });
                } catch (Throwable e) {
                    owner.log("Clerk of session " + getId() + " failed: " + e, true);
                } finally {
                    owner.activeClerks.decrementAndGet();
                }
            }
        }, "econnect-clerk-" + getId());

        t.setDaemon(true);
        t.start();
    }

    /**
     * A call through this session: into the consumer at the other end of the channel, or
     * in-process for a session that lives in the service. The wait for a consumer is the
     * deadline (a Date) the current thread put into the service's transient zone, or one minute.
     */
    public Object call(Class<?> type, Method method, Object[] arguments) throws Throwable {
        if (channel.isLocal()) {
            return serve(type, method, arguments);
        }

        long timeout = DEFAULT_CALLBACK_TIMEOUT;
        Object deadline = owner.getTransientZone().get(Thread.currentThread());

        if (deadline instanceof Date) {
            timeout = Math.max(1L, ((Date) deadline).getTime() - System.currentTimeMillis());
        }

        return channel.call(type, method, arguments, timeout);
    }

    /** Runs a call that came from the other end of the channel (or through a local session). */
    Object serve(Class<?> type, Method method, Object[] arguments) throws Throwable {
        if (closed) {
            throw new RemoteException("The session has been closed.");
        }
        if (!channel.isLocal() && !owner.isAccepting()) {
            throw new RemoteException("The service " + owner.getName() + " is not running.");
        }

        Thread me = Thread.currentThread();
        String description = describe(type, method, arguments);

        lastActive = new Date();
        running.put(me, new Call(me, type.getName(), method.getName(), description));
        if (traced) {
            owner.log("[" + getId() + "] " + description, false);
        }

        try {
            return Plant.callFor(this, type, method, arguments);
        } finally {
            running.remove(me);
            lastActive = new Date();
        }
    }

    /** Describer class (or null) per interface. */
    private static final Map<Class<?>, Object> DESCRIBERS = new ConcurrentHashMap<Class<?>, Object>();

    private static final Object NONE = new Object();

    private String describe(Class<?> type, Method method, Object[] arguments) {
        String text = type.getSimpleName() + "." + method.getName();
        Object describer = DESCRIBERS.get(type);

        if (describer == null) {
            describer = NONE;
            try {
                String pkg = type.getPackage() == null ? "" : type.getPackage().getName();
                int dot = pkg.lastIndexOf('.');
                String name = (dot < 0 ? "" : pkg.substring(0, dot) + ".") + "waiter." + type.getSimpleName()
                        + "Describer";
                Class<?> c = Class.forName(name, true, type.getClassLoader());

                if (RMIDescriber.class.isAssignableFrom(c)) {
                    describer = c;
                }
            } catch (Throwable e) {
                // no describer
            }
            DESCRIBERS.put(type, describer);
        }

        if (describer instanceof Class) {
            try {
                String s = ((RMIDescriber) ((Class<?>) describer).getDeclaredConstructor().newInstance())
                        .describe(type.getName(), method.getName(), arguments);

                if (s != null) {
                    text += " " + s;
                }
            } catch (Throwable e) {
                // a describer that fails adds nothing
            }
        }

        return text;
    }

    /** Handler of calls that arrive through the channel. */
    Channel.Handler handler() {
        return new Channel.Handler() {
            public Object handle(String interfaceName, String methodName, String[] parameterTypes,
                    Object[] arguments) throws Throwable {
                Class<?> type = Plant.remoteInterface(interfaceName);
                Method method = Plant.remoteMethod(type, methodName, parameterTypes);

                return serve(type, method, arguments);
            }

            public void closed(Channel c) {
                closed = true;
                owner.sessionClosed(ServerSession.this);
            }
        };
    }

    @Override
    public String toString() {
        return "session " + getId() + " of " + owner.getName();
    }
}
