/*
 * Stand-in for the Taobao open platform SDK's domain class Order, written for this project from
 * its callers; not the original library. A plain bean: one item line of a trade.
 */
package com.taobao.api.domain;

/**
 * This stub has no setters, so every getter always returns null; the SDK class has setters and is
 * filled from the parsed response.
 */
public class Order implements java.io.Serializable {
    private Long numIid;
    private String outerIid;
    private String skuId;
    private String outerSkuId;
    private Long num;
    private String status;
    private String price;
    private String totalFee;
    private String refundStatus;

    public Long getNumIid() {
        return numIid;
    }

    public String getOuterIid() {
        return outerIid;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getOuterSkuId() {
        return outerSkuId;
    }

    public Long getNum() {
        return num;
    }

    public String getStatus() {
        return status;
    }

    public String getPrice() {
        return price;
    }

    public String getTotalFee() {
        return totalFee;
    }

    public String getRefundStatus() {
        return refundStatus;
    }
}
