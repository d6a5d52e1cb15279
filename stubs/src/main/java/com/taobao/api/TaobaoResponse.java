/*
 * Stand-in for the Taobao open platform SDK's TaobaoResponse, written for this project from its
 * callers; not the original library. A response is successful when it carries neither an error
 * code nor a sub code.
 */
package com.taobao.api;

/**
 * There is no getErrorCode or getSubCode here, though the SDK class has both, so callers can only
 * read msg and subMsg.
 */
public abstract class TaobaoResponse {
    private String errorCode;
    private String msg;
    private String subCode;
    private String subMsg;

    public boolean isSuccess() {
        return (errorCode == null || errorCode.isEmpty()) && (subCode == null || subCode.isEmpty());
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getSubMsg() {
        return subMsg;
    }

    public void setSubMsg(String subMsg) {
        this.subMsg = subMsg;
    }
}
