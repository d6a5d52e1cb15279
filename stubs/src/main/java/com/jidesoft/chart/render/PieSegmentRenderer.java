/*
 * Stand-in for JIDE Charts' PieSegmentRenderer (not in jide-oss), written for this project from
 * its callers; not the original library. Draws one segment of a pie. The chart first asks for the
 * bounds of the pie's top within the square it has, then draws every segment's side (only 3D
 * renderers draw one), then every segment.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public interface PieSegmentRenderer {

    /** Draws the segment from startAngle over extent degrees (counter-clockwise, 0 at 3 o'clock). */
    void renderSegment(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color);

    /** The bounds of the pie's top face within the square given by the chart. */
    default Rectangle2D getPieBounds(Rectangle2D square) {
        return square;
    }

    /** Draws the side of the segment below its top; flat renderers draw none. */
    default void renderSide(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color) {
    }
}
