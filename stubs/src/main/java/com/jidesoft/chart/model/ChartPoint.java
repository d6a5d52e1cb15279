/*
 * Stand-in for JIDE Charts' ChartPoint (not in jide-oss), written for this project from its
 * callers; not the original library. A point of a chart model: an x that is either a number
 * (also epoch milliseconds on a time axis) or a category, a y value, and an optional highlight.
 */
package com.jidesoft.chart.model;

public class ChartPoint {
    private final double x;
    private final ChartCategory<?> category;
    private final double y;
    private Highlight highlight;

    public ChartPoint(double x, double y) {
        this.x = x;
        this.category = null;
        this.y = y;
    }

    public ChartPoint(ChartCategory<?> category, double y) {
        this.x = Double.NaN;
        this.category = category;
        this.y = y;
    }

    /** The numeric x, or NaN when the point is placed by category. */
    public double getXValue() {
        return x;
    }

    /** The category of the point, or null when it has a numeric x. */
    public ChartCategory<?> getCategory() {
        return category;
    }

    public double getYValue() {
        return y;
    }

    public Highlight getHighlight() {
        return highlight;
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }

    @Override
    public String toString() {
        return "(" + (category != null ? category.getName() : String.valueOf(x)) + ", " + y + ")";
    }
}
