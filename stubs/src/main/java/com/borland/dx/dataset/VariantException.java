/*
 * Stand-in for com.borland.dx.dataset.VariantException (Borland DataExpress), written for this
 * project from its callers; not the original library.
 */
package com.borland.dx.dataset;

/** Thrown when a value cannot be converted to the type a variant or column asks for. */
public class VariantException extends DataSetException {
    private static final long serialVersionUID = 1L;

    public VariantException(String message) {
        super(message);
    }

    public VariantException(String message, Throwable cause) {
        super(message, cause);
    }
}
