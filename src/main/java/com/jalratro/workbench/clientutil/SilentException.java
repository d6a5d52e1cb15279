/*
 * An unchecked exception whose four constructors pass their arguments straight to
 * RuntimeException; it adds no state or behavior of its own.
 */
package com.jalratro.workbench.clientutil;

public class SilentException extends RuntimeException {
    private static final long serialVersionUID = -7035038563196637085L;

    public SilentException() {
        super();
    }

    public SilentException(String message) {
        super(message);
    }

    public SilentException(String message, Throwable cause) {
        super(message, cause);
    }

    public SilentException(Throwable cause) {
        super(cause);
    }
}
