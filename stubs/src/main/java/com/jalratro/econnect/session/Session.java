// Stand-in for com.jalratro.econnect.session.Session, written for this project from its callers; not the original library.
package com.jalratro.econnect.session;

/**
 * One end of a connection between a consumer (client) and a service. Calls made through
 * {@code new RMIProxy(session).newStub(X.class)} run on the other end of this session; on a
 * session that lives inside the service (a task's session) they run in-process.
 */
public interface Session {

    /** Topics (user, owner, machine ...) kept for this session on this side. */
    Context getContext();

    /**
     * Closes the session. With {@code force} pending calls are abandoned at once; otherwise the
     * close waits briefly for them.
     */
    void close(boolean force);

    /** The family the consumer gave when it connected (e.g. "workbench"). */
    String getFamily();

    /**
     * Runs {@code clerk} in the background in this session's context (so that
     * {@code WaiterFactory.getSession()} answers this session inside it).
     */
    void launchClerk(Runnable clerk);
}
