package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.plant.EntityReadable;

/**
 * 用户短信分配日志接口定义
 * 
 */
public interface SmsUserAllocationLog extends EntityReadable {
}
