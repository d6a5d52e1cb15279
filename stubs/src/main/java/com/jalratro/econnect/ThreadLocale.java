// Stand-in for com.jalratro.econnect.ThreadLocale, written for this project from its callers; not the original library.
package com.jalratro.econnect;

import java.util.Locale;

/**
 * The locale of the current thread: the locale of the session a server thread works for (set by
 * the runtime), otherwise the default locale. Threads started by a thread inherit its locale.
 */
public final class ThreadLocale {
    private static final InheritableThreadLocal<Locale> LOCALE = new InheritableThreadLocal<Locale>();

    private ThreadLocale() {
    }

    public static Locale get() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /** Sets the locale of the current thread; null goes back to the default locale. */
    public static void set(Locale locale) {
        if (locale == null) {
            LOCALE.remove();
        } else {
            LOCALE.set(locale);
        }
    }
}
