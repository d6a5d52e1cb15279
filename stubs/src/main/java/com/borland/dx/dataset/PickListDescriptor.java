/*
 * Stand-in for com.borland.dx.dataset.PickListDescriptor (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * A pick list for a column: the rows of pickListDataSet offer values; choosing a row copies its
 * pickListColumns into the destinationColumns of the edited row. pickListDisplayColumns are the
 * columns shown to choose from. For a LOOKUP column (CalcType.LOOKUP) the column's value is the
 * lookupDisplayColumn of the pick list row whose pickListColumns equal the row's
 * destinationColumns. enforceIntegrity: only values from the list may be chosen.
 */
public class PickListDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final transient DataSet pickListDataSet;
    private final String[] pickListColumns;
    private final String[] pickListDisplayColumns;
    private final String[] destinationColumns;
    private final String lookupDisplayColumn;
    private final boolean enforceIntegrity;

    public PickListDescriptor(DataSet pickListDataSet, String[] pickListColumns,
            String[] pickListDisplayColumns, String[] destinationColumns,
            String lookupDisplayColumn, boolean enforceIntegrity) {
        this.pickListDataSet = pickListDataSet;
        this.pickListColumns = pickListColumns;
        this.pickListDisplayColumns = pickListDisplayColumns;
        this.destinationColumns = destinationColumns;
        this.lookupDisplayColumn = lookupDisplayColumn;
        this.enforceIntegrity = enforceIntegrity;
    }

    public DataSet getPickListDataSet() {
        return pickListDataSet;
    }

    public String[] getPickListColumns() {
        return pickListColumns;
    }

    public String[] getPickListDisplayColumns() {
        return pickListDisplayColumns;
    }

    public String[] getDestinationColumns() {
        return destinationColumns;
    }

    /** The column shown by a lookup; the first display column when none was named. */
    public String getLookupDisplayColumn() {
        if (lookupDisplayColumn == null && pickListDisplayColumns != null
                && pickListDisplayColumns.length > 0) {
            return pickListDisplayColumns[0];
        }
        return lookupDisplayColumn;
    }

    public boolean isEnforceIntegrity() {
        return enforceIntegrity;
    }
}
