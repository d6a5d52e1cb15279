/*
 * Stand-in for the retail product's RetailCircle interface, written for this project from its
 * callers (the Taobao order download); not the original library. Retail circles are groups of
 * shops.
 */
package com.jalratro.crosslink.retail.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface RetailCircle {

    /** Loads the circles the shop belongs to (RCC_ID, RCC_NAME), ordered by RCC_ID, into result. */
    @SuppressWarnings("rawtypes")
    boolean listByShop(BigDecimal shopId, VariantHolder result, VariantHolder error) throws RemoteException;
}
