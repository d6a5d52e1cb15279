/*
 * Declares the operations a device of this kind must offer, alongside loadProperties, getId and
 * getName. Each operation takes an input map plus two holders named dataOut and message and
 * returns a boolean. Each operation is matched by a can-prefixed query of the same name, and
 * needPrintBill stands on its own. The interface has no behaviour of its own, so the contents of
 * the maps are up to each implementation.
 */
package com.jalratro.workbench.device;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.util.HashMap;
import java.util.Properties;

public interface MisPos {
    void loadProperties(Properties prop);

    String getId();

    String getName();

    boolean signIn(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean signOut(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean settleAccounts(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean pay(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean cancel(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean refund(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean queryBalance(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean reprintLast(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean reprintAppointed(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    boolean reprintLastsettleAccountsBill(HashMap<String, Object> dataIn,
            VariantHolder<HashMap<String, Object>> dataOut,
            VariantHolder<String> message);

    /**
     * One query per operation above, named after it, letting callers check an operation before
     * invoking it.
     */
    boolean canSignIn();

    boolean canSignOut();

    boolean canSettleAccounts();

    boolean canPay();

    boolean canCancel();

    boolean canRefund();

    boolean canQueryBalance();

    boolean canReprintLast();

    boolean canReprintAppointed();

    boolean canReprintLastsettleAccountsBill();

    boolean needPrintBill();
}
