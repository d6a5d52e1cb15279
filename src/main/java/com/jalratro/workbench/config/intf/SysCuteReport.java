package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityWaiter;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysCuteReport extends EntityWaiter,EntityListable {

}
