/*
 * Stand-in for the Taobao open platform SDK's domain class LogisticsCompany, written for this project from
 * its callers; not the original library. A plain bean: a logistics company.
 */
package com.taobao.api.domain;

public class LogisticsCompany implements java.io.Serializable {
    private Long id;
    private String code;
    private String name;
    private String regMailNo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegMailNo() {
        return regMailNo;
    }

    public void setRegMailNo(String regMailNo) {
        this.regMailNo = regMailNo;
    }
}
