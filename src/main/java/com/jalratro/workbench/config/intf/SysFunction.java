package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysFunction extends EntityReadable,EntityFlushable {

}
