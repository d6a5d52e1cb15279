/*
 * Stand-in for com.borland.dx.dataset.AggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;
import java.util.List;

/** Computes an aggregate of the values (nulls included) of a column over a group of rows. */
public abstract class AggOperator implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The aggregate of the values, converted by the caller to the aggregated column's type. */
    public abstract Object aggregate(List<Object> values);

    static java.math.BigDecimal number(Object value) {
        return (java.math.BigDecimal) Variant.convert(value, Variant.BIGDECIMAL);
    }
}
