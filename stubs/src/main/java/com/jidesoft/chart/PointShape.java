/*
 * Stand-in for JIDE Charts' PointShape (not in jide-oss), written for this project from its
 * callers; not the original library. The marks drawn at the points of a chart model.
 */
package com.jidesoft.chart;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public enum PointShape {
    CIRCLE,
    DISC,
    SQUARE,
    BOX,
    DIAMOND,
    DOWN_TRIANGLE,
    UP_TRIANGLE,
    HORIZONTAL_LINE,
    VERTICAL_LINE,
    UPRIGHT_CROSS;

    /** Draws the mark centred on (x, y) with the given size in pixels, in the current paint. */
    public void draw(Graphics2D g, double x, double y, int size) {
        double h = Math.max(size, 1) / 2.0;
        Stroke old = g.getStroke();
        g.setStroke(new BasicStroke(1.2f));
        switch (this) {
        case CIRCLE:
            g.draw(new Ellipse2D.Double(x - h, y - h, 2 * h, 2 * h));
            break;
        case DISC:
            g.fill(new Ellipse2D.Double(x - h, y - h, 2 * h, 2 * h));
            break;
        case SQUARE:
            g.draw(new Rectangle2D.Double(x - h, y - h, 2 * h, 2 * h));
            break;
        case BOX:
            g.fill(new Rectangle2D.Double(x - h, y - h, 2 * h, 2 * h));
            break;
        case DIAMOND:
            g.fill(polygon(new double[] { x, x + h, x, x - h }, new double[] { y - h, y, y + h, y }));
            break;
        case DOWN_TRIANGLE:
            g.fill(polygon(new double[] { x - h, x + h, x }, new double[] { y - h, y - h, y + h }));
            break;
        case UP_TRIANGLE:
            g.fill(polygon(new double[] { x - h, x + h, x }, new double[] { y + h, y + h, y - h }));
            break;
        case HORIZONTAL_LINE:
            g.draw(new Line2D.Double(x - h, y, x + h, y));
            break;
        case VERTICAL_LINE:
            g.draw(new Line2D.Double(x, y - h, x, y + h));
            break;
        case UPRIGHT_CROSS:
            g.draw(new Line2D.Double(x - h, y, x + h, y));
            g.draw(new Line2D.Double(x, y - h, x, y + h));
            break;
        default:
            break;
        }
        g.setStroke(old);
    }

    private static Polygon polygon(double[] xs, double[] ys) {
        Polygon p = new Polygon();
        for (int i = 0; i < xs.length; i++) {
            p.addPoint((int) Math.round(xs[i]), (int) Math.round(ys[i]));
        }
        return p;
    }
}
