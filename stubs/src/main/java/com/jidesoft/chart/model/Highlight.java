/*
 * Stand-in for JIDE Charts' Highlight (not in jide-oss), written for this project from its
 * callers; not the original library. A named tag on chart points; the chart draws tagged points
 * in the style set for the tag (Chart.setHighlightStyle). Two highlights with the same name are
 * the same tag.
 */
package com.jidesoft.chart.model;

public class Highlight {
    private final String name;

    public Highlight(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Highlight && java.util.Objects.equals(name, ((Highlight) o).name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
