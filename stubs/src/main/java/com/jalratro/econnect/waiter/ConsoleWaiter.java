// Part of the stand-in for com.jalratro.econnect (serves intf.Console and homeintf.ConsoleHome), written for this project; not the original library.
package com.jalratro.econnect.waiter;

import com.jalratro.econnect.dataformat.DataType;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.DatabasePool;
import com.jalratro.econnect.homeintf.ConsoleHome;
import com.jalratro.econnect.homeintf.KernelPlugInHome;
import com.jalratro.econnect.plant.Plant;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.rmi.Channel;
import com.jalratro.econnect.server.Server;
import com.jalratro.econnect.server.ServerSession;
import com.jalratro.econnect.server.Service;
import com.jalratro.econnect.session.JobContainable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The server console. A call from a consumer needs a signed-in user who administers the service
 * (KernelPlugInHome.isAdministrator); calls from other waiters (ConsoleHome) are not checked.
 */
public class ConsoleWaiter implements ConsoleHome {

    /** Session topic holding the data source the console's sql runs on. */
    static final String DATA_SOURCE_TOPIC = "CONSOLE_DATA_SOURCE";

    static final String DEFAULT_DATA_SOURCE = "default";

    // ------------------------------------------------------------------ helpers

    static ServerSession session() throws Exception {
        JobContainable s = WaiterFactory.getSession();

        if (!(s instanceof ServerSession)) {
            throw new Exception("The console works inside a service only.");
        }

        return (ServerSession) s;
    }

    static Service service() throws Exception {
        return session().getOwner();
    }

    static Server server() throws Exception {
        return service().getOwner();
    }

    /** A consumer's call needs an administrator. */
    static void checkAdministrator() throws Exception {
        if (!Plant.isOutermostCall()) {
            return;
        }

        ServerSession s = session();
        String user = s.getContext().getUser();

        if (user == null || user.length() == 0) {
            throw new Exception("Sign in as an administrator of the service first.");
        }

        KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);

        if (!kernel.isAdministrator(user)) {
            throw new Exception("Only an administrator of the service may use the console.");
        }
    }

    static void fail(VariantHolder<String> message, Throwable e) {
        String text = e.getMessage();

        if (message != null) {
            message.value = text == null || text.length() == 0 ? e.toString() : text;
        }
    }

    private static RecordFormat format(String name, Object[][] fields) {
        RecordFormat f = new RecordFormat(name);

        for (Object[] d : fields) {
            f.appendField(new RecordFieldFormat((String) d[0], (String) d[1], ((Integer) d[2]).intValue(),
                    ((Integer) d[3]).intValue(), 0));
        }

        return f;
    }

    private static final Integer V = Integer.valueOf(DataType.VARCHAR);
    private static final Integer N = Integer.valueOf(DataType.NUMBER);
    private static final Integer T = Integer.valueOf(DataType.TIMESTAMP);
    private static final Integer L = Integer.valueOf(255);
    private static final Integer D = Integer.valueOf(18);
    private static final Integer Z = Integer.valueOf(0);

    static RecordFormat senderFormat() {
        return format("SENDER", new Object[][] { { "SERVICE", "Service", V, L }, { "ID", "Id", V, L },
                { "SESSIONS", "Sessions", N, D }, { "JOBS", "Jobs", N, D } });
    }

    static RecordFormat serviceFormat() {
        return format("SERVICE", new Object[][] { { "NAME", "Name", V, L }, { "LIC_ID", "Licence", V, L },
                { "COMPANY", "Company", V, L }, { "SESSIONS", "Sessions", N, D },
                { "A_HDLRS", "Active handlers", N, D }, { "Q_HDLRS", "Queued handlers", N, D },
                { "A_HKS", "Active hooks", N, D }, { "Q_HKS", "Queued hooks", N, D },
                { "A_CLKS", "Active clerks", N, D }, { "Q_CLKS", "Queued clerks", N, D },
                { "STATUS", "Status", V, L } });
    }

    static RecordFormat schedulerFormat() {
        return format("SCHEDULER", new Object[][] { { "NAME", "Name", V, L }, { "TASKS", "Tasks", N, D },
                { "STATUS", "Status", V, L } });
    }

    static RecordFormat dataSourceFormat() {
        return format("DATA_SOURCE", new Object[][] { { "NAME", "Name", V, L }, { "A_CONS", "Active connections", N, D },
                { "P_CONS", "Pooled connections", N, D } });
    }

    static RecordFormat sessionFormat() {
        return format("SESSION", new Object[][] { { "SERVICE", "Service", V, L }, { "SESSION", "Session", V, L },
                { "USER", "User", V, L }, { "STATUS", "Status", V, L }, { "IP_ADDR", "IP address", V, L },
                { "WHEN_CONNECTED", "Connected", T, Z }, { "FRAME_SENT", "Frames sent", N, D },
                { "FRAME_RECEIVED", "Frames received", N, D }, { "LAST_SENT_AT", "Last sent", T, Z },
                { "LAST_RECEIVED_AT", "Last received", T, Z }, { "LAST_HEART_BEAT_AT", "Last active", T, Z } });
    }

    static RecordFormat handlerFormat() {
        return format("HANDLER", new Object[][] { { "SERVICE", "Service", V, L }, { "HANDLER", "Handler", V, L },
                { "SESSION", "Session", V, L }, { "USER", "User", V, L }, { "QUEUE_TIME", "Queued", T, Z },
                { "START_TIME", "Started", T, Z }, { "PROTOCOL", "Protocol", V, L }, { "INTERFACE", "Interface", V, L },
                { "METHOD", "Method", V, L }, { "DESCRIPTION", "Description", V, Integer.valueOf(4000) } });
    }

    private static Timestamp time(long millis) {
        return millis <= 0 ? null : new Timestamp(millis);
    }

    private static String text(Map<?, ?> properties, String key) {
        Object v = properties == null ? null : properties.get(key);

        return v == null ? "" : v.toString().trim();
    }

    /** "a", "a~b", "~b" as an inclusive range; true when there is no range. */
    private static boolean inScope(String scope, long value) {
        if (scope.length() == 0) {
            return true;
        }

        String[] p = scope.split("~", -1);

        try {
            long from = p[0].trim().length() == 0 ? Long.MIN_VALUE : Long.parseLong(p[0].trim());
            long to = p.length < 2 || p[1].trim().length() == 0 ? Long.MAX_VALUE : Long.parseLong(p[1].trim());

            return value >= from && value <= to;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    private static Service service(String name) throws Exception {
        Service s = server().getService(name);

        if (s == null) {
            throw new Exception("Unknown service: " + name);
        }

        return s;
    }

    /** The services, or only the one named by the "service" property when it is given. */
    private static List<Service> services(Map<?, ?> properties) throws Exception {
        String only = text(properties, "service");
        List<Service> list = new ArrayList<Service>();

        for (Service s : server().getServices().values()) {
            if (only.length() == 0 || only.equalsIgnoreCase(s.getName())) {
                list.add(s);
            }
        }

        return list;
    }

    private static List<ServerSession> allSessions() throws Exception {
        List<ServerSession> list = new ArrayList<ServerSession>();

        for (Service s : server().getServices().values()) {
            list.addAll(s.getSessions().values());
        }

        return list;
    }

    // ------------------------------------------------------------------ Console

    public boolean echo(String payload, VariantHolder<Object> echo, VariantHolder<String> message) {
        echo.value = payload;
        return true;
    }

    public boolean serverInformation(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            Service service = service();
            Runtime rt = Runtime.getRuntime();
            RecordFormat f = format("SERVER_INFORMATION", new Object[][] { { "SERVER", "Server", V, L },
                    { "SERVICE", "Service", V, L }, { "ADDRESS", "Address", V, L }, { "PORT", "Port", N, D },
                    { "STARTED", "Started", T, Z }, { "SERVICES", "Services", N, D },
                    { "SESSIONS", "Sessions", N, D }, { "JAVA", "Java", V, L }, { "OS", "Operating system", V, L },
                    { "PROCESSORS", "Processors", N, D }, { "MEMORY_TOTAL", "Total memory", N, D },
                    { "MEMORY_FREE", "Free memory", N, D }, { "MEMORY_MAX", "Maximum memory", N, D } });
            RecordSet rs = new RecordSet(f);
            Record r = rs.append();

            r.getField("SERVER").setString(server().getName());
            r.getField("SERVICE").setString(service.getName());
            r.getField("ADDRESS").setString(service.getAddress());
            r.getField("PORT").setNumber(BigDecimal.valueOf(service.getPort()));
            r.getField("STARTED").setTimestamp(service.getStarted());
            r.getField("SERVICES").setNumber(BigDecimal.valueOf(server().getServices().size()));
            r.getField("SESSIONS").setNumber(BigDecimal.valueOf(allSessions().size()));
            r.getField("JAVA").setString(System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
            r.getField("OS").setString(System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                    + System.getProperty("os.arch"));
            r.getField("PROCESSORS").setNumber(BigDecimal.valueOf(rt.availableProcessors()));
            r.getField("MEMORY_TOTAL").setNumber(BigDecimal.valueOf(rt.totalMemory()));
            r.getField("MEMORY_FREE").setNumber(BigDecimal.valueOf(rt.freeMemory()));
            r.getField("MEMORY_MAX").setNumber(BigDecimal.valueOf(rt.maxMemory()));
            r.post();
            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean now(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            KernelPlugInHome kernel = (KernelPlugInHome) WaiterFactory.getWaiter(KernelPlugInHome.class);

            result.value = kernel.now(service());
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Outgoing links of the services (SENDER rows): peer, open (1) or not (0). */
    public boolean listSender(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            RecordSet rs = new RecordSet(senderFormat());

            for (Service s : services(properties)) {
                for (String k : s.getParameters().stringPropertyNames()) {
                    if (k.startsWith("link.")) {
                        String peer = k.substring(5);
                        Record r = rs.append();

                        r.getField("SERVICE").setString(s.getName());
                        r.getField("ID").setString(peer);
                        r.getField("SESSIONS").setNumber(BigDecimal.valueOf(s.hasOpenLink(peer) ? 1 : 0));
                        r.getField("JOBS").setNumber(BigDecimal.valueOf(s.getLinkJobs(peer)));
                        r.post();
                    }
                }
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** The listening sockets of the services (SENDER rows): address:port, sessions, running calls. */
    public boolean listReceiver(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            RecordSet rs = new RecordSet(senderFormat());

            for (Service s : services(properties)) {
                int jobs = 0;

                for (ServerSession session : s.getSessions().values()) {
                    jobs += session.getRunningCalls().size();
                }

                Record r = rs.append();

                r.getField("SERVICE").setString(s.getName());
                r.getField("ID").setString(s.getAddress() + ":" + s.getPort());
                r.getField("SESSIONS").setNumber(BigDecimal.valueOf(s.getSessions().size()));
                r.getField("JOBS").setNumber(BigDecimal.valueOf(jobs));
                r.post();
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean listService(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            RecordSet rs = new RecordSet(serviceFormat());

            for (Service s : server().getServices().values()) {
                int handlers = 0;

                for (ServerSession session : s.getSessions().values()) {
                    handlers += session.getRunningCalls().size();
                }

                Record r = rs.append();

                r.getField("NAME").setString(s.getName());
                r.getField("LIC_ID").setString(s.getLicense().getProperty("id", ""));
                r.getField("COMPANY").setString(s.getLicense().getProperty("company", ""));
                r.getField("SESSIONS").setNumber(BigDecimal.valueOf(s.getSessions().size()));
                r.getField("A_HDLRS").setNumber(BigDecimal.valueOf(handlers));
                r.getField("Q_HDLRS").setNumber(BigDecimal.ZERO);
                r.getField("A_HKS").setNumber(BigDecimal.ZERO);
                r.getField("Q_HKS").setNumber(BigDecimal.ZERO);
                r.getField("A_CLKS").setNumber(BigDecimal.valueOf(s.getActiveClerks()));
                r.getField("Q_CLKS").setNumber(BigDecimal.ZERO);
                r.getField("STATUS").setString(s.getState());
                r.post();
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean startService(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name).start();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Pauses the service; with {@code clear} its running calls are interrupted too. */
    public boolean pauseService(String name, boolean clear, VariantHolder<String> message) {
        try {
            checkAdministrator();

            Service s = service(name);

            s.pause();
            if (clear) {
                for (ServerSession session : s.getSessions().values()) {
                    session.interruptCalls();
                }
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean resumeService(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name).resume();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean closeService(final String name, VariantHolder<String> message) {
        try {
            checkAdministrator();

            final Service s = service(name);

            // Closed after this call has answered, as it may be this session's own service.
            later(new Runnable() {
                public void run() {
                    s.close();
                }
            });
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Interrupts the running calls of the service. */
    public boolean clearHandler(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();

            ServerSession me = session();

            for (ServerSession session : service(name).getSessions().values()) {
                if (session != me) {
                    session.interruptCalls();
                }
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Clerks run at once on threads of their own, so none is queued. */
    public boolean clearClerk(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name);
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** The stand-in queues no hooks. */
    public boolean clearHook(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name);
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean listScheduler(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            RecordSet rs = new RecordSet(schedulerFormat());

            for (Service s : server().getServices().values()) {
                Record r = rs.append();

                r.getField("NAME").setString(s.getName());
                r.getField("TASKS").setString(Integer.toString(s.getTaskStates().size()));
                r.getField("STATUS").setString(s.isScheduling() ? "RUNNING" : "STOPPED");
                r.post();
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean startScheduler(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name).startScheduler();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean closeScheduler(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            service(name).closeScheduler();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** The data sources of this service: "default" and each data_source.&lt;name&gt;. */
    static List<String> dataSourceNames(Service s) {
        List<String> names = new ArrayList<String>();

        names.add(DEFAULT_DATA_SOURCE);
        for (String k : s.getParameters().stringPropertyNames()) {
            if (k.startsWith("data_source.") && !k.endsWith(".user") && !k.endsWith(".password")) {
                names.add(k.substring(12));
            }
        }

        return names;
    }

    static DatabasePool pool(Service s, String name) throws Exception {
        String prefix = DEFAULT_DATA_SOURCE.equals(name) ? "default_data_source" : "data_source." + name;
        String url = s.getParameters().getProperty(prefix);

        if (url == null || url.trim().length() == 0) {
            throw new Exception("Unknown data source: " + name);
        }

        return new DatabasePool(url.trim(), s.getParameters().getProperty(prefix + ".user"),
                s.getParameters().getProperty(prefix + ".password"));
    }

    public boolean listDataSource(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            Service s = service();
            RecordSet rs = new RecordSet(dataSourceFormat());

            for (String name : dataSourceNames(s)) {
                Record r = rs.append();

                r.getField("NAME").setString(name);
                r.getField("A_CONS").setNumber(BigDecimal.valueOf(pool(s, name).getActiveCount()));
                r.getField("P_CONS").setNumber(BigDecimal.valueOf(pool(s, name).getIdleCount()));
                r.post();
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean dataSourceNow(VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            Object name = session().getContext().getTopic(DATA_SOURCE_TOPIC);

            result.value = name == null ? DEFAULT_DATA_SOURCE : name.toString();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean setDataSource(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();

            if (!dataSourceNames(service()).contains(name)) {
                throw new Exception("Unknown data source: " + name);
            }

            session().getContext().registerTopic(DATA_SOURCE_TOPIC, name, 1);
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Closes the idle pooled connections of the data source. */
    public boolean clearDataSource(String name, VariantHolder<String> message) {
        try {
            checkAdministrator();
            pool(service(), name).clear();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Closes the idle pooled connections; new ones are opened when needed. */
    public boolean resetDataSource(String name, VariantHolder<String> message) {
        return clearDataSource(name, message);
    }

    public boolean who(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            String onlyUser = text(properties, "user");
            String onlyStatus = text(properties, "status");
            String sentScope = text(properties, "frameSentScope");
            String receivedScope = text(properties, "frameReceivedScope");
            RecordSet rs = new RecordSet(sessionFormat());

            for (Service s : services(properties)) {
                for (ServerSession session : s.getSessions().values()) {
                    Channel c = session.getChannel();
                    String user = session.getContext().getUser();
                    String status = session.isClosed() ? "CLOSED" : session.isTraced() ? "TRACED" : "OPEN";

                    if (onlyUser.length() > 0 && !user.toUpperCase().contains(onlyUser.toUpperCase())) {
                        continue;
                    }
                    if (onlyStatus.length() > 0 && !onlyStatus.equalsIgnoreCase(status)) {
                        continue;
                    }
                    if (!inScope(sentScope, c.getFramesSent()) || !inScope(receivedScope, c.getFramesReceived())) {
                        continue;
                    }

                    Record r = rs.append();

                    r.getField("SERVICE").setString(s.getName());
                    r.getField("SESSION").setString(session.getId());
                    r.getField("USER").setString(user);
                    r.getField("STATUS").setString(status);
                    r.getField("IP_ADDR").setString(String.valueOf(c.getProperty("remoteAddress")));
                    r.getField("WHEN_CONNECTED").setTimestamp(session.getCreated());
                    r.getField("FRAME_SENT").setNumber(BigDecimal.valueOf(c.getFramesSent()));
                    r.getField("FRAME_RECEIVED").setNumber(BigDecimal.valueOf(c.getFramesReceived()));
                    r.getField("LAST_SENT_AT").setTimestamp(time(c.getLastSentAt()));
                    r.getField("LAST_RECEIVED_AT").setTimestamp(time(c.getLastReceivedAt()));
                    r.getField("LAST_HEART_BEAT_AT").setTimestamp(session.getLastActive());
                    r.post();
                }
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Closes the sessions with these ids (unknown ids are skipped). */
    public boolean kill(String[] sessions, VariantHolder<String> message) {
        try {
            checkAdministrator();

            final List<ServerSession> victims = new ArrayList<ServerSession>();

            for (ServerSession s : allSessions()) {
                for (String id : sessions) {
                    if (s.getId().equals(id)) {
                        victims.add(s);
                    }
                }
            }

            final ServerSession me = session();

            for (ServerSession s : victims) {
                if (s == me) {
                    // The caller's own session ends after this call has answered.
                    later(new Runnable() {
                        public void run() {
                            me.close(true);
                        }
                    });
                } else {
                    s.close(true);
                }
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean trace(String[] sessions, VariantHolder<String> message) {
        return setTraced(sessions, true, message);
    }

    public boolean untrace(String[] sessions, VariantHolder<String> message) {
        return setTraced(sessions, false, message);
    }

    private boolean setTraced(String[] sessions, boolean traced, VariantHolder<String> message) {
        try {
            checkAdministrator();

            for (ServerSession s : allSessions()) {
                for (String id : sessions) {
                    if (s.getId().equals(id)) {
                        s.setTraced(traced);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean listHandler(HashMap<?, ?> properties, VariantHolder<Object> result, VariantHolder<String> message) {
        try {
            checkAdministrator();

            String onlyUser = text(properties, "user");
            RecordSet rs = new RecordSet(handlerFormat());

            for (Service s : services(properties)) {
                for (ServerSession session : s.getSessions().values()) {
                    String user = session.getContext().getUser();

                    if (onlyUser.length() > 0 && !user.toUpperCase().contains(onlyUser.toUpperCase())) {
                        continue;
                    }

                    for (ServerSession.Call call : session.getRunningCalls()) {
                        Record r = rs.append();

                        r.getField("SERVICE").setString(s.getName());
                        r.getField("HANDLER").setString(call.getId());
                        r.getField("SESSION").setString(session.getId());
                        r.getField("USER").setString(user);
                        r.getField("QUEUE_TIME").setTimestamp(call.getStarted());
                        r.getField("START_TIME").setTimestamp(call.getStarted());
                        r.getField("PROTOCOL").setString("socket");
                        r.getField("INTERFACE").setString(call.getInterfaceName());
                        r.getField("METHOD").setString(call.getMethodName());
                        r.getField("DESCRIPTION").setString(call.getDescription());
                        r.post();
                    }
                }
            }

            result.value = rs;
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Interrupts the calls named "handler@service". */
    public boolean killHandler(String[] handlers, VariantHolder<String> message) {
        try {
            checkAdministrator();

            for (String h : handlers) {
                int at = h.lastIndexOf('@');
                String id = at < 0 ? h : h.substring(0, at);
                String serviceName = at < 0 ? null : h.substring(at + 1);

                for (Service s : server().getServices().values()) {
                    if (serviceName != null && !serviceName.equals(s.getName())) {
                        continue;
                    }

                    for (ServerSession session : s.getSessions().values()) {
                        for (ServerSession.Call call : session.getRunningCalls()) {
                            if (call.getId().equals(id)) {
                                call.interrupt();
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    public boolean gc(VariantHolder<String> message) {
        try {
            checkAdministrator();
            System.gc();
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    /** Shuts the server down after this call has answered; without noWait running calls get a moment. */
    public boolean shutdown(final boolean noWait, VariantHolder<String> message) {
        try {
            checkAdministrator();

            final Server server = server();

            later(new Runnable() {
                public void run() {
                    if (!noWait) {
                        long until = System.currentTimeMillis() + 5000L;

                        try {
                            while (System.currentTimeMillis() < until && busy(server)) {
                                Thread.sleep(100L);
                            }
                        } catch (InterruptedException e) {
                            // shut down now
                        }
                    }
                    server.shutdown();
                }
            });
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }

    private static boolean busy(Server server) {
        for (Service s : server.getServices().values()) {
            for (ServerSession session : s.getSessions().values()) {
                if (!session.getRunningCalls().isEmpty()) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void later(final Runnable r) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    // go on
                }
                r.run();
            }
        }, "econnect-console");

        t.setDaemon(false);
        t.start();
    }

    /**
     * Runs the statements of {@code sql} (separated by ';') on the session's console data
     * source: {@code result} gets a RecordSet[] (null for a statement without rows) and
     * {@code updateCount} an Integer[] of affected rows, one per statement.
     */
    public boolean sql(String sql, VariantHolder<Object> result, VariantHolder<Object> updateCount,
            VariantHolder<String> message) {
        try {
            checkAdministrator();

            Object name = session().getContext().getTopic(DATA_SOURCE_TOPIC);
            String source = name == null || DEFAULT_DATA_SOURCE.equals(name) ? null : name.toString();
            Connection c = TxUnit.getConnection(source);
            List<String> statements = split(sql);
            RecordSet[] sets = new RecordSet[statements.size()];
            Integer[] rows = new Integer[statements.size()];
            Statement st = c.createStatement();

            try {
                for (int i = 0; i < statements.size(); i++) {
                    if (st.execute(statements.get(i))) {
                        ResultSet rs = st.getResultSet();

                        sets[i] = new RecordSet();
                        RecordSetHelper.loadFromResultSet(rs, sets[i]);
                        rows[i] = Integer.valueOf(sets[i].recordCount());
                    } else {
                        rows[i] = Integer.valueOf(st.getUpdateCount());
                    }
                }
            } finally {
                st.close();
            }

            result.value = sets;
            updateCount.value = rows;
            return true;
        } catch (Exception e) {
            TxUnit.setRollback();
            fail(message, e);
            return false;
        }
    }

    /** Splits at ';' outside quotes; empty statements are dropped. */
    static List<String> split(String sql) {
        List<String> list = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        char quote = 0;

        for (int i = 0; i < sql.length(); i++) {
            char ch = sql.charAt(i);

            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
            } else if (ch == ';') {
                if (current.toString().trim().length() > 0) {
                    list.add(current.toString().trim());
                }
                current.setLength(0);
                continue;
            }
            current.append(ch);
        }

        if (current.toString().trim().length() > 0) {
            list.add(current.toString().trim());
        }

        return list;
    }

    /**
     * Runs an operating system command on the server ({@code arguments} split at white space),
     * with {@code input} (a String or byte[]) as its standard input; the result is its output
     * (standard output and error) as text. A command still running after a minute is ended.
     */
    public boolean externalCommand(String command, String arguments, VariantHolder<Object> result, Object input,
            VariantHolder<String> message) {
        try {
            checkAdministrator();

            List<String> words = new ArrayList<String>();

            words.add(command);
            if (arguments != null && arguments.trim().length() > 0) {
                for (String a : arguments.trim().split("\\s+")) {
                    words.add(a);
                }
            }

            ProcessBuilder pb = new ProcessBuilder(words);

            pb.redirectErrorStream(true);

            Process p = pb.start();
            OutputStream stdin = p.getOutputStream();

            if (input instanceof byte[]) {
                stdin.write((byte[]) input);
            } else if (input != null) {
                stdin.write(input.toString().getBytes(Charset.defaultCharset()));
            }
            stdin.close();

            final InputStream stdout = p.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] b = new byte[8192];
                    int n;

                    try {
                        while ((n = stdout.read(b)) > 0) {
                            synchronized (out) {
                                out.write(b, 0, n);
                            }
                        }
                    } catch (java.io.IOException e) {
                        // the process ended
                    }
                }
            }, "econnect-command");

            reader.setDaemon(true);
            reader.start();

            if (!p.waitFor(60, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
            reader.join(2000L);

            synchronized (out) {
                result.value = new String(out.toByteArray(), Charset.defaultCharset());
            }
            return true;
        } catch (Exception e) {
            fail(message, e);
            return false;
        }
    }
}
