package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysDataSocket extends EntityWaiter {
  
  //信息
  @TxMode(value=0)
  public boolean listAllDetail(VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;

}
