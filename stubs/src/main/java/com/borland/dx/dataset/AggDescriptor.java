/*
 * Stand-in for com.borland.dx.dataset.AggDescriptor (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;

/**
 * Defines an aggregated column (CalcType.AGGREGATE): the operator applied to aggColumn over the
 * rows of the data set, or, with group columns, over the rows whose group columns equal the
 * current row's.
 */
public class AggDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] groupColumns;
    private final String aggColumn;
    private final AggOperator aggOperator;

    public AggDescriptor(String[] groupColumns, String aggColumn, AggOperator aggOperator) {
        this.groupColumns = groupColumns;
        this.aggColumn = aggColumn;
        this.aggOperator = aggOperator;
    }

    public String[] getGroupColumns() {
        return groupColumns;
    }

    public String getAggColumn() {
        return aggColumn;
    }

    public AggOperator getAggOperator() {
        return aggOperator;
    }
}
