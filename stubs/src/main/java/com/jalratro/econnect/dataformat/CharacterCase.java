// Stand-in for com.jalratro.econnect.dataformat.CharacterCase, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

/**
 * Letter case of a text field. Callers compare the constants with ==, which an enum keeps true
 * across object streams.
 */
public enum CharacterCase {
    normal, upperCase, lowerCase;

    /** Parses NORMAL/UPPER/LOWER (or N/U/L, any case); anything else is normal. */
    public static CharacterCase parse(String text) {
        if (text != null) {
            String t = text.trim().toUpperCase();
            if (t.equals("UPPER") || t.equals("U") || t.equals("UPPERCASE")) {
                return upperCase;
            }
            if (t.equals("LOWER") || t.equals("L") || t.equals("LOWERCASE")) {
                return lowerCase;
            }
        }
        return normal;
    }
}
