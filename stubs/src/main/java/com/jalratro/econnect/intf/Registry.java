// Stand-in for com.jalratro.econnect.intf.Registry, written for this project from its callers; not the original library.
package com.jalratro.econnect.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.Map;

/**
 * Sign-in and sign-out of a session. The service hands both to its kernel plug-in
 * (KernelPlugInHome); on success the session's context holds the user's topics and user name.
 */
public interface Registry {

    /**
     * Signs the session in with {@code parameters} (domain, user, password, machineId,
     * machineString, terminal ...). On success {@code result.value} is a HashMap of the session
     * information (USER_ID, OWNER_ID ...); on failure {@code message.value} tells why.
     */
    @TxMode(1)
    boolean signIn(Map<?, ?> parameters, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    /** Signs the session out; the session stays open. */
    @TxMode(1)
    boolean signOut(VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
