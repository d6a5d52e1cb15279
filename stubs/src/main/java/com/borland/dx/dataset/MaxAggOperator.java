/*
 * Stand-in for com.borland.dx.dataset.MaxAggOperator (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.List;

/** The largest non-null value; zero when there is none (forms number a first line MAX_LINE_NUM + 1). */
public class MaxAggOperator extends AggOperator {
    private static final long serialVersionUID = 1L;

    @Override
    public Object aggregate(List<Object> values) {
        Object max = null;
        for (Object v : values) {
            if (v != null && (max == null || Variant.compareValues(v, max, null) > 0)) {
                max = v;
            }
        }
        return max == null ? java.math.BigDecimal.ZERO : max;
    }
}
