// Stand-in for com.jalratro.econnect.util.IllogicException, written for this project from its callers; not the original library.
package com.jalratro.econnect.util;

/**
 * A business rule was broken (the data is not as the operation expects).
 */
public class IllogicException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllogicException(String message) {
        super(message);
    }
}
