/*
 * Stand-in for the Taobao open platform SDK's domain class Sku, written for this project from
 * its callers; not the original library. A plain bean: a SKU of an item.
 */
package com.taobao.api.domain;

/**
 * This stub has no setters, so every getter always returns null, unlike the SDK class.
 */
public class Sku implements java.io.Serializable {
    private Long numIid;
    private Long skuId;
    private String outerId;

    public Long getNumIid() {
        return numIid;
    }

    public Long getSkuId() {
        return skuId;
    }

    public String getOuterId() {
        return outerId;
    }
}
