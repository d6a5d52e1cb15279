/*
 * Declares get and list calls on an input object that fill a result holder. A flush call takes
 * head and detail inputs and hands back only the resulting head through its holder.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysPersonnelProfile {
  
  //信息
  @TxMode(value=0)
  public boolean get(Object dataIn, VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  /**
   * Shares get's parameters, so the input object sets what is listed.
   */
  @TxMode(value=0)
  public boolean list(Object dataIn, VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  //行为
  @TxMode(value=1)
  public boolean flush(Object dataHeadIn, Object dataDetailIn,
      VariantHolder<Object> resultDataHead, VariantHolder<String> errorMessage) throws RemoteException;
  
}
