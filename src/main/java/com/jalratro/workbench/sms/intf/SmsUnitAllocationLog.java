package com.jalratro.workbench.sms.intf;

import com.jalratro.econnect.plant.EntityReadable;

/**
 * 机构短信分配日志接口定义
 * 
 */
public interface SmsUnitAllocationLog extends EntityReadable {
}
