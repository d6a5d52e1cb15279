/*
 * Declares remote calls that list, add, modify and remove chart scheme records tied to a grid id.
 * The list call fills a RecordSet holder, and add and modify each take a single Record. No method
 * here carries a TxMode annotation.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * Java Bean 实体接口
 */
public interface SysChartScheme {
  
  // 信息
  public boolean listByGridId(final String gridID,
      final VariantHolder<RecordSet> recordSet, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  // 行为
  public boolean add(final String userId, final String gridID,
      final Record schemeRecord, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  public boolean modify(final String userId, final String gridID,
      final Record schemeRecord, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  /**
   * Remove needs only the user id and grid id, with no Record.
   */
  public boolean remove(final String userId, final String gridID,
      final VariantHolder<String> errorMessage) throws RemoteException;
  
}
