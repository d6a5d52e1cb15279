/*
 * Stand-in for JIDE Charts' ChartStyle (not in jide-oss), written for this project from its
 * callers; not the original library. How a chart model is drawn: one colour for its lines, points
 * and bars, which of those show, their sizes, and an optional fill under the line. A bar width of
 * null lets the chart size the bars.
 */
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;
import java.awt.Paint;

public class ChartStyle {
    private Color color;
    private boolean pointsVisible = true;
    private boolean linesVisible = true;
    private boolean barsVisible = false;
    private PointShape pointShape = PointShape.DISC;
    private int pointSize = 6;
    private int lineWidth = 1;
    private Paint lineFill;
    private Integer barWidth;

    public ChartStyle(Color color) {
        this.color = color == null ? Color.BLUE : color;
    }

    public Color getLineColor() {
        return color;
    }

    public boolean isPointsVisible() {
        return pointsVisible;
    }

    public void setPointsVisible(boolean pointsVisible) {
        this.pointsVisible = pointsVisible;
    }

    public boolean isLinesVisible() {
        return linesVisible;
    }

    public void setLinesVisible(boolean linesVisible) {
        this.linesVisible = linesVisible;
    }

    public boolean isBarsVisible() {
        return barsVisible;
    }

    public void setBarsVisible(boolean barsVisible) {
        this.barsVisible = barsVisible;
    }

    public PointShape getPointShape() {
        return pointShape;
    }

    public void setPointShape(PointShape pointShape) {
        this.pointShape = pointShape == null ? PointShape.DISC : pointShape;
    }

    public int getPointSize() {
        return pointSize;
    }

    public void setPointSize(Integer pointSize) {
        this.pointSize = pointSize == null ? 6 : Math.max(pointSize, 0);
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
        this.lineWidth = lineWidth == null ? 1 : Math.max(lineWidth, 0);
    }

    /** The paint that fills the area between the line and zero, or null for no fill. */
    public Paint getLineFill() {
        return lineFill;
    }

    public void setLineFill(Paint lineFill) {
        this.lineFill = lineFill;
    }

    public Integer getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(Integer barWidth) {
        this.barWidth = barWidth;
    }
}
