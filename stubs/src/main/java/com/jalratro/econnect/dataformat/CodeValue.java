// Stand-in for com.jalratro.econnect.dataformat.CodeValue, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

import java.io.Serializable;
import java.util.Objects;

/**
 * A code with its display value, as put into combo boxes and pickers. It shows as its value and
 * is equal to any CodeValue with the same code.
 */
public class CodeValue implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public Object code;

    public Object value;

    public CodeValue(Object code, Object value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : (code != null ? code.toString() : "");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CodeValue)) {
            return false;
        }
        return Values.same(code, ((CodeValue) obj).code);
    }

    @Override
    public int hashCode() {
        return code instanceof java.math.BigDecimal
                ? Double.hashCode(((java.math.BigDecimal) code).doubleValue())
                : Objects.hashCode(code);
    }
}
