/*
 * Stand-in for com.borland.dx.dataset.CharacterCase (Borland DataExpress), written for this project from
 * its callers; not the original library.
 */
package com.borland.dx.dataset;

import java.util.Locale;

/** Case a column or text field forces its text into. */
public enum CharacterCase {
    normal,
    upperCase,
    lowerCase;

    /** The text in this case (null stays null). */
    public String apply(String text) {
        if (text == null) {
            return null;
        }
        switch (this) {
        case upperCase:
            return text.toUpperCase(Locale.ROOT);
        case lowerCase:
            return text.toLowerCase(Locale.ROOT);
        default:
            return text;
        }
    }
}
