/*
 * Declares remote calls on records that have a head and a detail part. Get and list read by an
 * input object. Add and modify take head and detail inputs and fill separate result holders for
 * each part, while remove takes only the input. Every call takes the user id first and returns a
 * boolean, and its outputs and error text come back through VariantHolder parameters.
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

public interface SysAnalysisTemplet {
  
  //信息
  @TxMode(value = 0)
  public boolean get(String userId, Object dataIn, VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  @TxMode(value = 0)
  public boolean list(String userId, Object dataIn, VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  //行为
  @TxMode(value = 1)
  public boolean add(String userId, Object dataIn,
      Object dataInDetail, VariantHolder<Object> ResultData,
      VariantHolder<Object> ResultDetail, VariantHolder<String> errorMessage) throws RemoteException;
  
  @TxMode(value = 1)
  public boolean modify(String userId, Object dataIn,
      Object dataInDetail, VariantHolder<Object> ResultData,
      VariantHolder<Object> ResultDetail, VariantHolder<String> errorMessage) throws RemoteException;
  
  /**
   * Remove fills no result holder, only the error text.
   */
  @TxMode(value = 1)
  public boolean remove(String userId, Object dataIn,
      VariantHolder<String> errorMessage) throws RemoteException;



}
