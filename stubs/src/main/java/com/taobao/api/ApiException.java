/*
 * Stand-in for the Taobao open platform SDK's ApiException, written for this project from its
 * callers; not the original library. Thrown when a call cannot be made at all.
 */
package com.taobao.api;

public class ApiException extends Exception {
    private final String errCode;
    private final String errMsg;

    public ApiException(String message) {
        super(message);
        this.errCode = null;
        this.errMsg = message;
    }

    public ApiException(String errCode, String errMsg) {
        super(errCode + ":" + errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.errCode = null;
        this.errMsg = cause == null ? null : cause.getMessage();
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
