/*
 * Remote grid store: list all, fetch one grid, store record sets. Each method returns success as a
 * boolean and puts its output in holders.
 */
package com.jalratro.workbench.scheme.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface ScmGridStore {
    @TxMode(0)boolean list(
        VariantHolder<Object> resultRecordSet,
        VariantHolder<String> errorInfo)
        throws RemoteException;

    /**
     * fetch and store are keyed by gridId. On failure, the message is placed in errorInfo.
     */
    @TxMode(0)boolean fetch(
        String gridId,
        VariantHolder<Object> resultRecordSet,
        VariantHolder<String> errorInfo)
        throws RemoteException;

    /**
     * store carries a different TxMode from the two read methods.
     */
    @TxMode(1)boolean store(
        String gridId,
        Object recordSets,
        VariantHolder<String> errorInfo)
        throws RemoteException;
}
