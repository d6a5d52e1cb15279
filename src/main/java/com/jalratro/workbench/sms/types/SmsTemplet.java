package com.jalratro.workbench.sms.types;

/**
 * 短信模板数据类型定义
 * 
 */
public interface SmsTemplet {
	/**
	 * ID字段名
	 */
	public static final String ID_STRING = "SMS_TEMPLET";
}
