/*
 * Stand-in for JIDE Charts' Axis (not in jide-oss), written for this project from its callers;
 * not the original library. An axis has a label, a placement and a range of values; an axis
 * without a range takes the extent of the data the chart shows.
 */
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DecimalFormat;

public class Axis {
    private Range<?> range;
    private String label;
    private AxisPlacement placement = AxisPlacement.LEADING;

    public Axis() {
    }

    public Axis(String label) {
        this.label = label;
    }

    public Axis(Range<?> range) {
        this.range = range;
    }

    public Axis(Range<?> range, String label) {
        this.range = range;
        this.label = label;
    }

    /** The range shown, or null when the axis follows the data. */
    public Range<?> getRange() {
        return range;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public AxisPlacement getPlacement() {
        return placement;
    }

    public void setPlacement(AxisPlacement placement) {
        this.placement = placement == null ? AxisPlacement.LEADING : placement;
    }

    /** The text of a tick at the given position. */
    public String formatTick(double position, double step) {
        int decimals = step >= 1 ? 0 : (int) Math.ceil(-Math.log10(step));
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++) {
                pattern.append('0');
            }
        }
        return new DecimalFormat(pattern.toString()).format(position);
    }

    /** A tick step of 1, 2 or 5 times a power of ten that gives at most about maxTicks ticks. */
    public double tickStep(double span, int maxTicks) {
        if (!(span > 0) || maxTicks < 1) {
            return 1;
        }
        double raw = span / maxTicks;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double[] steps = { 1, 2, 5, 10 };
        for (double s : steps) {
            if (s * magnitude >= raw) {
                return s * magnitude;
            }
        }
        return 10 * magnitude;
    }
}
