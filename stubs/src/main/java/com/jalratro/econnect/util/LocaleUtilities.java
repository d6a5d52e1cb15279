// Stand-in for com.jalratro.econnect.util.LocaleUtilities, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import java.util.Locale;

/**
 * Locale names.
 */
public final class LocaleUtilities {
    private LocaleUtilities() {
    }

    /** The locale of a name such as "zh_CN", "zh-CN", "en" or "ja_JP_JP"; a blank name gives the default. */
    public static Locale getLocale(String name) {
        if (name == null || name.trim().length() == 0) {
            return Locale.getDefault();
        }
        String[] parts = name.trim().replace('-', '_').split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }
}
