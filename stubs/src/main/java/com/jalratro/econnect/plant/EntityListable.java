// Stand-in for com.jalratro.econnect.plant.EntityListable, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/** An entity waiter that lists records by criteria (a map with "filter", "bound" ...). */
public interface EntityListable {

    @TxMode(0)
    boolean list(Object criteria, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException;
}
