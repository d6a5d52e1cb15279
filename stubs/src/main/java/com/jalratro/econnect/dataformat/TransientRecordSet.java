// Stand-in for com.jalratro.econnect.dataformat.TransientRecordSet, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

/**
 * The record set a caller hands to a waiter to be filled (a VariantHolder's value). It behaves as
 * a RecordSet; it exists so that callers can state that the content is only passed through.
 */
public class TransientRecordSet extends RecordSet {
    private static final long serialVersionUID = 1L;

    public TransientRecordSet() {
        super();
    }
}
