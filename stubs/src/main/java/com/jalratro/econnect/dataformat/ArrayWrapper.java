// Stand-in for com.jalratro.econnect.dataformat.ArrayWrapper, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Wraps an array so that it can be a hash key: two wrappers are equal when their arrays hold
 * equal elements in the same order (numbers by value, so 7 equals 7.0).
 */
public class ArrayWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object[] array;

    public ArrayWrapper(Object[] array) {
        this.array = array == null ? new Object[0] : array.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArrayWrapper)) {
            return false;
        }
        Object[] other = ((ArrayWrapper) obj).array;
        if (other.length != array.length) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (!Values.same(array[i], other[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        for (Object element : array) {
            int h;
            if (element instanceof BigDecimal) {
                BigDecimal d = ((BigDecimal) element);
                h = d.signum() == 0 ? 0 : d.stripTrailingZeros().hashCode();
            } else if (element instanceof byte[]) {
                h = Arrays.hashCode((byte[]) element);
            } else if (element instanceof java.util.Date) {
                h = Long.hashCode(((java.util.Date) element).getTime());
            } else {
                h = element == null ? 0 : element.hashCode();
            }
            hash = 31 * hash + h;
        }
        return hash;
    }

    @Override
    public String toString() {
        return Arrays.toString(array);
    }
}
