// Stand-in for com.jalratro.econnect.server.Task, written for this project from its callers; not the original library.
package com.jalratro.econnect.server;

import com.jalratro.econnect.session.Session;

import java.util.Properties;

/**
 * Scheduled work of a service. A subclass overrides {@link #run()}; the service runs it on its
 * schedule (see Service), never twice at the same time. Inside run, {@link #getSession()} is a
 * session that lives in the service: {@code new RMIProxy(getSession())} calls waiters in-process.
 */
public abstract class Task implements Runnable {

    private Service owner;
    private String name;
    private Properties parameters = new Properties();
    private ServerSession session;

    /** Called by the service before the first run. */
    final void attach(Service owner, String name, Properties parameters, ServerSession session) {
        this.owner = owner;
        this.name = name;
        this.parameters = parameters;
        this.session = session;
    }

    /** The service that runs this task. */
    public Service getOwner() {
        return owner;
    }

    /** The task's name in the server configuration. */
    public String getName() {
        return name;
    }

    /** The task's settings: the keys service.&lt;svc&gt;.task.&lt;name&gt;.* without that prefix. */
    public Properties getParameters() {
        return parameters;
    }

    /** The task's own session inside the service. */
    public Session getSession() {
        return session;
    }

    public abstract void run();
}
