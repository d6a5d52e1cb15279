// Stand-in for com.jalratro.econnect.waiter.RMIDescriber, written for this project from its callers; not the original library.
package com.jalratro.econnect.waiter;

/**
 * Describes a call for the console's handler list and traces: the class a.b.waiter.XDescriber
 * describes the calls of the interface a.b.intf.X.
 */
public interface RMIDescriber {

    /** A short text about the call, or null. {@code serviceName} is the interface's name. */
    String describe(String serviceName, String methodName, Object[] args);
}
