/*
 * Stand-in for JIDE Pivot's IPivotDataModel (not in jide-oss), written for this project from its
 * callers; not the original library. What the pivot pane reads from a pivot data model: its fields
 * by area, and the aggregated table.
 */
package com.jidesoft.pivot;

import java.beans.PropertyChangeListener;

public interface IPivotDataModel {

    PivotField getField(String name);

    PivotField[] getFields();

    PivotField[] getRowFields();

    PivotField[] getColumnFields();

    PivotField[] getDataFields();

    PivotField[] getFilterFields();

    /** The distinct values of the field in the source, sorted. */
    Object[] getPossibleValues(PivotField field);

    /** Aggregates the source rows by the current areas, filters and summary types. */
    PivotResult calculate();

    /** Listeners hear "layout" whenever a field changes area, order, summary or filter. */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
