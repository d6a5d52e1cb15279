// Stand-in for com.jalratro.econnect.util.StringUtilities, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.nio.charset.StandardCharsets;

/**
 * Small text helpers.
 */
public final class StringUtilities {
    private StringUtilities() {
    }

    /** A text of count copies of the character ("" for count &lt;= 0). */
    public static String stringOfChar(char c, int count) {
        if (count <= 0) {
            return "";
        }
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /** The bytes as upper-case hexadecimal text, two digits a byte. */
    public static String encodeHexString(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            buffer.append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
        }
        return buffer.toString();
    }

    /** The bytes of hexadecimal text (two digits a byte). */
    public static byte[] decodeHexString(String text) {
        String hex = text.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hexadecimal digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hexadecimal digit in \"" + text + "\"");
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * Repairs UTF-8 text that was read as single bytes (e.g. by Properties.load): when every
     * character fits in a byte and the bytes are valid UTF-8, the decoded text; otherwise the text
     * as it is.
     */
    public static String utf8ToUnicode(String text) {
        if (text == null) {
            return null;
        }
        boolean high = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 0xff) {
                return text;
            }
            if (c > 0x7f) {
                high = true;
            }
        }
        if (!high) {
            return text;
        }
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        java.nio.charset.CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        try {
            return decoder.decode(java.nio.ByteBuffer.wrap(bytes)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            return text;
        }
    }

    /**
     * Whether the text matches an SQL LIKE pattern: '%' any run of characters, '_' any one
     * character. A null text matches nothing.
     */
    public static boolean match(String pattern, String text) {
        if (text == null || pattern == null) {
            return false;
        }
        return match(pattern, 0, text, 0);
    }

    private static boolean match(String pattern, int p, String text, int t) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '%') {
                while (p < pattern.length() && pattern.charAt(p) == '%') {
                    p++;
                }
                if (p == pattern.length()) {
                    return true;
                }
                for (int k = t; k <= text.length(); k++) {
                    if (match(pattern, p, text, k)) {
                        return true;
                    }
                }
                return false;
            }
            if (t >= text.length() || c != '_' && c != text.charAt(t)) {
                return false;
            }
            p++;
            t++;
        }
        return t == text.length();
    }
}
