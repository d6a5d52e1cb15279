// Stand-in for the connection under com.jalratro.econnect sessions (what ServerSession.getChannel() answers), written for this project from its callers; not the original library.
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.session.RemoteException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One socket between a consumer and a service. Both ends may call the other: every message is a
 * length-prefixed block holding one Java-serialized {@link Message}; a reader thread per end
 * hands incoming calls to a worker pool and completes the pending calls of this end when their
 * results arrive. Properties describe the connection: remoteAddress, remotePort (Integer),
 * localAddress, localPort (Integer).
 */
public final class Channel {

    /** Runs a call that arrived from the other end. */
    public interface Handler {
        /**
         * Runs the call and returns the result; the arguments array afterwards holds the
         * arguments in their final state (their out-values are sent back).
         */
        Object handle(String interfaceName, String methodName, String[] parameterTypes,
                Object[] arguments) throws Throwable;

        /** The connection is gone (closed by either end or lost). */
        void closed(Channel channel);
    }

    /** What travels between the two ends. */
    static final class Message implements Serializable {
        private static final long serialVersionUID = 1L;

        static final int CALL = 1;
        static final int RESULT = 2;
        static final int CLOSE = 3;

        int kind;
        long id;
        String interfaceName;
        String methodName;
        String[] parameterTypes;
        Object[] arguments;
        Object result;
        Throwable failure;
        java.util.Locale locale;
    }

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "econnect-call-" + THREAD_NUMBER.incrementAndGet());

            t.setDaemon(true);
            return t;
        }
    });

    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();
    private final Map<Long, CompletableFuture<Message>> pending = new ConcurrentHashMap<Long, CompletableFuture<Message>>();
    private final AtomicLong nextId = new AtomicLong();
    private volatile Handler handler;
    private final AtomicLong framesSent = new AtomicLong();
    private final AtomicLong framesReceived = new AtomicLong();
    private volatile long lastSentAt;
    private volatile long lastReceivedAt;
    private volatile boolean closed;
    private Thread reader;

    public Channel(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        InetAddress local = socket.getLocalAddress();

        properties.put("remoteAddress", remote.getAddress().getHostAddress());
        properties.put("remotePort", Integer.valueOf(remote.getPort()));
        properties.put("localAddress", local.getHostAddress());
        properties.put("localPort", Integer.valueOf(socket.getLocalPort()));
    }

    private Channel(String address, int port) {
        socket = null;
        input = null;
        output = null;
        properties.put("remoteAddress", address);
        properties.put("remotePort", Integer.valueOf(0));
        properties.put("localAddress", address);
        properties.put("localPort", Integer.valueOf(port));
        properties.put("local", Boolean.TRUE);
    }

    /**
     * The channel of a session that lives inside a service (a task's, the service's own): no
     * socket; both addresses are the service's.
     */
    public static Channel local(String address, int port) {
        return new Channel(address, port);
    }

    /** True for the channel of a session that lives inside a service. */
    public boolean isLocal() {
        return socket == null;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public boolean isClosed() {
        return closed;
    }

    // ------------------------------------------------------------------ hand-shake

    /** Sends one object before {@link #start}, used by the opening hand-shake. */
    public void writeGreeting(Serializable greeting) throws IOException {
        writeBlock(serialize(greeting));
    }

    /** Reads one object before {@link #start}, used by the opening hand-shake. */
    public Object readGreeting(int timeoutMillis) throws IOException {
        int old = socket.getSoTimeout();

        socket.setSoTimeout(timeoutMillis);
        try {
            return deserialize(readBlock());
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            socket.setSoTimeout(old);
        }
    }

    /** Starts reading calls and results; incoming calls go to {@code handler}. */
    public synchronized void start(Handler handler) {
        this.handler = handler;
        reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "econnect-channel-" + properties.get("remoteAddress") + ":" + properties.get("remotePort"));
        reader.setDaemon(true);
        reader.start();
    }

    // ------------------------------------------------------------------ calls

    /**
     * Calls {@code method} of the waiter that serves {@code type} at the other end, waits at most
     * {@code timeoutMillis} (0: no limit) and copies every VariantHolder and array argument back
     * into the caller's own objects.
     */
    public Object call(Class<?> type, Method method, Object[] arguments, long timeoutMillis)
            throws Throwable {
        if (closed || socket == null) {
            throw new RemoteException("The connection has been closed.");
        }

        Message m = new Message();

        m.kind = Message.CALL;
        m.id = nextId.incrementAndGet();
        m.interfaceName = type.getName();
        m.methodName = method.getName();
        m.locale = CallLocale.get();

        Class<?>[] types = method.getParameterTypes();

        m.parameterTypes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            m.parameterTypes[i] = types[i].getName();
        }
        m.arguments = arguments == null ? new Object[0] : arguments;

        CompletableFuture<Message> future = new CompletableFuture<Message>();

        pending.put(Long.valueOf(m.id), future);

        Message reply;

        try {
            send(m);
            reply = timeoutMillis > 0 ? future.get(timeoutMillis, TimeUnit.MILLISECONDS)
                    : future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RemoteException("The call was interrupted.", e);
        } catch (TimeoutException e) {
            throw new RemoteException("The call timed out.", e);
        } catch (ExecutionException e) {
            throw e.getCause();
        } finally {
            pending.remove(Long.valueOf(m.id));
        }

        copyBack(m.arguments, reply.arguments);

        if (reply.failure != null) {
            throw reply.failure;
        }

        return reply.result;
    }

    /** Copies out-values of {@code returned} into the caller's own {@code original} objects. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void copyBack(Object[] original, Object[] returned) {
        if (original == null || returned == null) {
            return;
        }

        for (int i = 0; i < original.length && i < returned.length; i++) {
            Object o = original[i];
            Object r = returned[i];

            if (o == null || r == null || o == r) {
                continue;
            }

            if (o instanceof com.jalratro.econnect.dataformat.VariantHolder
                    && r instanceof com.jalratro.econnect.dataformat.VariantHolder) {
                ((com.jalratro.econnect.dataformat.VariantHolder) o).value =
                        ((com.jalratro.econnect.dataformat.VariantHolder) r).value;
            } else if (o.getClass().isArray() && o.getClass() == r.getClass()) {
                System.arraycopy(r, 0, o, 0,
                        Math.min(java.lang.reflect.Array.getLength(o), java.lang.reflect.Array.getLength(r)));
            }
        }
    }

    /** Only VariantHolder and array arguments travel back; the others are replaced by null. */
    static Object[] outArguments(Object[] arguments) {
        if (arguments == null) {
            return null;
        }

        Object[] out = new Object[arguments.length];

        for (int i = 0; i < arguments.length; i++) {
            Object a = arguments[i];

            if (a instanceof com.jalratro.econnect.dataformat.VariantHolder
                    || (a != null && a.getClass().isArray())) {
                out[i] = a;
            }
        }

        return out;
    }

    // ------------------------------------------------------------------ closing

    /** Closes the connection; pending calls of this end fail with RemoteException. */
    public void close() {
        if (closed) {
            return;
        }

        if (socket == null) {
            shutdown();
            return;
        }

        try {
            Message m = new Message();

            m.kind = Message.CLOSE;
            send(m);
        } catch (Throwable e) {
            // the other end may already be gone
        }

        shutdown();
    }

    private void shutdown() {
        synchronized (this) {
            if (closed) {
                return;
            }

            closed = true;
        }

        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // ignored
        }

        List<CompletableFuture<Message>> waiting = new ArrayList<CompletableFuture<Message>>(pending.values());

        pending.clear();
        for (CompletableFuture<Message> f : waiting) {
            f.completeExceptionally(new RemoteException("The connection has been closed."));
        }

        Handler h = handler;

        if (h != null) {
            try {
                h.closed(this);
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    // ------------------------------------------------------------------ reading

    private void readLoop() {
        try {
            while (!closed) {
                byte[] block = readBlock();
                Message m;

                try {
                    m = (Message) deserialize(block);
                } catch (ClassNotFoundException e) {
                    // A result we cannot read still has to release its caller.
                    continue;
                }

                if (m.kind == Message.CALL) {
                    final Message call = m;

                    WORKERS.execute(new Runnable() {
                        public void run() {
                            serve(call);
                        }
                    });
                } else if (m.kind == Message.RESULT) {
                    CompletableFuture<Message> f = pending.get(Long.valueOf(m.id));

                    if (f != null) {
                        f.complete(m);
                    }
                } else if (m.kind == Message.CLOSE) {
                    break;
                }
            }
        } catch (EOFException e) {
            // the other end closed the socket
        } catch (IOException e) {
            // connection lost
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            shutdown();
        }
    }

    private void serve(Message call) {
        Message reply = new Message();

        reply.kind = Message.RESULT;
        reply.id = call.id;

        java.util.Locale previous = CallLocale.get();

        try {
            if (call.locale != null) {
                CallLocale.set(call.locale);
            }
            reply.result = handler.handle(call.interfaceName, call.methodName, call.parameterTypes,
                    call.arguments);
        } catch (Throwable t) {
            reply.failure = t;
        } finally {
            CallLocale.set(previous);
        }

        reply.arguments = outArguments(call.arguments);

        try {
            send(reply);
        } catch (IOException e) {
            // connection lost; the reader ends the channel
        } catch (Throwable e) {
            // Something in the reply cannot be sent: send the failure as text instead.
            Message plain = new Message();

            plain.kind = Message.RESULT;
            plain.id = call.id;
            plain.failure = new RemoteException(String.valueOf(
                    reply.failure != null ? describe(reply.failure) : describe(e)));
            try {
                send(plain);
            } catch (Throwable e2) {
                // ignored
            }
        }
    }

    private static String describe(Throwable t) {
        String s = t.getMessage();

        return s == null || s.length() == 0 ? t.getClass().getName() : s;
    }

    // ------------------------------------------------------------------ blocks

    private void send(Message m) throws IOException {
        byte[] block = serialize(m);

        writeBlock(block);
    }

    private void writeBlock(byte[] block) throws IOException {
        synchronized (output) {
            output.writeInt(block.length);
            output.write(block);
            output.flush();
        }
        framesSent.incrementAndGet();
        lastSentAt = System.currentTimeMillis();
    }

    private byte[] readBlock() throws IOException {
        int length = input.readInt();

        if (length < 0) {
            throw new IOException("Malformed message.");
        }

        byte[] block = new byte[length];

        input.readFully(block);
        framesReceived.incrementAndGet();
        lastReceivedAt = System.currentTimeMillis();
        return block;
    }

    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buffer);

        out.writeObject(o);
        out.close();
        return buffer.toByteArray();
    }

    static Object deserialize(byte[] block) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(block));

        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /** Resolves classes through the context class loader first (tests, embedded servers). */
    private static final class LoaderObjectInputStream extends ObjectInputStream {
        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            if (loader != null) {
                try {
                    return Class.forName(desc.getName(), false, loader);
                } catch (ClassNotFoundException e) {
                    // fall back
                }
            }

            return super.resolveClass(desc);
        }
    }

    /** Calls of this end still waiting for their answer. */
    public int getPendingCount() {
        return pending.size();
    }

    /** Messages sent through this channel. */
    public long getFramesSent() {
        return framesSent.get();
    }

    /** Messages received through this channel. */
    public long getFramesReceived() {
        return framesReceived.get();
    }

    /** When the last message was sent (0: never). */
    public long getLastSentAt() {
        return lastSentAt;
    }

    /** When the last message was received (0: never). */
    public long getLastReceivedAt() {
        return lastReceivedAt;
    }
}
