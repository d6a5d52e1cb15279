/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model;

/**
 * Outcome of a face-to-face trade call: SUCCESS when the gateway confirmed it, FAILED when the
 * gateway refused it or it was never sent, UNKNOWN when no confirmation could be had.
 */
public enum TradeStatus {
	SUCCESS, FAILED, UNKNOWN
}
