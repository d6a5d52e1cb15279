/*
 * Stand-in for the retail product's CashRegister interface, written for this project from its
 * callers (the MisPos devices and web pay waiters); not the original library.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface CashRegister {

    /**
     * Loads the cash register with the key {MACH_ID, UNIT_ID} and its shop (SHOP_ID, SHOP_CODE,
     * SHOP_NAME) into the RecordSet in result (made when result holds none). Returns false with a
     * message in error when no cash register has the key.
     */
    @SuppressWarnings("rawtypes")
    boolean get(Object key, VariantHolder result, VariantHolder error) throws RemoteException;
}
