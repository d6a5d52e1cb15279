/*
 * Stand-in for the Taobao open platform SDK's domain class Trade, written for this project from
 * its callers; not the original library. A plain bean: one trade (order) of a shop.
 */
package com.taobao.api.domain;

import java.util.List;

/**
 * Unlike the SDK's Trade, which has many more fields and a setter for each, this stub has only
 * getters, so its fields stay null unless filled by reflection or deserialization.
 */
public class Trade implements java.io.Serializable {
    private Long tid;
    private String buyerNick;
    private String receiverZip;
    private String receiverState;
    private String receiverCity;
    private String receiverDistrict;
    private String receiverAddress;
    private String receiverName;
    private String receiverMobile;
    private String receiverPhone;
    private String type;
    private String status;
    private String postFee;
    private String invoiceName;
    private String invoiceType;
    private String payment;
    private String sellerMemo;
    private String buyerMessage;
    private String alipayNo;
    private List<Order> orders;

    public Long getTid() {
        return tid;
    }

    public String getBuyerNick() {
        return buyerNick;
    }

    public String getReceiverZip() {
        return receiverZip;
    }

    public String getReceiverState() {
        return receiverState;
    }

    public String getReceiverCity() {
        return receiverCity;
    }

    public String getReceiverDistrict() {
        return receiverDistrict;
    }

    public String getReceiverAddress() {
        return receiverAddress;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getReceiverMobile() {
        return receiverMobile;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getPostFee() {
        return postFee;
    }

    public String getInvoiceName() {
        return invoiceName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getPayment() {
        return payment;
    }

    public String getSellerMemo() {
        return sellerMemo;
    }

    public String getBuyerMessage() {
        return buyerMessage;
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    public List<Order> getOrders() {
        return orders;
    }
}
