/*
 * Stand-in for the retail product's PaymentGatewayLog interface, written for this project from
 * its callers (the payment waiters); not the original library. The log of calls to payment
 * gateways (table PYG_LOG).
 */
package com.jalratro.crosslink.retail.transaction.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;
import java.util.HashMap;

public interface PaymentGatewayLog {

    /**
     * With a null logKey, adds a log row from the data (column name to value) and puts its new
     * key (a BigDecimal) into logKeyOut when given. With a key, writes the non-null values of the
     * data into that row. Returns false with the reason in error when the row cannot be written.
     */
    boolean register(Object logKey, HashMap<String, Object> data, VariantHolder<? super BigDecimal> logKeyOut,
            VariantHolder<String> error) throws RemoteException;
}
