/*
 * Stand-in for JIDE Charts' DefaultBarRenderer (not in jide-oss), written for this project from
 * its callers; not the original library. A flat bar with a darker outline.
 */
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class DefaultBarRenderer implements BarRenderer {

    @Override
    public void renderBar(Graphics2D g, Rectangle bar, Color color) {
        g.setColor(color);
        g.fill(bar);
        g.setColor(color.darker());
        g.draw(bar);
    }
}
