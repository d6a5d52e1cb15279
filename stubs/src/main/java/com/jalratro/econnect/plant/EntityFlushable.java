// Stand-in for com.jalratro.econnect.plant.EntityFlushable, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/** An entity waiter that stores a set of changes (a DeltaRecordSet or an array of them). */
public interface EntityFlushable {

    @TxMode(1)
    boolean flush(Object changes, VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException;
}
