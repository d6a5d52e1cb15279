/*
 * Stand-in for the retail product's CustomerOrder interface, written for this project from its
 * callers (the Taobao order download); not the original library. A customer order is a header
 * (CUO) with lines (CUO_DTL); its PROGRESS goes PG (pending) -> CN (confirmed) -> SB (submitted).
 */
package com.jalratro.crosslink.retail.order.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

@SuppressWarnings("rawtypes")
public interface CustomerOrder {

    /**
     * Gives the empty record sets of a customer order in the RecordSet[] in result (made when
     * result holds none): slot 0 the header, slot 1 the lines; null slots are skipped.
     */
    boolean getStructure(VariantHolder result, VariantHolder error) throws RemoteException;

    /**
     * Adds an order from deltas (a DeltaRecordSet[]: slot 0 one header, slot 1 its lines) under the
     * key, or under a new CUO_NUM when the key is null, and puts the number into keyOut.
     */
    boolean add(Object key, Object deltas, VariantHolder keyOut, VariantHolder returnValue, VariantHolder error)
            throws RemoteException;

    /** Moves a pending (PG) order to confirmed (CN); loads it into result when given. */
    boolean confirm(Object key, VariantHolder result, VariantHolder error) throws RemoteException;

    /** Moves a confirmed (CN) order to submitted (SB); loads it into result when given. */
    boolean submit(Object key, VariantHolder result, VariantHolder error) throws RemoteException;

    /** Loads the order into the RecordSet[] in result: slot 0 the header, slot 1 the lines. */
    boolean get(Object key, VariantHolder result, VariantHolder error) throws RemoteException;
}
