/*
 * Stand-in for com.borland.dx.dataset.CountAggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.List;

/** The number of non-null values. */
public class CountAggOperator extends AggOperator {
    private static final long serialVersionUID = 1L;

    @Override
    public Object aggregate(List<Object> values) {
        long count = 0;
        for (Object v : values) {
            if (v != null) {
                count++;
            }
        }
        return BigDecimal.valueOf(count);
    }
}
