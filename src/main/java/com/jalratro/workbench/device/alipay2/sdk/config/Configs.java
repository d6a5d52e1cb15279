/*
 * Wraps a Properties object and reads each setting from it on request. Every read goes through
 * get, which trims values and turns blank ones into null. Numeric settings fall back to their
 * default when the value is absent or not an integer.
 */
package com.jalratro.workbench.device.alipay2.sdk.config;

import java.util.Properties;

/**
 * Settings of the Alipay 2.0 open API, read by ConfigFactory from a properties file:
 * open_api_domain (gateway address, default DEFAULT_OPEN_API_DOMAIN on this machine), appid,
 * private_key (merchant RSA private key, PKCS#8 base64), alipay_public_key (base64),
 * discount_fund_channels (fund channels counted as discount, separated by ';'),
 * max_query_retry and query_duration (polling of an unconfirmed payment, milliseconds).
 */
public class Configs {

	/** Gateway used while open_api_domain is empty: a local address, no outside host. */
	public static final String DEFAULT_OPEN_API_DOMAIN = "http://127.0.0.1:7090/alipay2/gateway.do";

	/**
	 * Never null, because the constructor replaces a null argument with an empty Properties.
	 */
	private final Properties properties;

	public Configs(Properties properties) {
		this.properties = properties != null ? properties : new Properties();
	}

	public String getOpenApiDomain() {
		String domain = get("open_api_domain");
		// A blank open_api_domain counts as unset, since get returns null for it.
		return domain != null ? domain : DEFAULT_OPEN_API_DOMAIN;
	}

	public String getAppid() {
		// Returns null when unset, with no default; the same holds for the key and fund channel
		// getters.
		return get("appid");
	}

	public String getPrivateKey() {
		return get("private_key");
	}

	public String getAlipayPublicKey() {
		return get("alipay_public_key");
	}

	public String getDiscountFundChannels() {
		return get("discount_fund_channels");
	}

	public int getMaxQueryRetry() {
		// For example, max_query_retry=abc or a missing entry gives 5.
		return getInt("max_query_retry", 5);
	}

	public long getQueryDuration() {
		// The value is parsed as an int and then widened, so a number beyond the int range falls
		// back to 5000.
		return getInt("query_duration", 5000);
	}

	private String get(String name) {
		String value = properties.getProperty(name);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}

	private int getInt(String name, int defaultValue) {
		String value = get(name);
		try {
			return value != null ? Integer.parseInt(value) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
