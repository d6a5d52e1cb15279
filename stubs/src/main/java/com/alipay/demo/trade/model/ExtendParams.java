/*
 * Stand-in for the Alipay face-to-face trade demo kit (com.alipay.demo.trade), written for this
 * project from its callers; not the original library.
 */
package com.alipay.demo.trade.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extend_params object of a trade request.
 */
public class ExtendParams {

	private String sysServiceProviderId;

	public void setSysServiceProviderId(String sysServiceProviderId) {
		this.sysServiceProviderId = sysServiceProviderId;
	}

	/**
	 * The JSON members of this object; empty values are left out.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (sysServiceProviderId != null && sysServiceProviderId.length() > 0) {
			map.put("sys_service_provider_id", sysServiceProviderId);
		}
		return map;
	}
}
