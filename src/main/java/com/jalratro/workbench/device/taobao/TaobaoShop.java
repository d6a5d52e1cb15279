/*
 * Holds one shop's link to the Taobao platform: the external-system id and numeric shop id that
 * key its stored control record, the session key, and the last times products, stock and orders
 * were synced. TaobaoUtil.getShopInfo fills it from that record, and saveShopInfo writes only the
 * three sync times back; refreshToken and expdTime are plain properties that neither of those
 * methods reads or sets. The three-argument constructor leaves every date null.
 */
package com.jalratro.workbench.device.taobao;

import java.util.Date;

public class TaobaoShop {
	private String exSysId;
	private Long shopId;
	private String sessionKey;
	private String refreshToken;
	private Date expdTime;
	private Date lastProductSyncTime;
	private Date lastStockSyncTime;
	private Date lastOrderSyncTime;
	
	public TaobaoShop(){
		
	}
	
	public TaobaoShop(String exSysId, Long shopId, String sessionKey) {
		super();
		this.exSysId = exSysId;
		this.shopId = shopId;
		this.sessionKey = sessionKey;
	}

	public String getExSysId() {
		return exSysId;
	}

	public void setExSysId(String exSysId) {
		this.exSysId = exSysId;
	}

	public Long getShopId() {
		return shopId;
	}

	public void setShopId(Long shopId) {
		this.shopId = shopId;
	}

	public String getSessionKey() {
		return sessionKey;
	}
	
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public Date getExpdTime() {
		return expdTime;
	}

	public void setExpdTime(Date expdTime) {
		this.expdTime = expdTime;
	}

	public Date getLastProductSyncTime() {
		return lastProductSyncTime;
	}

	public void setLastProductSyncTime(Date lastProductSyncTime) {
		this.lastProductSyncTime = lastProductSyncTime;
	}

	public Date getLastStockSyncTime() {
		return lastStockSyncTime;
	}

	public void setLastStockSyncTime(Date lastStockSyncTime) {
		this.lastStockSyncTime = lastStockSyncTime;
	}

	public Date getLastOrderSyncTime() {
		return lastOrderSyncTime;
	}

	public void setLastOrderSyncTime(Date lastOrderSyncTime) {
		this.lastOrderSyncTime = lastOrderSyncTime;
	}

}
