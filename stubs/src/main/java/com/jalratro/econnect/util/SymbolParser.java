// Stand-in for com.jalratro.econnect.util.SymbolParser, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

/**
 * Finds delimited symbols in a text, one after the other: with the delimiters '{' and '}' the
 * text "Dear {NAME}," has the symbol "{NAME}" (get) whose net text is "NAME" (getNet), from
 * index 5 (getBeginIndex) to 11 (getEndIndex, after the closing delimiter). The delimiters may
 * be the same character ('~'). The one-argument constructor uses '$' on both sides, as the
 * hot-hint templates do ("Content of [$KEY$]").
 */
public class SymbolParser {
    private final String text;

    private final char left;

    private final char right;

    private int position;

    private int begin = -1;

    private int end = -1;

    public SymbolParser(String text) {
        this(text, '$', '$');
    }

    public SymbolParser(String text, char left, char right) {
        this.text = text == null ? "" : text;
        this.left = left;
        this.right = right;
    }

    /** Moves to the next symbol; false (and no current symbol) when there is none. */
    public boolean find() {
        int start = text.indexOf(left, position);
        if (start >= 0) {
            int close = text.indexOf(right, start + 1);
            if (close >= 0) {
                begin = start;
                end = close + 1;
                position = end;
                return true;
            }
        }
        begin = -1;
        end = -1;
        position = text.length();
        return false;
    }

    /** Starts again from the beginning of the text. */
    public void reset() {
        position = 0;
        begin = -1;
        end = -1;
    }

    /** The current symbol with its delimiters. */
    public String get() {
        return begin < 0 ? null : text.substring(begin, end);
    }

    /** The current symbol without its delimiters. */
    public String getNet() {
        return begin < 0 ? null : text.substring(begin + 1, end - 1);
    }

    public int getBeginIndex() {
        return begin;
    }

    public int getEndIndex() {
        return end;
    }
}
