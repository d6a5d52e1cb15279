/*
 * Stand-in for JIDE Charts' CylinderBarRenderer (not in jide-oss), written for this project from
 * its callers; not the original library. A bar shaded across its width like a cylinder, with an
 * elliptic top.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;

public class CylinderBarRenderer implements BarRenderer {

    @Override
    public void renderBar(Graphics2D g, Rectangle bar, Color color) {
        float mid = bar.x + bar.width / 3f;
        g.setPaint(new GradientPaint(bar.x, 0, color.darker(), mid, 0, color.brighter(), true));
        g.fill(bar);
        int h = Math.max(2, Math.min(bar.width / 4, 10));
        g.setColor(color);
        g.fill(new Ellipse2D.Double(bar.x, bar.y - h / 2.0, bar.width, h));
        g.setColor(color.darker());
        g.draw(new Ellipse2D.Double(bar.x, bar.y - h / 2.0, bar.width, h));
    }
}
