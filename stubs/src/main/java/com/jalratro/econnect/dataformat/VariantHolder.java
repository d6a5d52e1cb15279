// Stand-in for com.jalratro.econnect.dataformat.VariantHolder, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;

/**
 * An out-argument: the callee sets {@link #value}, and the transport copies it back into the
 * caller's own holder.
 */
public class VariantHolder<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public T value;

    public VariantHolder() {
    }

    public VariantHolder(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
