// Stand-in for com.jalratro.econnect.plant.EntityReadable, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/** An entity waiter that gives its record structure, one entity and lists. */
public interface EntityReadable extends EntityListable, EntityMonoReadable {

    @TxMode(0)
    boolean getStructure(VariantHolder<Object> result, VariantHolder<String> error)
            throws RemoteException;
}
