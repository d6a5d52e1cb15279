package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysMenu extends EntityWaiter{
  
//行为
  @TxMode(value=1)
  public boolean copyDetail(String dataIn, String userId, 
      VariantHolder<String> errorMessage);

}
