/*
 * Stand-in for JIDE Charts' Pie3DRenderer (not in jide-oss), written for this project from its
 * callers; not the original library. A tilted pie: the top is an ellipse and the front segments
 * show a darker side below it.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

public class Pie3DRenderer implements PieSegmentRenderer {

    @Override
    public Rectangle2D getPieBounds(Rectangle2D square) {
        double h = square.getHeight() * 0.6;
        double depth = square.getHeight() * 0.1;
        return new Rectangle2D.Double(square.getX(), square.getCenterY() - (h + depth) / 2,
                square.getWidth(), h);
    }

    @Override
    public void renderSide(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color) {
        int depth = (int) Math.max(2, pie.getHeight() / 6);
        g.setColor(color.darker());
        for (int i = depth; i > 0; i--) {
            Rectangle2D lower = new Rectangle2D.Double(pie.getX(), pie.getY() + i, pie.getWidth(), pie.getHeight());
            g.fill(new Arc2D.Double(lower, startAngle, extent, Arc2D.PIE));
        }
    }

    @Override
    public void renderSegment(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color) {
        Arc2D arc = new Arc2D.Double(pie, startAngle, extent, Arc2D.PIE);
        g.setColor(color);
        g.fill(arc);
        g.setColor(color.darker());
        g.draw(arc);
    }
}
