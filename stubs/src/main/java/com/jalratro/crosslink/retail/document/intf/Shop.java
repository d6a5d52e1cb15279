/*
 * Stand-in for the retail product's Shop interface, written for this project from its callers
 * (the Taobao dialogs); not the original library.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface Shop {

    /**
     * Loads the shop with the key (SHOP_ID) into slot 0 of the RecordSet[] in result (made when
     * result holds none). Returns false with a message in error when there is no such shop.
     */
    @SuppressWarnings("rawtypes")
    boolean get(Object key, VariantHolder result, VariantHolder error) throws RemoteException;
}
