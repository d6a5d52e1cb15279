/*
 * Stand-in for the retail product's CustomerPaymentOrder interface, written for this project from
 * its callers (the Taobao order download); not the original library. A payment order is a header
 * (CPO) with payment lines (CPO_DTL).
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

@SuppressWarnings("rawtypes")
public interface CustomerPaymentOrder {

    /**
     * Gives the empty record sets of a payment order in the RecordSet[] in result (made when result
     * holds none): slot 0 the header, slot 1 the payment lines; null slots are skipped.
     */
    boolean getStructure(VariantHolder result, VariantHolder error) throws RemoteException;

    /**
     * Adds a payment order from deltas (a DeltaRecordSet[]: slot 0 one header, slot 1 its lines)
     * under the key, or under a new CPO_NUM when the key is null, and puts the number into keyOut.
     */
    boolean add(Object key, Object deltas, VariantHolder keyOut, VariantHolder returnValue, VariantHolder error)
            throws RemoteException;
}
