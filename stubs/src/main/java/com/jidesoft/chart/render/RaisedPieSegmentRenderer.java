/*
 * Stand-in for JIDE Charts' RaisedPieSegmentRenderer (not in jide-oss), written for this project
 * from its callers; not the original library. A segment shaded from a light centre to its colour
 * at the rim, so the pie looks domed.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class RaisedPieSegmentRenderer implements PieSegmentRenderer {

    @Override
    public void renderSegment(Graphics2D g, Rectangle2D pie, double startAngle, double extent, Color color) {
        Arc2D arc = new Arc2D.Double(pie, startAngle, extent, Arc2D.PIE);
        float radius = (float) Math.max(1, Math.min(pie.getWidth(), pie.getHeight()) / 2);
        Point2D centre = new Point2D.Double(pie.getCenterX() - radius / 4, pie.getCenterY() - radius / 4);
        g.setPaint(new RadialGradientPaint(centre, radius * 1.25f, new float[] { 0f, 1f },
                new Color[] { color.brighter(), color.darker() }));
        g.fill(arc);
        g.setColor(color.darker().darker());
        g.draw(arc);
    }
}
