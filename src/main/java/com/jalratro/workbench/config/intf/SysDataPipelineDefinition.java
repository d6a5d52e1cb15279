/*
 * Declares paired input-side and output-side calls for a pipeline. For each side, one call lists
 * socket entries by a grid string and another lists their detail. A save call then stores a
 * String-to-String HashMap under a pipeline id and an input or output id. List results come back
 * through a VariantHolder, and every call returns a boolean with error text in a holder.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.util.HashMap;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysDataPipelineDefinition {
  
  //信息
  @TxMode(value = 0)
  public boolean listSocketInputByGrid(String dataIn, VariantHolder<Object> dataOut,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  @TxMode(value = 0)
  public boolean listSocketInputDetailByGrid(String dataIn,
      VariantHolder<Object> dataOut, VariantHolder<String> errorMessage) throws RemoteException;
  
  //行为
  @TxMode(value = 1)
  public boolean saveInputMap(String pipelineId, String pipelineInputId, HashMap<String, String> dataIn, 
      VariantHolder<String> errorMessage) throws RemoteException;
  
  /**
   * Output-side counterpart of listSocketInputByGrid, with the same parameter shape.
   */
  @TxMode(value = 0)
  public boolean listSocketOutputByGrid(String dataIn,
      VariantHolder<Object> dataOut, VariantHolder<String> errorMessage) throws RemoteException;
  
  @TxMode(value = 0)
  public boolean listSocketOutputDetailByGrid(String dataIn,
      VariantHolder<Object> dataOut, VariantHolder<String> errorMessage) throws RemoteException;
  
  /**
   * Mirrors saveInputMap for the output side, keyed by a pipeline output id.
   */
  @TxMode(value = 1)
  public boolean saveOutputMap(String pipelineId, String pipelineOutputId, HashMap<String, String> dataIn, 
      VariantHolder<String> errorMessage) throws RemoteException;

}
