// Stand-in for com.jalratro.econnect.util.ExceptionFormat, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

import com.jalratro.econnect.dataformat.VariantHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Turns an exception into the message shown to users and passed back by waiters.
 */
public final class ExceptionFormat {
    private ExceptionFormat() {
    }

    /**
     * The message of the exception (of its cause for wrappers such as
     * InvocationTargetException); an exception without a message gives its class name, and a
     * chained cause with a message is added.
     */
    public static String format(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable t = throwable;
        while ((t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException
                || t instanceof java.util.concurrent.ExecutionException) && t.getCause() != null
                && (t.getMessage() == null || t.getMessage().length() == 0
                        || t.getMessage().equals(t.getCause().toString()))) {
            t = t.getCause();
        }
        String message = t.getMessage();
        if (message == null || message.trim().length() == 0) {
            message = t.getClass().getName();
            Throwable cause = t.getCause();
            if (cause != null && cause != t) {
                message = message + ": " + format(cause);
            }
        }
        return message;
    }

    /** Formats the exception into the holder (when given) and returns the text. */
    public static String format(Throwable throwable, VariantHolder<String> holder) {
        String message = format(throwable);
        if (holder != null) {
            holder.value = message;
        }
        return message;
    }
}
