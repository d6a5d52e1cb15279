/*
 * Stand-in for JIDE Charts' CategoryAxis (not in jide-oss), written for this project from its
 * callers; not the original library. An axis of categories spaced evenly: the n-th category of
 * the range sits at position n (counted from 1).
 */
package com.jidesoft.chart.axis;

import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;

import java.util.List;

public class CategoryAxis extends Axis {

    public CategoryAxis(CategoryRange<?> range) {
        super(range);
    }

    @SuppressWarnings("unchecked")
    public List<Category<Object>> getCategories() {
        return ((CategoryRange<Object>) getRange()).getCategoryValues();
    }

    /** The position of the category (1 for the first), or -1 when the axis does not hold it. */
    public int positionOf(Category<?> category) {
        List<Category<Object>> categories = getCategories();
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i) == category) {
                return i + 1;
            }
        }
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).equals(category)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public String formatTick(double position, double step) {
        List<Category<Object>> categories = getCategories();
        int index = (int) Math.round(position) - 1;
        return index >= 0 && index < categories.size() ? label(categories.get(index)) : "";
    }

    /** The name of a category, or the text of its value when it has no name. */
    public static String label(Category<?> category) {
        String name = category.getName();
        return name != null ? name : String.valueOf(category.getValue());
    }
}
