package com.jalratro.workbench.sms.homeintf;

import com.jalratro.workbench.sms.intf.Sms;

/**
 * 短信服务接口定义
 * 
 */
public interface SmsHome extends Sms {
}
