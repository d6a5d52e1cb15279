/*
 * Stand-in for JIDE Charts' DefaultChartModel (not in jide-oss), written for this project from
 * its callers; not the original library. A named list of chart points, kept in insertion order.
 */
package com.jidesoft.chart.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DefaultChartModel {
    private final String name;
    private final List<ChartPoint> points = new ArrayList<>();

    public DefaultChartModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the point without telling any listener, unlike JIDE's DefaultChartModel, which notifies
     * its listeners.
     */
    public void addPoint(ChartPoint point) {
        points.add(point);
    }

    public int getPointCount() {
        return points.size();
    }

    public List<ChartPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    @Override
    public String toString() {
        return name;
    }
}
