/*
 * Stand-in for com.borland.dx.dataset.CalcFieldsListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Computes the calculated columns (calc type CalcType.CALC) of a row: reads changedRow, writes the
 * calculated values into calcRow. Called whenever a row is read after its values changed.
 */
public interface CalcFieldsListener extends EventListener {
    void calcFields(ReadRow changedRow, DataRow calcRow, boolean isPosted);
}
