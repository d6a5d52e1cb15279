/*
 * Stand-in for JNative's NativeException, written for this project from its callers; not the
 * original library. Reports a failed native call; in this build every call into a native library
 * fails with it, because no native library is present.
 */
package org.xvolks.jnative.exceptions;

public class NativeException extends Exception {

    public NativeException(String message) {
        super(message);
    }
}
