// Stand-in for com.jalratro.econnect.client.ClientSession, written for this project from its callers; not the original library.
package com.jalratro.econnect.client;

import com.jalratro.econnect.plant.Plant;
import com.jalratro.econnect.rmi.CallTarget;
import com.jalratro.econnect.rmi.Channel;
import com.jalratro.econnect.session.Context;
import com.jalratro.econnect.session.Session;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/**
 * The consumer's side of a session with a service. Calls through {@code new RMIProxy(session)}
 * go to the service; calls the service makes back into this consumer (listeners) run here, on
 * the waiter a.b.waiter.XWaiter of the interface a.b.intf.X.
 */
public class ClientSession implements Session, CallTarget {

    /** Milliseconds to wait for a connection and its hand-shake. */
    static final int CONNECT_TIMEOUT = 15000;

    private final String name;
    private final Channel channel;
    private final Context context;
    private final String serviceName;
    private final String serverName;
    private final String family;
    private volatile boolean closing;
    private volatile Consumer consumer;

    private ClientSession(String name, Channel channel, Properties welcome, String family) {
        this.family = family == null ? "" : family;
        this.name = name;
        this.channel = channel;
        this.context = new Context(welcome.getProperty("session"));
        this.serviceName = welcome.getProperty("service", "");
        this.serverName = welcome.getProperty("server", "");
    }

    /**
     * Connects to the service at {@code address}. {@code hello} carries application, family
     * and, for a peer service, link (&lt;service&gt;@&lt;server&gt; of the caller).
     */
    public static ClientSession open(String name, InetSocketAddress address, Properties hello) throws IOException {
        Socket socket = new Socket();

        try {
            socket.connect(address, CONNECT_TIMEOUT);
        } catch (IOException e) {
            socket.close();
            throw new IOException("Cannot connect to " + address.getHostString() + ":" + address.getPort() + ": "
                    + e.getMessage(), e);
        }

        Channel channel = new Channel(socket);
        Object answer;

        try {
            channel.writeGreeting(hello);
            answer = channel.readGreeting(CONNECT_TIMEOUT);
        } catch (IOException e) {
            channel.close();
            throw e;
        }

        if (!(answer instanceof Properties)) {
            channel.close();
            throw new IOException("The other end is not a service.");
        }

        Properties welcome = (Properties) answer;

        if (welcome.getProperty("error") != null) {
            channel.close();
            throw new IOException(welcome.getProperty("error"));
        }

        final ClientSession session = new ClientSession(name, channel, welcome, hello.getProperty("family"));

        channel.start(new Channel.Handler() {
            public Object handle(String interfaceName, String methodName, String[] parameterTypes,
                    Object[] arguments) throws Throwable {
                Class<?> type = Plant.remoteInterface(interfaceName);
                Method method = Plant.remoteMethod(type, methodName, parameterTypes);

                return Plant.callFor(null, type, method, arguments);
            }

            public void closed(Channel c) {
                session.lost();
            }
        });

        return session;
    }

    void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    private void lost() {
        Consumer c = consumer;

        // A close on purpose has told the consumer already.
        if (c != null && !closing) {
            c.fire(this, Consumer.DISCONNECTED);
        }
    }

    public String getFamily() {
        return family;
    }

    public Channel getChannel() {
        return channel;
    }

    public Context getContext() {
        return context;
    }

    public Object call(Class<?> type, Method method, Object[] arguments) throws Throwable {
        return channel.call(type, method, arguments, 0L);
    }

    public boolean isClosed() {
        return channel.isClosed();
    }

    public void close(boolean force) {
        closing = true;
        channel.close();

        Consumer c = consumer;

        if (c != null) {
            c.sessionClosed(this);
        }
    }

    /** Runs {@code clerk} on a thread of its own. */
    public void launchClerk(Runnable clerk) {
        Thread t = new Thread(clerk, "econnect-clerk-" + name);

        t.setDaemon(true);
        t.start();
    }

    @Override
    public String toString() {
        return "session " + context.getSessionId() + " with " + serviceName + "@" + serverName;
    }
}
