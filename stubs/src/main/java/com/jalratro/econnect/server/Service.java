// Stand-in for com.jalratro.econnect.server.Service, written for this project from its callers; not the original library.
package com.jalratro.econnect.server;

import com.jalratro.econnect.client.ClientSession;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DatabasePool;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.plant.Plant;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.Channel;
import com.jalratro.econnect.session.Session;
import com.jalratro.econnect.util.ApplicationGlobal;
import com.jalratro.econnect.util.ResourceLocater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One service of a {@link Server}: a listening socket, its sessions, its data source, its kernel
 * plug-in (KernelPlugInHome, the class in parameter kernel_plug_in), a regular check-up and its
 * tasks. Parameters are the configuration keys service.&lt;name&gt;.* without that prefix.
 */
public class Service {

    public static final String STOPPED = "STOPPED";
    public static final String RUNNING = "RUNNING";
    public static final String PAUSED = "PAUSED";
    public static final String FAILED = "FAILED";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Server owner;
    private final String name;
    private final Properties parameters;

    /** Always empty: the stand-in grants no licensed attribute. */
    private final Properties license = new Properties();

    private final Map<String, ServerSession> sessions = new ConcurrentHashMap<String, ServerSession>();
    private final Hashtable<Object, Object> transientZone = new Hashtable<Object, Object>();
    private final Map<String, ClientSession> links = new ConcurrentHashMap<String, ClientSession>();
    private final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
    private final Map<String, String> taskStates = new ConcurrentHashMap<String, String>();
    final AtomicInteger activeClerks = new AtomicInteger();
    private final List<ScheduledFuture<?>> schedules = new ArrayList<ScheduledFuture<?>>();

    private volatile String state = STOPPED;
    private volatile String lastMessage = "";
    private ServerSocket serverSocket;
    private Thread acceptor;
    private ScheduledExecutorService scheduler;
    private ServerSession serviceSession;
    private Date started;

    Service(Server owner, String name, Properties parameters) {
        this.owner = owner;
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    /** The server running this service. */
    public Server getOwner() {
        return owner;
    }

    /** The service's configuration (default_data_source, port, tasks ...). */
    public Properties getParameters() {
        return parameters;
    }

    /**
     * The licence of this service: always an empty Properties in the stand-in (no id, edition,
     * attributes or expiry). It is never filled from a file, setting or property.
     */
    public Properties getLicense() {
        return license;
    }

    /** Sessions of consumers and links, by session id (the topic SVR_SSN_ID of SYS_SESSION). */
    public Map<String, ServerSession> getSessions() {
        return Collections.unmodifiableMap(sessions);
    }

    /**
     * Values that calls of this service share for a short time; callers put a deadline (Date)
     * under their thread before calling into a consumer, which bounds the wait.
     */
    public Hashtable<Object, Object> getTransientZone() {
        return transientZone;
    }

    public String getState() {
        return state;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Date getStarted() {
        return started;
    }

    /** The address the service listens on. */
    public String getAddress() {
        return parameters.getProperty("address", "127.0.0.1").trim();
    }

    /** The port the service listens on (the real one once started, also when configured as 0). */
    public int getPort() {
        ServerSocket s = serverSocket;

        if (s != null && s.isBound() && !s.isClosed()) {
            return s.getLocalPort();
        }

        try {
            return Integer.parseInt(parameters.getProperty("port", "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean isAccepting() {
        return RUNNING.equals(state);
    }

    /** Writes a line to the server's log. */
    public void log(String message, boolean error) {
        owner.log(name, message, error);
    }

    /** Names of the tasks with their states (IDLE, RUNNING, FAILED: message). */
    public Map<String, String> getTaskStates() {
        return new LinkedHashMap<String, String>(taskStates);
    }

    // ------------------------------------------------------------------ links

    /**
     * A session with the peer service "&lt;service&gt;@&lt;server&gt;" configured as
     * link.&lt;service&gt;@&lt;server&gt;=host:port (the peer must list this service the same
     * way); null when none is configured or the peer cannot be reached.
     */
    public Session getLink(String peer) {
        String address = parameters.getProperty("link." + peer);

        if (address == null || address.trim().length() == 0) {
            return null;
        }

        ClientSession s = links.get(peer);

        if (s != null && !s.isClosed()) {
            return s;
        }

        try {
            String a = address.trim();
            int colon = a.lastIndexOf(':');
            String host = a.substring(0, colon);
            int port = Integer.parseInt(a.substring(colon + 1).trim());
            Properties hello = new Properties();

            hello.setProperty("application", "service");
            hello.setProperty("family", "link");
            hello.setProperty("link", name + "@" + owner.getName());
            s = ClientSession.open(peer, new InetSocketAddress(host, port), hello);
            links.put(peer, s);
            return s;
        } catch (Exception e) {
            log("Link to " + peer + " failed: " + e.getMessage(), true);
            return null;
        }
    }

    /** Calls sent through the open link with {@code peer} still waiting for their answer. */
    public int getLinkJobs(String peer) {
        ClientSession s = links.get(peer);

        return s == null || s.isClosed() ? 0 : s.getChannel().getPendingCount();
    }

    /** Clerks (ServerSession.launchClerk) of this service still running. */
    public int getActiveClerks() {
        return activeClerks.get();
    }

    /** True when the link with {@code peer} is open. */
    public boolean hasOpenLink(String peer) {
        ClientSession s = links.get(peer);

        return s != null && !s.isClosed();
    }

    // ------------------------------------------------------------------ life cycle

    /**
     * Opens the data source (creating the schema from init_sql when the database has no table
     * SYS_PARAMETER), calls KernelPlugInHome.initializeService, starts listening, publishes
     * ApplicationGlobal "SERVICE.&lt;name&gt;.PORT_NO", then the check-up and the tasks.
     */
    public synchronized void start() throws Exception {
        if (RUNNING.equals(state) || PAUSED.equals(state)) {
            return;
        }

        try {
            serviceSession = new ServerSession(this, newSessionId(), Channel.local(getAddress(), getPort()),
                    "service", "service", false);
            initializeDatabase();
            initializeKernel();

            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(getAddress()), getPort()));

            state = RUNNING;
            started = new Date();
            acceptor = new Thread(new Runnable() {
                public void run() {
                    acceptLoop(serverSocket);
                }
            }, "econnect-service-" + name);
            acceptor.setDaemon(true);
            acceptor.start();

            ApplicationGlobal.set("SERVICE." + name + ".PORT_NO", Integer.valueOf(serverSocket.getLocalPort()));
            startSchedules();
            log("Service started on " + getAddress() + ":" + serverSocket.getLocalPort() + ".", false);
        } catch (Exception e) {
            state = FAILED;
            lastMessage = e.getMessage() == null ? e.toString() : e.getMessage();
            log("Service failed to start: " + lastMessage, true);
            closeSocket();
            throw e;
        }
    }

    /** Stops accepting calls from consumers; sessions stay open. */
    public synchronized void pause() {
        if (RUNNING.equals(state)) {
            state = PAUSED;
            log("Service paused.", false);
        }
    }

    public synchronized void resume() {
        if (PAUSED.equals(state)) {
            state = RUNNING;
            log("Service resumed.", false);
        }
    }

    /** Stops the tasks, closes every session and the listening socket. */
    public synchronized void close() {
        if (STOPPED.equals(state)) {
            return;
        }

        state = STOPPED;
        stopSchedules();
        closeSocket();
        for (ServerSession s : new ArrayList<ServerSession>(sessions.values())) {
            s.close(true);
        }
        for (ClientSession s : links.values()) {
            s.close(true);
        }
        links.clear();
        closePools();
        ApplicationGlobal.set("SERVICE." + name + ".PORT_NO", null);
        log("Service closed.", false);
    }

    /** Closes the idle connections of the service's data sources (an H2 file is let go). */
    private void closePools() {
        for (String k : parameters.stringPropertyNames()) {
            if ((k.equals("default_data_source") || k.startsWith("data_source.")) && !k.endsWith(".user")
                    && !k.endsWith(".password")) {
                String url = parameters.getProperty(k, "").trim();

                if (url.length() > 0) {
                    new DatabasePool(url, parameters.getProperty(k + ".user"), parameters.getProperty(k + ".password"))
                            .clear();
                }
            }
        }
    }

    private void closeSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    void sessionClosed(ServerSession session) {
        sessions.remove(session.getId(), session);
    }

    static String newSessionId() {
        byte[] b = new byte[8];

        RANDOM.nextBytes(b);

        StringBuilder sb = new StringBuilder();

        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }

        return sb.toString();
    }

    // ------------------------------------------------------------------ database

    /** Runs the init_sql scripts when the default data source has no table SYS_PARAMETER yet. */
    private void initializeDatabase() throws Exception {
        String script = parameters.getProperty("init_sql", "").trim();

        if (script.length() == 0) {
            return;
        }

        Plant.transact(serviceSession, new Callable<Object>() {
            public Object call() throws Exception {
                Connection c = com.jalratro.econnect.plant.TxUnit.getConnection();

                if (hasTable(c, "SYS_PARAMETER")) {
                    return null;
                }

                log("Creating the database from " + script + ".", false);

                String[] files = script.split(",");

                for (String f : files) {
                    f = f.trim();
                    if (f.length() == 0) {
                        continue;
                    }

                    InputStream in = ResourceLocater.loadStream(f);

                    if (in == null) {
                        in = Service.class.getClassLoader().getResourceAsStream(f);
                    }
                    if (in == null) {
                        throw new IOException("SQL script not found: " + f);
                    }

                    runScript(c, in, f);
                }

                return null;
            }
        });
    }

    private static boolean hasTable(Connection c, String table) throws SQLException {
        ResultSet rs = c.getMetaData().getTables(null, null, table, null);

        try {
            if (rs.next()) {
                return true;
            }
        } finally {
            rs.close();
        }

        rs = c.getMetaData().getTables(null, null, table.toLowerCase(), null);
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /** Statements end with ';' at the end of a line. */
    static void runScript(Connection c, InputStream in, String name) throws IOException, SQLException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder sql = new StringBuilder();
        Statement st = c.createStatement();
        int lineNumber = 0;
        int startLine = 1;
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (sql.length() == 0) {
                    if (line.trim().length() == 0) {
                        continue;
                    }
                    startLine = lineNumber;
                }

                String trimmed = line.replaceAll("\\s+$", "");

                if (trimmed.endsWith(";")) {
                    sql.append(trimmed, 0, trimmed.length() - 1);
                    execute(st, sql.toString(), name, startLine);
                    sql.setLength(0);
                } else {
                    sql.append(line).append('\n');
                }
            }

            if (sql.toString().trim().length() > 0) {
                execute(st, sql.toString(), name, startLine);
            }
        } finally {
            st.close();
            reader.close();
        }
    }

    private static void execute(Statement st, String sql, String name, int line) throws SQLException {
        String s = sql.trim();

        if (s.length() == 0 || onlyComments(s)) {
            return;
        }

        try {
            st.execute(s);
        } catch (SQLException e) {
            throw new SQLException(name + " line " + line + ": " + e.getMessage(), e.getSQLState(), e);
        }
    }

    private static boolean onlyComments(String s) {
        for (String line : s.split("\n")) {
            String t = line.trim();

            if (t.length() > 0 && !t.startsWith("--")) {
                return false;
            }
        }

        return true;
    }

    // ------------------------------------------------------------------ kernel

    private void initializeKernel() throws Exception {
        final VariantHolder<String> message = new VariantHolder<String>();
        Boolean ok = Plant.runFor(serviceSession, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);

                return Boolean.valueOf(kernel.initializeService(Service.this, message));
            }
        });

        if (ok == null || !ok.booleanValue()) {
            throw new Exception(message.value == null ? "The service could not be initialized." : message.value);
        }
    }

    /** Calls KernelPlugInHome.checkUpService; false with a logged message when it fails. */
    public boolean checkUp() {
        final VariantHolder<String> message = new VariantHolder<String>();

        try {
            Boolean ok = Plant.runFor(serviceSession, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);

                    return Boolean.valueOf(kernel.checkUpService(Service.this, message));
                }
            });

            if (ok == null || !ok.booleanValue()) {
                log("Check-up failed: " + message.value, true);
                return false;
            }

            return true;
        } catch (Throwable e) {
            log("Check-up failed: " + e, true);
            return false;
        }
    }

    // ------------------------------------------------------------------ consumers

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            final Socket s;

            try {
                s = socket.accept();
            } catch (SocketException e) {
                break;
            } catch (IOException e) {
                log("Accept failed: " + e.getMessage(), true);
                continue;
            }

            Thread t = new Thread(new Runnable() {
                public void run() {
                    welcome(s);
                }
            }, "econnect-welcome-" + name);

            t.setDaemon(true);
            t.start();
        }
    }

    /** The opening hand-shake: a Properties from the consumer, a Properties back. */
    private void welcome(Socket socket) {
        Channel channel = null;

        try {
            channel = new Channel(socket);

            Object greeting = channel.readGreeting(15000);

            if (!(greeting instanceof Properties)) {
                throw new IOException("Unknown consumer.");
            }

            Properties hello = (Properties) greeting;
            Properties answer = new Properties();
            String link = hello.getProperty("link");
            boolean serviceLink = false;

            if (link != null && link.length() > 0) {
                if (parameters.getProperty("link." + link) == null) {
                    answer.setProperty("error", "The service " + name + " accepts no link from " + link + ".");
                    channel.writeGreeting(answer);
                    channel.close();
                    return;
                }
                serviceLink = true;
            }

            if (!RUNNING.equals(state)) {
                answer.setProperty("error", "The service " + name + " is not running.");
                channel.writeGreeting(answer);
                channel.close();
                return;
            }

            String id;

            do {
                id = newSessionId();
            } while (sessions.containsKey(id));

            ServerSession session = new ServerSession(this, id, channel, hello.getProperty("application"),
                    hello.getProperty("family"), serviceLink);

            sessions.put(id, session);
            answer.setProperty("session", id);
            answer.setProperty("service", name);
            answer.setProperty("server", owner.getName());
            channel.writeGreeting(answer);
            channel.start(session.handler());
        } catch (Exception e) {
            if (channel != null) {
                channel.close();
            } else {
                try {
                    socket.close();
                } catch (IOException e2) {
                    // ignored
                }
            }
        }
    }

    // ------------------------------------------------------------------ schedules

    private void startSchedules() {
        scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "econnect-scheduler-" + name);

                t.setDaemon(true);
                return t;
            }
        });

        long checkup = seconds(parameters.getProperty("checkup_interval"), 300L);

        if (checkup > 0) {
            schedules.add(scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    checkUp();
                }
            }, checkup, checkup, TimeUnit.SECONDS));
        }

        for (String taskName : parameters.getProperty("tasks", "").split(",")) {
            taskName = taskName.trim();
            if (taskName.length() > 0) {
                try {
                    scheduleTask(taskName);
                } catch (Exception e) {
                    taskStates.put(taskName, "FAILED: " + e);
                    log("Task " + taskName + " not scheduled: " + e, true);
                }
            }
        }
    }

    /**
     * service.&lt;svc&gt;.task.&lt;name&gt;.class is the Task class, .schedule is
     * "interval:&lt;seconds&gt;" (first run after delay seconds, default the interval) or
     * "daily:HH:mm"; the other keys are the task's parameters.
     */
    private void scheduleTask(final String taskName) throws Exception {
        String prefix = "task." + taskName + ".";
        Properties p = new Properties();

        for (String k : parameters.stringPropertyNames()) {
            if (k.startsWith(prefix)) {
                p.setProperty(k.substring(prefix.length()), parameters.getProperty(k));
            }
        }

        String className = p.getProperty("class", "").trim();
        Class<?> c = Class.forName(className, true, Service.class.getClassLoader());
        final Task task = (Task) c.getDeclaredConstructor().newInstance();
        ServerSession session = new ServerSession(this, newSessionId(), Channel.local(getAddress(), getPort()),
                "task", "task", false);

        task.attach(this, taskName, p, session);
        tasks.put(taskName, task);
        taskStates.put(taskName, "IDLE");

        Runnable run = new Runnable() {
            public void run() {
                runTask(task);
            }
        };
        String schedule = p.getProperty("schedule", "").trim();

        if (schedule.startsWith("daily:")) {
            String[] hm = schedule.substring(6).trim().split(":");
            long now = System.currentTimeMillis();
            java.util.Calendar next = java.util.Calendar.getInstance();

            next.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0].trim()));
            next.set(java.util.Calendar.MINUTE, hm.length > 1 ? Integer.parseInt(hm[1].trim()) : 0);
            next.set(java.util.Calendar.SECOND, 0);
            next.set(java.util.Calendar.MILLISECOND, 0);
            if (next.getTimeInMillis() <= now) {
                next.add(java.util.Calendar.DAY_OF_YEAR, 1);
            }
            schedules.add(scheduler.scheduleAtFixedRate(run, next.getTimeInMillis() - now,
                    TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS));
        } else if (schedule.startsWith("interval:")) {
            long interval = seconds(schedule.substring(9), 0L);

            if (interval <= 0) {
                throw new IllegalArgumentException("Bad schedule: " + schedule);
            }

            long delay = seconds(p.getProperty("delay"), interval);

            schedules.add(scheduler.scheduleWithFixedDelay(run, delay, interval, TimeUnit.SECONDS));
        } else {
            throw new IllegalArgumentException("Bad schedule: " + schedule);
        }
    }

    private void runTask(final Task task) {
        if (!RUNNING.equals(state) && !PAUSED.equals(state)) {
            return;
        }

        taskStates.put(task.getName(), "RUNNING");
        try {
            Plant.runFor((ServerSession) task.getSession(), new Callable<Object>() {
                public Object call() {
                    task.run();
                    return null;
                }
            });
            taskStates.put(task.getName(), "IDLE");
        } catch (Throwable e) {
            taskStates.put(task.getName(), "FAILED: " + e);
            log("Task " + task.getName() + " failed: " + e, true);
        }
    }

    private void stopSchedules() {
        for (ScheduledFuture<?> f : schedules) {
            f.cancel(false);
        }
        schedules.clear();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        tasks.clear();
        taskStates.clear();
    }

    private static long seconds(String s, long otherwise) {
        if (s == null || s.trim().length() == 0) {
            return otherwise;
        }

        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Starts (or restarts) scheduling a task that is configured but stopped. */
    public synchronized void startScheduler() {
        if (scheduler == null && (RUNNING.equals(state) || PAUSED.equals(state))) {
            startSchedules();
        }
    }

    /** Stops the check-up and the tasks of this service. */
    public synchronized void closeScheduler() {
        stopSchedules();
    }

    public boolean isScheduling() {
        return scheduler != null;
    }

    @Override
    public String toString() {
        return name + "@" + owner.getName() + " (" + state + ")";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
