/*
 * Stand-in for JIDE Charts' AxisPlacement (not in jide-oss), written for this project from its
 * callers; not the original library. Where an axis is drawn: LEADING is the bottom of the plot for
 * the x axis and its left side for the y axis, TRAILING the opposite side, CENTER the middle of
 * the plot, and FLOATING the zero of the other axis (the LEADING side when zero is not shown).
 */
package com.jidesoft.chart.axis;

public enum AxisPlacement {
    LEADING,
    TRAILING,
    CENTER,
    FLOATING
}
