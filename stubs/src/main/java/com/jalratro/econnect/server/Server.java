// Stand-in for com.jalratro.econnect.server.Server, written for this project from its callers; not the original library.
package com.jalratro.econnect.server;

import com.jalratro.econnect.util.ResourceLocater;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The server: reads its configuration and starts each configured {@link Service}.
 * <p>
 * Configuration (a java.util.Properties file, UTF-8; {@code new Server()} reads
 * {@code Server.properties} through ResourceLocater: the launch directory first, then the
 * classpath):
 *
 * <pre>
 * server.name=&lt;SVR_ID, default: the host name&gt;
 * services=&lt;name&gt;[,&lt;name&gt;...]
 * service.&lt;name&gt;.address=127.0.0.1
 * service.&lt;name&gt;.port=7001                     (0: any free port)
 * service.&lt;name&gt;.default_data_source=&lt;JDBC URL&gt;   (.user / .password optional)
 * service.&lt;name&gt;.data_source.&lt;id&gt;=&lt;JDBC URL&gt;     (TxUnit.getConnection(id))
 * service.&lt;name&gt;.init_sql=&lt;resource&gt;[,&lt;resource&gt;...]  (run when SYS_PARAMETER is missing)
 * service.&lt;name&gt;.kernel_plug_in=&lt;class serving KernelPlugInHome&gt;
 * service.&lt;name&gt;.checkup_interval=&lt;seconds, default 300, 0 = never&gt;
 * service.&lt;name&gt;.link.&lt;svc&gt;@&lt;server&gt;=host:port   (peer services)
 * service.&lt;name&gt;.tasks=&lt;task&gt;[,&lt;task&gt;...]
 * service.&lt;name&gt;.task.&lt;task&gt;.class=&lt;Task subclass&gt;
 * service.&lt;name&gt;.task.&lt;task&gt;.schedule=interval:&lt;seconds&gt; | daily:HH:mm
 * service.&lt;name&gt;.task.&lt;task&gt;.delay=&lt;seconds before the first interval run&gt;
 * service.&lt;name&gt;.task.&lt;task&gt;.&lt;key&gt;=&lt;value&gt;   (Task.getParameters())
 * </pre>
 */
public class Server {

    private final String name;
    private final Map<String, Service> services = new LinkedHashMap<String, Service>();
    private final CountDownLatch down = new CountDownLatch(1);
    private final List<String> journal = new ArrayList<String>();

    /** Reads Server.properties and starts its services. */
    public Server() throws Exception {
        this(load("Server.properties"));
    }

    /** Starts the services of {@code configuration}. */
    public Server(Properties configuration) throws Exception {
        String n = configuration.getProperty("server.name", "").trim();

        if (n.length() == 0) {
            try {
                n = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                n = "localhost";
            }
        }

        name = n;

        for (String serviceName : configuration.getProperty("services", "").split(",")) {
            serviceName = serviceName.trim();
            if (serviceName.length() == 0) {
                continue;
            }

            String prefix = "service." + serviceName + ".";
            Properties p = new Properties();

            for (String k : configuration.stringPropertyNames()) {
                if (k.startsWith(prefix)) {
                    p.setProperty(k.substring(prefix.length()), configuration.getProperty(k));
                }
            }

            services.put(serviceName, new Service(this, serviceName, p));
        }

        if (services.isEmpty()) {
            log(null, "No service is configured.", true);
        }

        for (Service s : services.values()) {
            try {
                s.start();
            } catch (Exception e) {
                // logged by the service; the others still start
            }
        }
    }

    private static Properties load(String resource) throws IOException {
        InputStream in = ResourceLocater.loadStream(resource);

        if (in == null) {
            throw new FileNotFoundException(resource);
        }

        return read(in);
    }

    private static Properties read(InputStream in) throws IOException {
        Properties p = new Properties();

        try {
            p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }

        return p;
    }

    /** The server's name (SVR_ID). */
    public String getName() {
        return name;
    }

    public Map<String, Service> getServices() {
        return Collections.unmodifiableMap(services);
    }

    public Service getService(String serviceName) {
        return services.get(serviceName);
    }

    /** Writes a line to standard output (errors to standard error) and keeps the last lines. */
    public void log(String serviceName, String message, boolean error) {
        String line = Service.now() + " [" + name + (serviceName == null ? "" : "/" + serviceName) + "] "
                + (error ? "ERROR " : "") + message;

        synchronized (journal) {
            journal.add(line);
            while (journal.size() > 500) {
                journal.remove(0);
            }
        }

        if (error) {
            System.err.println(line);
        } else {
            System.out.println(line);
        }
    }

    public void log(String message, boolean error) {
        log(null, message, error);
    }

    /** The last lines written to the log. */
    public List<String> getJournal() {
        synchronized (journal) {
            return new ArrayList<String>(journal);
        }
    }

    /** Closes every service; {@link #main} then ends. */
    public void shutdown() {
        for (Service s : services.values()) {
            try {
                s.close();
            } catch (Throwable e) {
                log(s.getName(), "Close failed: " + e, true);
            }
        }

        down.countDown();
    }

    /** Waits until {@link #shutdown()}. */
    public void await() throws InterruptedException {
        down.await();
    }

    /**
     * Starts a server and runs until it is shut down. Arguments: {@code config=<file>} (default:
     * Server.properties through ResourceLocater).
     */
    public static void main(String[] args) throws Exception {
        Properties configuration = null;

        for (String a : args) {
            if (a.startsWith("config=")) {
                configuration = read(new FileInputStream(a.substring(7)));
            }
        }

        final Server server = configuration == null ? new Server() : new Server(configuration);

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                server.shutdown();
            }
        }, "econnect-shutdown"));

        boolean any = false;

        for (Service s : server.getServices().values()) {
            any |= Service.RUNNING.equals(s.getState());
        }

        if (!any) {
            server.log("No service is running; the server stops.", true);
            System.exit(1);
        }

        server.await();
    }
}
