/*
 * Stand-in for JIDE Charts' NumericAxis (not in jide-oss), written for this project from its
 * callers; not the original library. An axis of numbers; without a range it follows the data.
 */
package com.jidesoft.chart.axis;

import com.jidesoft.range.NumericRange;

public class NumericAxis extends Axis {

    public NumericAxis() {
    }

    public NumericAxis(String label) {
        super(label);
    }

    public NumericAxis(NumericRange range) {
        super(range);
    }
}
