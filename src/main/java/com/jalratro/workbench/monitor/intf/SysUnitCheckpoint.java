/*
 * Stand-alone contract with get, list and flush calls. Each call reports success as a boolean and
 * returns its results and messages through holders. Unlike the other contracts here, it extends no
 * framework contract.
 */
package com.jalratro.workbench.monitor.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysUnitCheckpoint {
    @TxMode(0)
    boolean get(Object parameters, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(0)
    boolean list(Object parameters, VariantHolder<Object> result, VariantHolder<String> message)
            throws RemoteException;

    @TxMode(1)
    boolean flush(Object updates, Object result, VariantHolder<Object> updated, VariantHolder<String> message)
            throws RemoteException;
}
