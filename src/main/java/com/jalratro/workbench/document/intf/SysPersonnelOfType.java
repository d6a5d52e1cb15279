/*
 * Declares lookups of personnel by a type string, with no owner id involved. get picks one entry
 * by key and list picks entries by criteria.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysPersonnelOfType {

    @TxMode(0)
    public boolean get(Object key,
                       String type,
                       VariantHolder<Object> data,
                       VariantHolder<String> message) throws RemoteException;

    /**
     * Callers pass the type first here, whereas get takes the key before the type.
     */
    @TxMode(0)
    public boolean list(String type,
                        Object criteria,
                        VariantHolder<Object> data,
                        VariantHolder<String> message) throws RemoteException;

}
