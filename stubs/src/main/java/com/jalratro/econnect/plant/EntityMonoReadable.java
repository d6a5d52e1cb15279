// Stand-in for com.jalratro.econnect.plant.EntityMonoReadable, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/** An entity waiter that reads one entity by its key. */
public interface EntityMonoReadable {

    @TxMode(0)
    boolean get(Object key, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException;
}
