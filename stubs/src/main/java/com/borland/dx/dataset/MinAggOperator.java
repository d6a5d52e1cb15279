/*
 * Stand-in for com.borland.dx.dataset.MinAggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.List;

/** The smallest non-null value; null when there is none. */
public class MinAggOperator extends AggOperator {
    private static final long serialVersionUID = 1L;

    @Override
    public Object aggregate(List<Object> values) {
        Object min = null;
        for (Object v : values) {
            if (v != null && (min == null || Variant.compareValues(v, min, null) < 0)) {
                min = v;
            }
        }
        return min;
    }
}
