/*
 * Stand-in for JIDE Charts' RaisedBarRenderer (not in jide-oss), written for this project from
 * its callers; not the original library. A bar with a bevelled edge: light at the top and left,
 * dark at the bottom and right.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

public class RaisedBarRenderer implements BarRenderer {

    @Override
    public void renderBar(Graphics2D g, Rectangle bar, Color color) {
        g.setColor(color);
        g.fill(bar);
        int e = Math.max(1, Math.min(4, Math.min(bar.width, bar.height) / 4));
        int x0 = bar.x, y0 = bar.y, x1 = bar.x + bar.width, y1 = bar.y + bar.height;
        g.setColor(color.brighter());
        g.fill(new Polygon(new int[] { x0, x1, x1 - e, x0 + e, x0 + e, x0 },
                new int[] { y0, y0, y0 + e, y0 + e, y1 - e, y1 }, 6));
        g.setColor(color.darker());
        g.fill(new Polygon(new int[] { x1, x1, x0, x0 + e, x1 - e, x1 - e },
                new int[] { y0, y1, y1, y1 - e, y1 - e, y0 + e }, 6));
    }
}
