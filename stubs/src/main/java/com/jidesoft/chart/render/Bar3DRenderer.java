/*
 * Stand-in for JIDE Charts' Bar3DRenderer (not in jide-oss), written for this project from its
 * callers; not the original library. A box: the front face, a lighter top and a darker side going
 * back to the upper right.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

public class Bar3DRenderer implements BarRenderer {

    @Override
    public void renderBar(Graphics2D g, Rectangle bar, Color color) {
        int d = Math.max(2, Math.min(10, bar.width / 3));
        int x0 = bar.x, y0 = bar.y, x1 = bar.x + bar.width, y1 = bar.y + bar.height;
        g.setColor(color.brighter());
        g.fill(new Polygon(new int[] { x0, x0 + d, x1 + d, x1 }, new int[] { y0, y0 - d, y0 - d, y0 }, 4));
        g.setColor(color.darker());
        g.fill(new Polygon(new int[] { x1, x1 + d, x1 + d, x1 }, new int[] { y0, y0 - d, y1 - d, y1 }, 4));
        g.setColor(color);
        g.fill(bar);
        g.setColor(color.darker().darker());
        g.draw(bar);
    }
}
