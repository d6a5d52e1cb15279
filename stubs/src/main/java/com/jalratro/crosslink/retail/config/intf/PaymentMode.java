/*
 * Stand-in for the retail product's PaymentMode interface, written for this project from its
 * callers (the Taobao order download); not the original library.
 */
package com.jalratro.crosslink.retail.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

public interface PaymentMode {

    /**
     * Loads the payment mode with the code (PAY_MODE_ID, PAY_MODE_CODE, PAY_MODE_NAME) into slot 0
     * of the RecordSet[] in result (made when result holds none). Returns false with a message in
     * error when there is no such payment mode.
     */
    @SuppressWarnings("rawtypes")
    boolean get(String payModeCode, VariantHolder result, VariantHolder error) throws RemoteException;
}
