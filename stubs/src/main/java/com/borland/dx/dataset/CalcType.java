/*
 * Stand-in for com.borland.dx.dataset.CalcType (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

/**
 * Calc type codes of a Column (Column.setCalcType): NO_CALC 0 (stored value), CALC 1 (computed by
 * the data set's CalcFieldsListener), AGGREGATE 2 (computed from an AggDescriptor over the rows),
 * LOOKUP 3 (looked up through the column's PickListDescriptor).
 */
public interface CalcType {
    int NO_CALC = 0;
    int CALC = 1;
    int AGGREGATE = 2;
    int LOOKUP = 3;
}
