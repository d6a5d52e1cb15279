package com.jalratro.workbench.sms.types;

/**
 * 短信短语数据类型定义
 * 
 */
public interface SmsPhrase {
	/**
	 * ID字段名
	 */
	public static final String ID_STRING = "SMS_PHRASE";
}
