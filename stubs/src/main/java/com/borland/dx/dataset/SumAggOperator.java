/*
 * Stand-in for com.borland.dx.dataset.SumAggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.util.List;

/** The sum of the non-null values (zero when there is none). */
public class SumAggOperator extends AggOperator {
    private static final long serialVersionUID = 1L;

    @Override
    public Object aggregate(List<Object> values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values) {
            if (v != null) {
                sum = sum.add(number(v));
            }
        }
        return sum;
    }
}
