/*
 * Stand-in for the retail product's Currency interface, written for this project from its callers
 * (the Taobao order download); not the original library.
 */
package com.jalratro.crosslink.finance.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface Currency {

    /**
     * Loads the currency with the code (CURR_ID, CURR_CODE, CURR_NAME, EXCH_RATE) into the
     * RecordSet in result (made when result holds none). Returns false with a message in error
     * when there is no such currency.
     */
    @SuppressWarnings("rawtypes")
    boolean get(String currencyCode, VariantHolder result, VariantHolder error) throws RemoteException;
}
