// Stand-in for com.jalratro.econnect.condutil.ConditionValuePickable, written for this project from its callers; not the original library.
package com.jalratro.econnect.condutil;

import com.jalratro.econnect.dataformat.VariantHolder;

/**
 * Lets the user pick condition values for an item (e.g. from a selection dialog).
 */
public interface ConditionValuePickable {
    /** Puts the picked value (an Object[] when several) into results; false when nothing was picked. */
    boolean pick(ConditionItem conditionItem, VariantHolder<Object> results);
}
