// Stand-in for com.jalratro.econnect.plant.EntityWaiter, written for this project from its callers; not the original library.
package com.jalratro.econnect.plant;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/** A waiter of one kind of entity: structure, read, list, add, modify, remove. */
public interface EntityWaiter extends EntityReadable {

    @TxMode(1)
    boolean add(Object key, Object changes, VariantHolder<Object> newKey,
            VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException;

    @TxMode(1)
    boolean modify(Object key, Object changes, VariantHolder<Object> newKey,
            VariantHolder<Object> result, VariantHolder<String> error) throws RemoteException;

    @TxMode(1)
    boolean remove(Object key, VariantHolder<String> error) throws RemoteException;
}
