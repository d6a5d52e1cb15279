/*
 * Stand-in for the retail product's ExternalSystemControl interface, written for this project from
 * its callers (the Taobao dialogs and helpers); not the original library. Text settings kept per
 * external system and object (a shop), each under an attribute name such as CON_STR or CTRL_STR.
 */
package com.jalratro.crosslink.retail.external.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface ExternalSystemControl {

    /**
     * Puts the text stored under the attribute into value (null when none is stored). With a null
     * attribute, value gets the texts of all attributes of the object, in attribute-name order,
     * joined with ";".
     */
    @SuppressWarnings("rawtypes")
    boolean fetch(String exSysId, BigDecimal objectId, String attribute, VariantHolder value,
            VariantHolder error) throws RemoteException;

    /** Stores the text under the attribute, replacing what was stored. */
    @SuppressWarnings("rawtypes")
    boolean store(String exSysId, BigDecimal objectId, String attribute, String value, VariantHolder error)
            throws RemoteException;
}
