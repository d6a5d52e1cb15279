/*
 * Stand-in for the Taobao open platform SDK's ApiException, written for this project from its
 * callers; not the original library. Thrown when a call cannot be made at all.
 */
package com.taobao.api;

/**
 * Only a cause can be given here; the SDK's ApiException also carries an error code and message.
 */
public class ApiException extends Exception {
    public ApiException(Throwable cause) {
        super(cause);
    }
}
