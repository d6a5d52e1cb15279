package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * 用户短信控制信息接口定义
 * 
 */
public interface SmsUserControl extends EntityReadable, EntityFlushable {
}
