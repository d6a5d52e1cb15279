/*
 * Stand-in for JIDE Charts' ChartType (not in jide-oss), written for this project from its
 * callers; not the original library. XY plots points, lines and bars on two axes; PIE draws the
 * first model as a pie.
 */
package com.jidesoft.chart;

public enum ChartType {
    XY,
    PIE
}
