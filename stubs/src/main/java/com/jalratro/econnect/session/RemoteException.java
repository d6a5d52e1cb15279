// Stand-in for com.jalratro.econnect.session.RemoteException, written for this project from its callers; not the original library.
package com.jalratro.econnect.session;

/**
 * A failure of a call made through a session: thrown by waiters (with a formatted message) and by
 * the transport when a call cannot reach the other side.
 */
public class RemoteException extends Exception {
    private static final long serialVersionUID = 1L;

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
