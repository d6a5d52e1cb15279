/*
 * Stand-in for the Taobao open platform SDK's domain class LogisticsCompany, written for this project from
 * its callers; not the original library. A plain bean: a logistics company.
 */
package com.taobao.api.domain;

/**
 * This stub has no setters, so both getters always return null, unlike the SDK class.
 */
public class LogisticsCompany implements java.io.Serializable {
    private String code;
    private String regMailNo;

    public String getCode() {
        return code;
    }

    public String getRegMailNo() {
        return regMailNo;
    }
}
