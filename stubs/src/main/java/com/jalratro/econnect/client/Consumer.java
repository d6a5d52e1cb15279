// Stand-in for com.jalratro.econnect.client.Consumer, written for this project from its callers; not the original library.
package com.jalratro.econnect.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client end: opens sessions with services, keeps the default session and an environment of
 * named values shared by the client's code.
 */
public class Consumer {

    public static final int CONNECTED = 0;
    public static final int DISCONNECTED = 1;
    public static final int CLOSED = 2;

    private static Consumer defaultConsumer;

    private volatile ClientSession session;
    private final Map<String, Object> environment = new ConcurrentHashMap<String, Object>();
    private final List<ConsumerListener> listeners = new CopyOnWriteArrayList<ConsumerListener>();

    public static synchronized Consumer getDefaultConsumer() {
        if (defaultConsumer == null) {
            defaultConsumer = new Consumer();
        }

        return defaultConsumer;
    }

    /**
     * Opens a session with the service at host/port (defaults 127.0.0.1:7001); properties
     * application and family describe this client. The session becomes the default one.
     */
    public ClientSession connect(Properties arguments) throws IOException {
        String host = arguments.getProperty("host", "127.0.0.1").trim();
        int port;

        try {
            port = Integer.parseInt(arguments.getProperty("port", "7001").trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad port: " + arguments.getProperty("port"));
        }

        Properties hello = new Properties();

        hello.setProperty("application", arguments.getProperty("application", ""));
        hello.setProperty("family", arguments.getProperty("family", ""));
        hello.setProperty("locale", Locale.getDefault().toString());

        ClientSession s = ClientSession.open(arguments.getProperty("application", "default"),
                new InetSocketAddress(host, port), hello);

        s.setConsumer(this);
        session = s;
        fire(s, CONNECTED);
        return s;
    }

    /**
     * Opens another session, named {@code name}, with the service at host/port of the
     * properties (as {@link #connect(Properties)}); the default session stays as it is.
     */
    public ClientSession connect(String name, Properties arguments) throws IOException {
        int port;

        try {
            port = Integer.parseInt(arguments.getProperty("port", "7001").trim());
        } catch (NumberFormatException e) {
            throw new IOException("Bad port: " + arguments.getProperty("port"));
        }

        Properties hello = new Properties();

        hello.setProperty("application", arguments.getProperty("application", name == null ? "" : name));
        hello.setProperty("family", arguments.getProperty("family", ""));
        hello.setProperty("locale", Locale.getDefault().toString());

        ClientSession s = ClientSession.open(name,
                new InetSocketAddress(arguments.getProperty("host", "127.0.0.1").trim(), port), hello);

        s.setConsumer(this);
        fire(s, CONNECTED);
        return s;
    }

    /** Opens another session, named {@code name}, with the service at {@code address}. */
    public ClientSession connect(String name, InetSocketAddress address) throws IOException {
        Properties arguments = new Properties();

        arguments.setProperty("host", address.getHostString());
        arguments.setProperty("port", Integer.toString(address.getPort()));
        return connect(name, arguments);
    }

    /** The default session, or null. */
    public ClientSession getSession() {
        return session;
    }

    void sessionClosed(ClientSession s) {
        if (session == s) {
            session = null;
        }
        fire(s, CLOSED);
    }

    public Object getEnv(String name) {
        return environment.get(name);
    }

    /** Sets a named value; null removes it. */
    public void registerEnv(String name, Object value) {
        if (value == null) {
            environment.remove(name);
        } else {
            environment.put(name, value);
        }
    }

    public void deregisterEnv(String name) {
        environment.remove(name);
    }

    public void addListener(ConsumerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConsumerListener listener) {
        listeners.remove(listener);
    }

    void fire(ClientSession s, int kind) {
        for (ConsumerListener l : new ArrayList<ConsumerListener>(listeners)) {
            try {
                l.processConsumerEvent(s, kind);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
