/*
 * Stand-in for JIDE Charts' Legend (not in jide-oss), written for this project from its callers;
 * not the original library. Lists the models of a chart, each with a swatch of its colour, in a
 * grid of the given number of columns; follows the chart when models are added or removed.
 */
package com.jidesoft.chart;

import com.jidesoft.chart.model.DefaultChartModel;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Legend extends JPanel {
    private final Chart chart;
    private int columns = 1;

    public Legend(Chart chart) {
        this.chart = chart;
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        chart.addPropertyChangeListener("models", e -> rebuild());
        rebuild();
    }

    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
        rebuild();
    }

    private void rebuild() {
        removeAll();
        setLayout(new GridLayout(0, columns, 8, 2));
        for (DefaultChartModel model : chart.getModels()) {
            ChartStyle style = chart.getStyle(model);
            Color color = style != null ? style.getLineColor() : Color.GRAY;
            add(new JLabel(model.getName(), new Swatch(color), JLabel.LEADING));
        }
        revalidate();
        repaint();
    }

    private static final class Swatch implements Icon {
        private final Color color;

        Swatch(Color color) {
            this.color = color;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, getIconWidth(), getIconHeight());
            g.setColor(color.darker());
            g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 12;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
