// Stand-in for com.jalratro.econnect.dataformat.DataException, written for this project from its callers; not the original library.
package com.jalratro.econnect.dataformat;

/**
 * A data error raised inside resolver callbacks and record handling. Unchecked, since callers
 * throw it from callbacks that declare no exceptions.
 */
public class DataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
