/*
 * Stand-in for com.borland.dx.dataset.SortDescriptor (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

/**
 * A row order: key columns, each ascending or descending. Strings compare by the collator of the
 * given locale at the given strength (java.text.Collator PRIMARY 0 .. IDENTICAL 3), or, without a
 * locale, by their characters (optionally ignoring case). Nulls come first in ascending order.
 * A named descriptor can also be registered as an index (StorageDataSet.addIndex).
 */
public class SortDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String indexName;
    private final String[] keys;
    private final boolean[] descending;
    private final String locale;
    private final int strength;
    private final boolean caseInsensitive;

    public SortDescriptor(String indexName, String[] keys, boolean[] descending, String locale,
            int strength) {
        this.indexName = indexName;
        this.keys = keys == null ? new String[0] : keys.clone();
        this.descending = new boolean[this.keys.length];
        if (descending != null) {
            System.arraycopy(descending, 0, this.descending, 0,
                    Math.min(descending.length, this.keys.length));
        }
        this.locale = locale;
        this.strength = strength;
        this.caseInsensitive = false;
    }

    public SortDescriptor(String[] keys, boolean caseInsensitive, boolean descending) {
        this.indexName = null;
        this.keys = keys == null ? new String[0] : keys.clone();
        this.descending = new boolean[this.keys.length];
        java.util.Arrays.fill(this.descending, descending);
        this.locale = null;
        this.strength = -1;
        this.caseInsensitive = caseInsensitive;
    }

    public String getIndexName() {
        return indexName;
    }

    public String[] getKeys() {
        return keys.clone();
    }

    public boolean isDescending(int keyIndex) {
        return descending[keyIndex];
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    /** The collator strings are compared with, or null to compare their characters. */
    Collator collator() {
        if (locale == null || locale.length() == 0) {
            return null;
        }
        String[] parts = locale.split("_");
        Locale l = parts.length == 1 ? new Locale(parts[0])
                : parts.length == 2 ? new Locale(parts[0], parts[1])
                : new Locale(parts[0], parts[1], parts[2]);
        Collator collator = Collator.getInstance(l);
        if (strength >= Collator.PRIMARY && strength <= Collator.IDENTICAL) {
            collator.setStrength(strength);
        }
        return collator;
    }
}
