/*
 * Stand-in for JIDE Charts' DefaultPieSegmentRenderer (not in jide-oss), written for this project
 * from its callers; not the original library. A flat segment with a white edge.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

public class DefaultPieSegmentRenderer implements PieSegmentRenderer {

    @Override
    public void renderSegment(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color) {
        Arc2D arc = new Arc2D.Double(pie, startAngle, extent, Arc2D.PIE);
        g.setColor(color);
        g.fill(arc);
        g.setColor(Color.WHITE);
        g.draw(arc);
    }
}
