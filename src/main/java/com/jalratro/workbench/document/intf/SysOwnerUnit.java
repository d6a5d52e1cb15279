/*
 * Declares the remote read calls for units that belong to one owner id. get and list are the plain
 * lookups by key and by criteria. getEr and listEr also take a String criteria and a
 * refundOrPayment argument. Every call is marked TxMode(0) and reports through a boolean plus the
 * data and message holders.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysOwnerUnit {

    @TxMode(0)
    public boolean get(BigDecimal ownerId,
                       Object key,
                       String options,
                       VariantHolder<Object> data,
                       VariantHolder<String> message) throws RemoteException;

    /**
     * Unlike get, this call adds a String criteria and a refundOrPayment argument. key comes
     * before criteria here.
     */
    @TxMode(0)
    public boolean
        getEr(BigDecimal ownerId,
              Object key,
              String options,
              String criteria,
              Object refundOrPayment,
              VariantHolder<Object> data,
              VariantHolder<String> message) throws RemoteException;

    @TxMode(0)
    public boolean list(BigDecimal ownerId,
                        String options,
                        Object criteria,
                        VariantHolder<Object> data,
                        VariantHolder<String> message) throws RemoteException;

    /**
     * Here criteria comes before key, which is the reverse of getEr. Callers that switch between
     * the two must reorder their arguments.
     */
    @TxMode(0)
    public boolean listEr(BigDecimal ownerId,
                          String options,
                          String criteria,
                          Object key,
                          Object refundOrPayment,
                          VariantHolder<Object> data,
                          VariantHolder<String> message) throws RemoteException;

}
