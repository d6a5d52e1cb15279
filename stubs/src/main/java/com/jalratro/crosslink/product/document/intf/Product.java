/*
 * Stand-in for the retail product's Product interface, written for this project from its callers
 * (the Taobao product and order sync); not the original library.
 */
package com.jalratro.crosslink.product.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

public interface Product {

    /**
     * Loads the product with the code (PROD_ID, PROD_CODE, PROD_NAME) into the RecordSet in result
     * (made when result holds none). Returns false with a message in error when there is no such
     * product.
     */
    @SuppressWarnings("rawtypes")
    boolean get(String productCode, VariantHolder result, VariantHolder error) throws RemoteException;

    /**
     * Loads the products matching the options into the RecordSet in result, ordered by PROD_CODE;
     * option "filter" is a ConditionTree over the product fields.
     */
    @SuppressWarnings("rawtypes")
    boolean list(HashMap<String, Object> options, VariantHolder result, VariantHolder error) throws RemoteException;
}
