// Stand-in for com.jalratro.econnect.condutil.SortNode, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import java.io.Serializable;

/**
 * One sort key: a field name and its trend, "A" ascending or anything else ("D") descending.
 */
public class SortNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public String name;

    public String trend = "A";

    public SortNode(String name, String trend) {
        this.name = name;
        this.trend = trend;
    }

    public boolean isAscending() {
        return trend == null || trend.length() == 0 || trend.equalsIgnoreCase("A") || trend.equalsIgnoreCase("ASC");
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString() {
        return name + (isAscending() ? " A" : " D");
    }
}
