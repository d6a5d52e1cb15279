/*
 * Adds language-specific calls on phrase details, keyed by language id and head id, to
 * EntityWaiter and EntityFlushable. One call lists the details into a holder, and another flushes
 * a detail input and returns the result. GetDetailSets accepts several head ids at once and fills
 * an Object[] holder.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

/**
 * 
 * Java Bean 实体接口
 *
 */

public interface SysPhrase extends EntityWaiter,EntityFlushable {
  
//信息
  @TxMode(value=0)
  public boolean listLanguageDetail(String languageId, String headId, 
      VariantHolder<Object> dataOut, VariantHolder<String> errorMessage) throws RemoteException;
  
//行为
  @TxMode(value=1)
  public boolean flushLanguageDetail(String languageId, String headId, Object detailDataIn, 
      VariantHolder<Object> resultData, VariantHolder<String> errorMessage) throws RemoteException;
  
//接口
  @TxMode(value=0)
  public boolean getDetailSets(String[] headId, VariantHolder<Object[]> resultData,
      VariantHolder<String> errorMessage) throws RemoteException;
  
  /**
   * Takes no head id or language id, unlike the other calls.
   */
  @TxMode(value=0)
  public boolean listAllDetail(VariantHolder<Object> data,
      VariantHolder<String> errorMessage) throws RemoteException;

}
