/*
 * Stand-in for JIDE Charts' ChartCategory (not in jide-oss), written for this project from its
 * callers; not the original library. A category value of a chart, placed on a CategoryAxis
 * through the jide-oss CategoryRange it is added to.
 */
package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

public class ChartCategory<T> extends Category<T> {

    public ChartCategory(T value) {
        super(value == null ? "" : value.toString(), value);
    }

    public ChartCategory(String name, T value) {
        super(name, value);
    }
}
