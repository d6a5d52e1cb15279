/*
 * Stand-in for com.borland.dx.dataset.ColumnCustomEditListener (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Edits a value of a custom-editable column in its own way (usually a selection dialog). Returns
 * the new value, or null when the edit was cancelled. Data-aware components call
 * {@link Column#customEdit(DataSet)}, which asks the listeners.
 */
public interface ColumnCustomEditListener extends EventListener {
    Variant customEdit(DataSet dataSet, Column column);
}
