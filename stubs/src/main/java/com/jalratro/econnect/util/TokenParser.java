// Stand-in for com.jalratro.econnect.util.TokenParser, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

/**
 * Splits an expression or command line into tokens, skipping blanks: names (a letter or '_'
 * followed by letters, digits, '_' or '.', e.g. "E1.AMOUNT"), numbers, quoted texts ('...' or
 * "..." with the quote doubled inside), two-character operators (&gt;= &lt;= &lt;&gt; != ||) and
 * single characters.
 */
public class TokenParser {
    private final String text;

    private int position;

    private int begin = -1;

    private int end = -1;

    public TokenParser(String text) {
        this.text = text == null ? "" : text;
    }

    /** Moves to the next token; false at the end of the text. */
    public boolean find() {
        int i = position;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        if (i >= text.length()) {
            begin = end = -1;
            position = text.length();
            return false;
        }
        int start = i;
        char c = text.charAt(i);
        if (Character.isLetter(c) || c == '_') {
            i++;
            while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                    || text.charAt(i) == '.' && i + 1 < text.length()
                            && (Character.isLetterOrDigit(text.charAt(i + 1)) || text.charAt(i + 1) == '_'))) {
                i++;
            }
        } else if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
            i++;
            while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                i++;
            }
        } else if (c == '\'' || c == '"') {
            i++;
            while (i < text.length()) {
                if (text.charAt(i) == c) {
                    if (i + 1 < text.length() && text.charAt(i + 1) == c) {
                        i += 2;
                        continue;
                    }
                    i++;
                    break;
                }
                i++;
            }
        } else {
            i++;
            if (i < text.length()) {
                String pair = text.substring(start, i + 1);
                if (pair.equals(">=") || pair.equals("<=") || pair.equals("<>") || pair.equals("!=")
                        || pair.equals("||")) {
                    i++;
                }
            }
        }
        begin = start;
        end = i;
        position = i;
        return true;
    }

    /** The current token. */
    public String get() {
        return begin < 0 ? null : text.substring(begin, end);
    }

    public int getBeginIndex() {
        return begin;
    }

    public int getEndIndex() {
        return end;
    }
}
