/*
 * Stand-in for the Taobao open platform SDK's domain class Item, written for this project from
 * its callers; not the original library. A plain bean: an item on sale.
 */
package com.taobao.api.domain;

import java.util.Date;

/**
 * This stub has no setters, so every getter always returns null; the SDK class has setters.
 */
public class Item implements java.io.Serializable {
    private Long numIid;
    private String outerId;
    private Date modified;

    public Long getNumIid() {
        return numIid;
    }

    public String getOuterId() {
        return outerId;
    }

    public Date getModified() {
        return modified;
    }
}
