// Stand-in for com.jalratro.econnect.session.JobContainable, written for this project from its callers; not the original library.
package com.jalratro.econnect.session;

import com.jalratro.econnect.server.Service;

/**
 * What a waiter sees of the session it runs for ({@code WaiterFactory.getSession()}).
 */
public interface JobContainable {

    Context getContext();

    /** The service that owns the session. */
    Service getOwner();

    /** True when the other end is a peer service rather than a user's consumer. */
    boolean isServiceLink();
}
