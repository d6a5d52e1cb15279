/*
 * Stand-in for JIDE Charts' BarRenderer (not in jide-oss), written for this project from its
 * callers; not the original library. Draws one vertical bar of a chart.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface BarRenderer {

    /** Draws a bar filling the given rectangle in the given colour. */
    void renderBar(Graphics2D g, Rectangle bar, Color color);
}
