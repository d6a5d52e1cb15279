/*
 * Stand-in for JIDE Charts' Meter (not in jide-oss), written for this project from its callers;
 * not the original library. A round dial with a needle showing one value. The scale runs from zero
 * to a round bound (1, 2 or 5 times a power of ten) at or above the value, or from minus that
 * bound to zero for a negative value. Its size follows the font.
 */
package com.jidesoft.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;

import javax.swing.JComponent;

public class Meter extends JComponent {
    private static final double START = 225;
    private static final double SWEEP = 270;
    private double value;
    private Color faceColor = new Color(0xF4, 0xF4, 0xF0);
    private Color needleColor = new Color(0xC0, 0x20, 0x20);
    private Color tickColor = Color.DARK_GRAY;

    public Meter() {
        setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    }

    public void setValue(double value) {
        this.value = value;
        repaint();
    }

    public Color getFaceColor() {
        return faceColor;
    }

    public void setFaceColor(Color faceColor) {
        this.faceColor = faceColor;
        repaint();
    }

    public Color getNeedleColor() {
        return needleColor;
    }

    public void setNeedleColor(Color needleColor) {
        this.needleColor = needleColor;
        repaint();
    }

    public Color getTickColor() {
        return tickColor;
    }

    public void setTickColor(Color tickColor) {
        this.tickColor = tickColor;
        repaint();
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        int d = Math.max(120, getFont().getSize() * 16);
        return new Dimension(d, d);
    }

    /** The scale as {minimum, maximum}. */
    double[] scale() {
        double v = Math.abs(value);
        double bound;
        if (v == 0 || Double.isNaN(v) || Double.isInfinite(v)) {
            bound = 100;
        } else {
            double magnitude = Math.pow(10, Math.floor(Math.log10(v)));
            bound = 10 * magnitude;
            for (double s : new double[] { 1, 2, 5, 10 }) {
                if (s * magnitude >= v) {
                    bound = s * magnitude;
                    break;
                }
            }
        }
        return value < 0 ? new double[] { -bound, 0 } : new double[] { 0, bound };
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            int size = Math.min(getWidth(), getHeight()) - 4;
            if (size < 20) {
                return;
            }
            double cx = getWidth() / 2.0, cy = getHeight() / 2.0, r = size / 2.0;
            g2.setColor(faceColor);
            g2.fill(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));
            g2.setColor(tickColor);
            g2.setStroke(new BasicStroke(2f));
            g2.draw(new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r));

            double[] scale = scale();
            DecimalFormat format = new DecimalFormat("#,##0.###");
            for (int i = 0; i <= 50; i++) {
                double a = Math.toRadians(START - SWEEP * i / 50);
                boolean major = i % 5 == 0;
                double outer = r * 0.92, inner = r * (major ? 0.78 : 0.86);
                g2.setStroke(new BasicStroke(major ? 2f : 1f));
                g2.draw(new Line2D.Double(cx + Math.cos(a) * inner, cy - Math.sin(a) * inner,
                        cx + Math.cos(a) * outer, cy - Math.sin(a) * outer));
                if (major) {
                    String s = format.format(scale[0] + (scale[1] - scale[0]) * i / 50);
                    double tr = r * 0.62;
                    g2.drawString(s, (float) (cx + Math.cos(a) * tr - fm.stringWidth(s) / 2.0),
                            (float) (cy - Math.sin(a) * tr + fm.getAscent() / 2.0 - 1));
                }
            }
            String text = format.format(value);
            g2.drawString(text, (float) (cx - fm.stringWidth(text) / 2.0), (float) (cy + r * 0.45));

            double shown = Math.max(scale[0], Math.min(scale[1], value));
            double a = Math.toRadians(START - SWEEP * (shown - scale[0]) / (scale[1] - scale[0]));
            g2.setColor(needleColor);
            g2.setStroke(new BasicStroke(Math.max(2f, size / 60f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Double(cx, cy, cx + Math.cos(a) * r * 0.8, cy - Math.sin(a) * r * 0.8));
            double hub = Math.max(4, r * 0.06);
            g2.fill(new Ellipse2D.Double(cx - hub, cy - hub, 2 * hub, 2 * hub));
        } finally {
            g2.dispose();
        }
    }
}
