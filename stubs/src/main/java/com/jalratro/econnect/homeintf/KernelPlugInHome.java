// Stand-in for com.jalratro.econnect.homeintf.KernelPlugInHome, written for this project from its callers; not the original library.
package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.server.Service;

import java.util.Date;
import java.util.HashMap;

/**
 * The product's hooks into the service: served by the class named in the service parameter
 * kernel_plug_in (a subclass of waiter.KernelPlugInWaiter).
 */
public interface KernelPlugInHome {

    /** Called once when the service starts; false stops the start. */
    @TxMode(1)
    boolean initializeService(Service service, VariantHolder<String> message);

    /** Called now and then while the service runs (checkup_interval). */
    @TxMode(1)
    boolean checkUpService(Service service, VariantHolder<String> message);

    /** Signs the current session in; {@code output} receives the session information. */
    @TxMode(1)
    boolean signIn(HashMap<String, Object> input, HashMap<String, Object> output, VariantHolder<String> message);

    @TxMode(1)
    boolean signOut(HashMap<String, Object> input, VariantHolder<String> message);

    /** The service's current time. */
    @TxMode(0)
    Date now(Service service) throws Exception;

    /** True when the current session's user administers the service. */
    @TxMode(0)
    boolean isAdministrator(String user) throws Exception;
}
