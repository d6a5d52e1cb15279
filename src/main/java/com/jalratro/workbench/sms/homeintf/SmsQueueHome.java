package com.jalratro.workbench.sms.homeintf;

import com.jalratro.workbench.sms.intf.SmsQueue;

/**
 * 待发短信信息接口定义
 * 
 */
public interface SmsQueueHome extends SmsQueue {
}
