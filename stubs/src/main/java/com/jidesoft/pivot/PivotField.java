/*
 * Stand-in for JIDE Pivot's PivotField (not in jide-oss), written for this project from its
 * callers; not the original library. One column of the source table as a pivot field: its area
 * (AREA_ROW 0, AREA_COLUMN 1, AREA_FILTER 2, AREA_DATA 3, or AREA_NONE -1 when only in the field
 * list), its order within the area, how its values are summarised in the data area (SUMMARY_SUM 0,
 * SUMMARY_COUNT 1 by default, SUMMARY_MAX, SUMMARY_MIN, SUMMARY_MEAN), the converter context that
 * formats its values, and, as a filter field, the values let through (null for all). Every change
 * is a bound property ("areaType", "areaIndex", "summaryType", "title", "selectedValues", ...).
 */
package com.jidesoft.pivot;

import com.jidesoft.converter.ConverterContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

public class PivotField {
    public static final int AREA_NONE = -1;
    public static final int AREA_ROW = 0;
    public static final int AREA_COLUMN = 1;
    public static final int AREA_FILTER = 2;
    public static final int AREA_DATA = 3;

    public static final int SUMMARY_SUM = 0;
    public static final int SUMMARY_COUNT = 1;
    public static final int SUMMARY_MAX = 2;
    public static final int SUMMARY_MIN = 3;
    public static final int SUMMARY_MEAN = 4;

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final String name;
    private final int modelIndex;
    private final Class<?> type;
    private String title;
    private int areaType = AREA_NONE;
    private int areaIndex = -1;
    private int summaryType = SUMMARY_COUNT;
    private int preferredWidth = -1;
    private ConverterContext converterContext;
    private Object[] selectedValues;

    PivotField(String name, int modelIndex, Class<?> type) {
        this.name = name;
        this.modelIndex = modelIndex;
        this.type = type == null ? Object.class : type;
        this.title = name;
    }

    public String getName() {
        return name;
    }

    /** The column of the source table model the field reads. */
    public int getModelIndex() {
        return modelIndex;
    }

    public Class<?> getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title == null ? name : title;
        support.firePropertyChange("title", old, this.title);
    }

    public int getAreaType() {
        return areaType;
    }

    public void setAreaType(int areaType) {
        int old = this.areaType;
        this.areaType = areaType;
        support.firePropertyChange("areaType", Integer.valueOf(old), Integer.valueOf(areaType));
    }

    public int getAreaIndex() {
        return areaIndex;
    }

    public void setAreaIndex(int areaIndex) {
        int old = this.areaIndex;
        this.areaIndex = areaIndex;
        support.firePropertyChange("areaIndex", Integer.valueOf(old), Integer.valueOf(areaIndex));
    }

    public int getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(int summaryType) {
        int old = this.summaryType;
        this.summaryType = summaryType;
        support.firePropertyChange("summaryType", Integer.valueOf(old), Integer.valueOf(summaryType));
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(int preferredWidth) {
        int old = this.preferredWidth;
        this.preferredWidth = preferredWidth;
        support.firePropertyChange("preferredWidth", Integer.valueOf(old), Integer.valueOf(preferredWidth));
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(ConverterContext converterContext) {
        ConverterContext old = this.converterContext;
        this.converterContext = converterContext;
        support.firePropertyChange("converterContext", old, converterContext);
    }

    /** The values a filter field lets through, or null for all. */
    public Object[] getSelectedValues() {
        return selectedValues == null ? null : selectedValues.clone();
    }

    public void setSelectedValues(Object[] selectedValues) {
        Object[] old = this.selectedValues;
        this.selectedValues = selectedValues == null ? null : selectedValues.clone();
        if (!Arrays.equals(old, this.selectedValues)) {
            support.firePropertyChange("selectedValues", old, getSelectedValues());
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        return title;
    }
}
