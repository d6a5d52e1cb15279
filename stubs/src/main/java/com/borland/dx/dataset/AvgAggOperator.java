/*
 * Stand-in for com.borland.dx.dataset.AvgAggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

/** The mean of the non-null values; null when there is none. */
public class AvgAggOperator extends AggOperator {
    private static final long serialVersionUID = 1L;

    @Override
    public Object aggregate(List<Object> values) {
        BigDecimal sum = BigDecimal.ZERO;
        long count = 0;
        for (Object v : values) {
            if (v != null) {
                sum = sum.add(number(v));
                count++;
            }
        }
        return count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
    }
}
