package com.jalratro.workbench.sms.types;

/**
 * 短信适用域类型定义
 * 
 */
public interface SmsScope {
	/**
	 * 用户
	 */
	public static final String USER = "U";

	/**
	 * 域
	 */
	public static final String DOMAIN = "D";

	/**
	 * 全局
	 */
	public static final String GLOBAL = "G";
}
