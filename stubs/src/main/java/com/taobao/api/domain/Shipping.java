/*
 * Stand-in for the Taobao open platform SDK's domain class Shipping, written for this project from
 * its callers; not the original library. A plain bean: the outcome of a shipment notice.
 */
package com.taobao.api.domain;

/**
 * This stub has no setter, so the getter always returns null, unlike the SDK.
 */
public class Shipping implements java.io.Serializable {
    private Boolean isSuccess;

    public Boolean getIsSuccess() {
        return isSuccess;
    }
}
