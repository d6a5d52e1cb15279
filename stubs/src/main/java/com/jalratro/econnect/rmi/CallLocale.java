// Part of the stand-in for com.jalratro.econnect (transport), written for this project; not the original library.
package com.jalratro.econnect.rmi;

import com.jalratro.econnect.ThreadLocale;

import java.util.Locale;

/** The caller's locale travels with each call and becomes the callee thread's ThreadLocale. */
final class CallLocale {
    private CallLocale() {
    }

    static Locale get() {
        return ThreadLocale.get();
    }

    static void set(Locale locale) {
        ThreadLocale.set(locale);
    }
}
