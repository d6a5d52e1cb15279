/*
 * Stand-in for JIDE Charts' Chart component (not in jide-oss), written for this project from its
 * callers; not the original library. Holds chart models with their styles and paints them: as an
 * XY chart (bars, lines with optional area fill, point marks, grid lines, two placed axes with
 * ticks and labels) or as pies (one per model). The mouse zoomer zooms with the wheel around the
 * pointer, the panner drags the view; a double click shows the whole range again.
 */
package com.jidesoft.chart;

import com.jidesoft.chart.axis.Axis;
import com.jidesoft.chart.axis.AxisPlacement;
import com.jidesoft.chart.axis.CategoryAxis;
import com.jidesoft.chart.axis.NumericAxis;
import com.jidesoft.chart.model.ChartPoint;
import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.model.Highlight;
import com.jidesoft.chart.render.BarRenderer;
import com.jidesoft.chart.render.DefaultBarRenderer;
import com.jidesoft.chart.render.DefaultPieSegmentRenderer;
import com.jidesoft.chart.render.PieSegmentRenderer;
import com.jidesoft.chart.style.ChartStyle;
import com.jidesoft.range.Range;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JPanel;

public class Chart extends JPanel {
    static final Color[] PALETTE = { new Color(0x4E79A7), new Color(0xF28E2B), new Color(0xE15759),
            new Color(0x76B7B2), new Color(0x59A14F), new Color(0xEDC948), new Color(0xB07AA1),
            new Color(0xFF9DA7), new Color(0x9C755F), new Color(0xBAB0AC) };

    private Axis xAxis = new NumericAxis();
    private Axis yAxis = new NumericAxis();
    private final List<DefaultChartModel> models = new ArrayList<>();
    private final List<ChartStyle> styles = new ArrayList<>();
    private final Map<Highlight, ChartStyle> highlightStyles = new HashMap<>();
    private ChartType chartType = ChartType.XY;
    private boolean barsGrouped = true;
    private int barGap = 2;
    private int barGroupGap = 10;
    private BarRenderer barRenderer = new DefaultBarRenderer();
    private PieSegmentRenderer pieSegmentRenderer = new DefaultPieSegmentRenderer();
    private boolean shadowVisible;
    private boolean verticalGridLinesVisible = true;
    private boolean horizontalGridLinesVisible = true;

    /** Zoomed or panned view in axis positions, or null for the whole range. */
    private double[] xView;
    private double[] yView;
    /** Plot area and ranges of the last XY painting, used by the zoomer and panner. */
    private Rectangle lastPlot;
    private double[] lastX;
    private double[] lastY;
    private MouseAdapter zoomer;
    private MouseAdapter panner;

    public Chart() {
        setBackground(Color.WHITE);
        setOpaque(true);
        setPreferredSize(new Dimension(400, 300));
    }

    public void addModel(DefaultChartModel model, ChartStyle style) {
        models.add(model);
        styles.add(style != null ? style : new ChartStyle(PALETTE[(models.size() - 1) % PALETTE.length]));
        firePropertyChange("models", null, getModels());
        repaint();
    }

    public void removeModels() {
        models.clear();
        styles.clear();
        xView = null;
        yView = null;
        firePropertyChange("models", null, getModels());
        repaint();
    }

    public List<DefaultChartModel> getModels() {
        return Collections.unmodifiableList(new ArrayList<>(models));
    }

    public ChartStyle getStyle(DefaultChartModel model) {
        int i = models.indexOf(model);
        return i < 0 ? null : styles.get(i);
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public void setXAxis(Axis axis) {
        xAxis = axis != null ? axis : new NumericAxis();
        xView = null;
        repaint();
    }

    public Axis getYAxis() {
        return yAxis;
    }

    public void setYAxis(Axis axis) {
        yAxis = axis != null ? axis : new NumericAxis();
        yView = null;
        repaint();
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartType(ChartType chartType) {
        this.chartType = chartType != null ? chartType : ChartType.XY;
        repaint();
    }

    public void setBarsGrouped(boolean barsGrouped) {
        this.barsGrouped = barsGrouped;
        repaint();
    }

    public void setBarGap(int barGap) {
        this.barGap = Math.max(0, barGap);
    }

    public void setBarGroupGap(int barGroupGap) {
        this.barGroupGap = Math.max(0, barGroupGap);
    }

    public void setBarRenderer(BarRenderer barRenderer) {
        this.barRenderer = barRenderer != null ? barRenderer : new DefaultBarRenderer();
    }

    public void setPieSegmentRenderer(PieSegmentRenderer renderer) {
        this.pieSegmentRenderer = renderer != null ? renderer : new DefaultPieSegmentRenderer();
    }

    public void setShadowVisible(boolean shadowVisible) {
        this.shadowVisible = shadowVisible;
    }

    public void setVerticalGridLinesVisible(boolean visible) {
        this.verticalGridLinesVisible = visible;
    }

    public void setHorizontalGridLinesVisible(boolean visible) {
        this.horizontalGridLinesVisible = visible;
    }

    /** Kept for the callers; this chart always paints every point. */
    public void setLazyRenderingThreshold(int threshold) {
    }

    /** Points tagged with the highlight are drawn in the given style's colour. */
    public void setHighlightStyle(Highlight highlight, ChartStyle style) {
        if (style == null) {
            highlightStyles.remove(highlight);
        } else {
            highlightStyles.put(highlight, style);
        }
    }

    /** Re-reads the models, styles and axes and paints again. */
    public void update() {
        revalidate();
        repaint();
    }

    public void addMouseZoomer() {
        if (zoomer != null) {
            return;
        }
        zoomer = new MouseAdapter() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                zoom(e.getPoint(), e.getWheelRotation() < 0 ? 0.8 : 1.25);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    xView = null;
                    yView = null;
                    repaint();
                }
            }
        };
        addMouseWheelListener(zoomer);
        addMouseListener(zoomer);
    }

    public void removeMouseZoomer() {
        if (zoomer != null) {
            removeMouseWheelListener(zoomer);
            removeMouseListener(zoomer);
            zoomer = null;
        }
    }

    public void addMousePanner() {
        if (panner != null) {
            return;
        }
        panner = new MouseAdapter() {
            private Point from;

            @Override
            public void mousePressed(MouseEvent e) {
                from = e.getPoint();
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (from != null) {
                    pan(e.getX() - from.x, e.getY() - from.y);
                    from = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                from = null;
            }
        };
        addMouseListener(panner);
        addMouseMotionListener(panner);
    }

    public void removeMousePanner() {
        if (panner != null) {
            removeMouseListener(panner);
            removeMouseMotionListener(panner);
            panner = null;
        }
    }

    private void zoom(Point at, double factor) {
        if (chartType != ChartType.XY || lastPlot == null || !lastPlot.contains(at)) {
            return;
        }
        double fx = (at.x - lastPlot.x) / (double) lastPlot.width;
        double fy = 1 - (at.y - lastPlot.y) / (double) lastPlot.height;
        double cx = lastX[0] + fx * (lastX[1] - lastX[0]);
        double cy = lastY[0] + fy * (lastY[1] - lastY[0]);
        xView = new double[] { cx - (cx - lastX[0]) * factor, cx + (lastX[1] - cx) * factor };
        yView = new double[] { cy - (cy - lastY[0]) * factor, cy + (lastY[1] - cy) * factor };
        repaint();
    }

    private void pan(int dx, int dy) {
        if (chartType != ChartType.XY || lastPlot == null || lastPlot.width <= 0 || lastPlot.height <= 0) {
            return;
        }
        double ux = dx * (lastX[1] - lastX[0]) / lastPlot.width;
        double uy = dy * (lastY[1] - lastY[0]) / lastPlot.height;
        xView = new double[] { lastX[0] - ux, lastX[1] - ux };
        yView = new double[] { lastY[0] + uy, lastY[1] + uy };
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            if (chartType == ChartType.PIE) {
                lastPlot = null;
                paintPies(g2);
            } else {
                paintXY(g2);
            }
        } finally {
            g2.dispose();
        }
    }

    // ---------------------------------------------------------------- XY

    private double xOf(ChartPoint p) {
        if (p.getCategory() != null) {
            return xAxis instanceof CategoryAxis ? ((CategoryAxis) xAxis).positionOf(p.getCategory()) : Double.NaN;
        }
        return p.getXValue();
    }

    private Color colorOf(ChartPoint p, ChartStyle style) {
        if (p.getHighlight() != null) {
            ChartStyle hs = highlightStyles.get(p.getHighlight());
            if (hs != null) {
                return hs.getLineColor();
            }
        }
        return style.getLineColor();
    }

    private double[] fullXRange() {
        if (xAxis instanceof CategoryAxis) {
            int n = ((CategoryAxis) xAxis).getCategories().size();
            return new double[] { 0.5, Math.max(n, 1) + 0.5 };
        }
        double[] r = axisRange(xAxis);
        if (r != null) {
            return r;
        }
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (DefaultChartModel m : models) {
            for (ChartPoint p : m.getPoints()) {
                double x = xOf(p);
                if (!Double.isNaN(x)) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
            }
        }
        if (min > max) {
            return new double[] { 0, 1 };
        }
        double pad = max > min ? (max - min) * 0.05 : Math.max(Math.abs(min) * 0.1, 1);
        return new double[] { min - pad, max + pad };
    }

    private double[] fullYRange() {
        double[] r = axisRange(yAxis);
        if (r != null) {
            return r;
        }
        double min = 0, max = 0;
        boolean any = false;
        for (DefaultChartModel m : models) {
            for (ChartPoint p : m.getPoints()) {
                double y = p.getYValue();
                if (!Double.isNaN(y) && !Double.isInfinite(y)) {
                    min = Math.min(min, y);
                    max = Math.max(max, y);
                    any = true;
                }
            }
        }
        if (!any || min == max) {
            return new double[] { min, min + 1 };
        }
        double pad = (max - min) * 0.05;
        return new double[] { min < 0 ? min - pad : min, max > 0 ? max + pad : max };
    }

    private static double[] axisRange(Axis axis) {
        Range<?> range = axis.getRange();
        if (range == null) {
            return null;
        }
        double min = range.minimum();
        double max = range.maximum();
        if (Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(min) || Double.isInfinite(max)) {
            return null;
        }
        if (min == max) {
            return new double[] { min - 1, max + 1 };
        }
        return new double[] { Math.min(min, max), Math.max(min, max) };
    }

    private List<Double> ticks(Axis axis, double[] range, int maxTicks, double[] stepOut) {
        List<Double> ticks = new ArrayList<>();
        if (axis instanceof CategoryAxis) {
            int n = ((CategoryAxis) axis).getCategories().size();
            int every = Math.max(1, (int) Math.ceil(n / (double) Math.max(maxTicks, 1)));
            for (int i = 1; i <= n; i += every) {
                if (i >= range[0] && i <= range[1]) {
                    ticks.add((double) i);
                }
            }
            stepOut[0] = 1;
            return ticks;
        }
        double step = axis.tickStep(range[1] - range[0], Math.max(maxTicks, 2));
        stepOut[0] = step;
        double first = Math.ceil(range[0] / step) * step;
        for (double t = first; t <= range[1] + step * 1e-9 && ticks.size() < 1000; t += step) {
            ticks.add(Math.abs(t) < step * 1e-9 ? 0.0 : t);
        }
        return ticks;
    }

    private void paintXY(Graphics2D g) {
        FontMetrics fm = g.getFontMetrics();
        double[] xr = xView != null ? xView : fullXRange();
        double[] yr = yView != null ? yView : fullYRange();
        int w = getWidth();
        int h = getHeight();
        double[] yStep = new double[1];
        List<Double> yTicks = ticks(yAxis, yr, Math.max(2, (h - 60) / 40), yStep);
        int yLabelWidth = 0;
        for (double t : yTicks) {
            yLabelWidth = Math.max(yLabelWidth, fm.stringWidth(yAxis.formatTick(t, yStep[0])));
        }
        int line = fm.getHeight();
        boolean yLabel = yAxis.getLabel() != null && yAxis.getLabel().length() > 0;
        boolean xLabel = xAxis.getLabel() != null && xAxis.getLabel().length() > 0;
        int yRoom = yLabelWidth + 8 + (yLabel ? line + 4 : 0);
        int xRoom = line + 8 + (xLabel ? line + 4 : 0);
        boolean yRight = yAxis.getPlacement() == AxisPlacement.TRAILING;
        boolean xTop = xAxis.getPlacement() == AxisPlacement.TRAILING;
        int left = yRight ? 15 : yRoom + 6;
        int right = yRight ? yRoom + 6 : 15;
        int top = xTop ? xRoom + 6 : 10;
        int bottom = xTop ? 10 : xRoom + 6;
        Rectangle plot = new Rectangle(left, top, w - left - right, h - top - bottom);
        if (plot.width < 10 || plot.height < 10) {
            return;
        }
        lastPlot = plot;
        lastX = xr;
        lastY = yr;
        double[] xStep = new double[1];
        List<Double> xTicks = ticks(xAxis, xr, Math.max(2, plot.width / 90), xStep);

        // grid
        g.setColor(new Color(0xE0E0E0));
        if (verticalGridLinesVisible) {
            for (double t : xTicks) {
                int x = (int) Math.round(px(t, xr, plot));
                g.drawLine(x, plot.y, x, plot.y + plot.height);
            }
        }
        if (horizontalGridLinesVisible) {
            for (double t : yTicks) {
                int y = (int) Math.round(py(t, yr, plot));
                g.drawLine(plot.x, y, plot.x + plot.width, y);
            }
        }

        Shape oldClip = g.getClip();
        g.clip(plot);
        if (shadowVisible) {
            Graphics2D sg = (Graphics2D) g.create();
            sg.translate(3, 3);
            paintSeries(sg, xr, yr, plot, true);
            sg.dispose();
        }
        paintSeries(g, xr, yr, plot, false);
        g.setClip(oldClip);

        // axes
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(1f));
        int axisY = axisPosition(xAxis.getPlacement(), plot.y + plot.height, plot.y,
                plot.y + plot.height / 2, py(0, yr, plot), yr);
        int axisX = axisPosition(yAxis.getPlacement(), plot.x, plot.x + plot.width,
                plot.x + plot.width / 2, px(0, xr, plot), xr);
        g.drawLine(plot.x, axisY, plot.x + plot.width, axisY);
        g.drawLine(axisX, plot.y, axisX, plot.y + plot.height);
        for (double t : xTicks) {
            int x = (int) Math.round(px(t, xr, plot));
            String s = xAxis.formatTick(t, xStep[0]);
            g.drawLine(x, axisY, x, xTop ? axisY - 4 : axisY + 4);
            int ty = xTop ? axisY - 6 - fm.getDescent() : axisY + 5 + fm.getAscent();
            g.drawString(s, x - fm.stringWidth(s) / 2, ty);
        }
        for (double t : yTicks) {
            int y = (int) Math.round(py(t, yr, plot));
            String s = yAxis.formatTick(t, yStep[0]);
            g.drawLine(axisX, y, yRight ? axisX + 4 : axisX - 4, y);
            int tx = yRight ? axisX + 6 : axisX - 6 - fm.stringWidth(s);
            g.drawString(s, tx, y + fm.getAscent() / 2 - 1);
        }
        if (xLabel) {
            String s = xAxis.getLabel();
            int ty = xTop ? plot.y - line - 10 - fm.getDescent() : plot.y + plot.height + line + 10 + fm.getAscent();
            g.drawString(s, plot.x + (plot.width - fm.stringWidth(s)) / 2, ty);
        }
        if (yLabel) {
            String s = yAxis.getLabel();
            AffineTransform old = g.getTransform();
            int tx = yRight ? plot.x + plot.width + yLabelWidth + 12 + fm.getAscent() : plot.x - yLabelWidth - 12 - fm.getDescent();
            g.translate(tx, plot.y + (plot.height + fm.stringWidth(s)) / 2);
            g.rotate(-Math.PI / 2);
            g.drawString(s, 0, 0);
            g.setTransform(old);
        }
    }

    private static int axisPosition(AxisPlacement placement, int leading, int trailing, int centre,
            double zero, double[] otherRange) {
        switch (placement) {
        case TRAILING:
            return trailing;
        case CENTER:
            return centre;
        case FLOATING:
            return otherRange[0] <= 0 && otherRange[1] >= 0 ? (int) Math.round(zero) : leading;
        default:
            return leading;
        }
    }

    private static double px(double x, double[] xr, Rectangle plot) {
        return plot.x + (x - xr[0]) / (xr[1] - xr[0]) * plot.width;
    }

    private static double py(double y, double[] yr, Rectangle plot) {
        return plot.y + plot.height - (y - yr[0]) / (yr[1] - yr[0]) * plot.height;
    }

    private void paintSeries(Graphics2D g, double[] xr, double[] yr, Rectangle plot, boolean shadow) {
        Color shadowColor = new Color(0, 0, 0, 50);
        double base = Math.max(yr[0], Math.min(yr[1], 0));
        double basePx = py(base, yr, plot);

        // bars
        List<Integer> barModels = new ArrayList<>();
        for (int i = 0; i < models.size(); i++) {
            if (styles.get(i).isBarsVisible()) {
                barModels.add(i);
            }
        }
        if (!barModels.isEmpty()) {
            double slotPx = barSlot(barModels) * plot.width / (xr[1] - xr[0]);
            double groupPx = Math.max(1, slotPx - barGroupGap);
            int m = barModels.size();
            for (int k = 0; k < m; k++) {
                DefaultChartModel model = models.get(barModels.get(k));
                ChartStyle style = styles.get(barModels.get(k));
                boolean grouped = barsGrouped && m > 1;
                double each = grouped ? Math.max(1, (groupPx - barGap * (m - 1)) / m) : groupPx;
                if (style.getBarWidth() != null && style.getBarWidth() > 0) {
                    each = style.getBarWidth();
                }
                double groupWidth = grouped ? m * each + (m - 1) * barGap : each;
                for (ChartPoint p : model.getPoints()) {
                    double x = xOf(p);
                    if (Double.isNaN(x) || Double.isNaN(p.getYValue())) {
                        continue;
                    }
                    double leftPx = px(x, xr, plot) - groupWidth / 2 + (grouped ? k * (each + barGap) : 0);
                    double yPx = py(p.getYValue(), yr, plot);
                    Rectangle bar = new Rectangle((int) Math.round(leftPx), (int) Math.round(Math.min(yPx, basePx)),
                            (int) Math.max(1, Math.round(each)), (int) Math.round(Math.abs(yPx - basePx)));
                    if (shadow) {
                        g.setColor(shadowColor);
                        g.fill(bar);
                    } else {
                        barRenderer.renderBar(g, bar, colorOf(p, style));
                    }
                }
            }
        }

        // lines and area fills
        for (int i = 0; i < models.size(); i++) {
            ChartStyle style = styles.get(i);
            if (!style.isLinesVisible()) {
                continue;
            }
            GeneralPath path = new GeneralPath();
            double firstX = Double.NaN, lastXPx = Double.NaN;
            for (ChartPoint p : models.get(i).getPoints()) {
                double x = xOf(p);
                if (Double.isNaN(x) || Double.isNaN(p.getYValue())) {
                    continue;
                }
                double xp = px(x, xr, plot), yp = py(p.getYValue(), yr, plot);
                if (Double.isNaN(firstX)) {
                    path.moveTo(xp, yp);
                    firstX = xp;
                } else {
                    path.lineTo(xp, yp);
                }
                lastXPx = xp;
            }
            if (Double.isNaN(firstX)) {
                continue;
            }
            if (style.getLineFill() != null && !shadow) {
                GeneralPath area = new GeneralPath(path);
                area.lineTo(lastXPx, basePx);
                area.lineTo(firstX, basePx);
                area.closePath();
                g.setPaint(style.getLineFill());
                g.fill(area);
            }
            if (style.getLineWidth() > 0) {
                g.setColor(shadow ? shadowColor : style.getLineColor());
                g.setStroke(new BasicStroke(style.getLineWidth(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(path);
            }
        }

        // points
        for (int i = 0; i < models.size(); i++) {
            ChartStyle style = styles.get(i);
            if (!style.isPointsVisible() || style.getPointSize() <= 0) {
                continue;
            }
            for (ChartPoint p : models.get(i).getPoints()) {
                double x = xOf(p);
                if (Double.isNaN(x) || Double.isNaN(p.getYValue())) {
                    continue;
                }
                g.setColor(shadow ? shadowColor : colorOf(p, style));
                style.getPointShape().draw(g, px(x, xr, plot), py(p.getYValue(), yr, plot), style.getPointSize());
            }
        }
    }

    /** The width given to one x position of bars, in axis units. */
    private double barSlot(List<Integer> barModels) {
        if (xAxis instanceof CategoryAxis) {
            return 1;
        }
        TreeSet<Double> xs = new TreeSet<>();
        for (int i : barModels) {
            for (ChartPoint p : models.get(i).getPoints()) {
                double x = xOf(p);
                if (!Double.isNaN(x)) {
                    xs.add(x);
                }
            }
        }
        double slot = Double.POSITIVE_INFINITY;
        Double prev = null;
        for (Double x : xs) {
            if (prev != null) {
                slot = Math.min(slot, x - prev);
            }
            prev = x;
        }
        if (Double.isInfinite(slot)) {
            double[] r = fullXRange();
            slot = (r[1] - r[0]) / 10;
        }
        return slot;
    }

    // ---------------------------------------------------------------- pie

    private void paintPies(Graphics2D g) {
        List<DefaultChartModel> shown = new ArrayList<>();
        for (DefaultChartModel m : models) {
            if (m.getPointCount() > 0) {
                shown.add(m);
            }
        }
        if (shown.isEmpty()) {
            return;
        }
        FontMetrics fm = g.getFontMetrics();
        int cellWidth = getWidth() / shown.size();
        DecimalFormat percent = new DecimalFormat("0.0%");
        for (int c = 0; c < shown.size(); c++) {
            DefaultChartModel model = shown.get(c);
            Rectangle cell = new Rectangle(c * cellWidth, 0, cellWidth, getHeight());
            int titleHeight = shown.size() > 1 ? fm.getHeight() + 4 : 0;
            if (titleHeight > 0 && model.getName() != null) {
                g.setColor(Color.DARK_GRAY);
                g.drawString(model.getName(), cell.x + (cell.width - fm.stringWidth(model.getName())) / 2,
                        fm.getAscent() + 2);
            }
            int margin = Math.max(20, Math.min(cell.width, cell.height) / 6);
            int size = Math.min(cell.width, cell.height - titleHeight) - 2 * margin - fm.getHeight();
            if (size < 10) {
                continue;
            }
            Rectangle2D square = new Rectangle2D.Double(cell.getCenterX() - size / 2.0,
                    titleHeight + (cell.height - titleHeight - size) / 2.0, size, size);
            Rectangle2D pie = pieSegmentRenderer.getPieBounds(square);
            double total = 0;
            for (ChartPoint p : model.getPoints()) {
                if (p.getYValue() > 0) {
                    total += p.getYValue();
                }
            }
            if (total <= 0) {
                continue;
            }
            if (shadowVisible) {
                g.setColor(new Color(0, 0, 0, 50));
                g.fill(new Ellipse2D.Double(pie.getX() + 5, pie.getY() + 5, pie.getWidth(), pie.getHeight()));
            }
            ChartStyle style = getStyle(model);
            List<double[]> segments = new ArrayList<>();
            List<Color> colors = new ArrayList<>();
            List<ChartPoint> points = new ArrayList<>();
            double start = 90;
            int index = 0;
            for (ChartPoint p : model.getPoints()) {
                if (p.getYValue() <= 0) {
                    continue;
                }
                double extent = -360 * p.getYValue() / total;
                segments.add(new double[] { start, extent });
                Color color = PALETTE[index % PALETTE.length];
                if (p.getHighlight() != null && highlightStyles.containsKey(p.getHighlight())) {
                    color = colorOf(p, style);
                }
                colors.add(color);
                points.add(p);
                start += extent;
                index++;
            }
            for (int i = 0; i < segments.size(); i++) {
                pieSegmentRenderer.renderSide(g, pie, segments.get(i)[0], segments.get(i)[1], colors.get(i));
            }
            for (int i = 0; i < segments.size(); i++) {
                pieSegmentRenderer.renderSegment(g, pie, segments.get(i)[0], segments.get(i)[1], colors.get(i));
            }
            g.setColor(Color.DARK_GRAY);
            for (int i = 0; i < segments.size(); i++) {
                ChartPoint p = points.get(i);
                double mid = Math.toRadians(segments.get(i)[0] + segments.get(i)[1] / 2);
                double lx = pie.getCenterX() + Math.cos(mid) * (pie.getWidth() / 2 + 8);
                double ly = pie.getCenterY() - Math.sin(mid) * (pie.getHeight() / 2 + 8);
                String name = p.getCategory() != null ? CategoryAxis.label(p.getCategory())
                        : new DecimalFormat("#,##0.##").format(p.getXValue());
                String s = name + " (" + percent.format(p.getYValue() / total) + ")";
                int sw = fm.stringWidth(s);
                double tx = Math.cos(mid) >= 0 ? lx : lx - sw;
                g.drawString(s, (float) tx, (float) (ly + fm.getAscent() / 2.0));
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + chartType + ", models=" + Arrays.toString(models.toArray()) + "]";
    }
}
