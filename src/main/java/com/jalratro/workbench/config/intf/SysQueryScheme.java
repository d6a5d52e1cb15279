/*
 * Declares remote calls that list, add, modify and remove scheme records keyed by a query id
 * instead of a grid id. Listing fills a RecordSet holder, and add and modify each take one Record.
 * None of the methods carries a TxMode annotation.
 */
package com.jalratro.workbench.config.intf;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;

/**
 * Java Bean 实体接口
 */
public interface SysQueryScheme {
  
  // 信息
  public boolean listByQueryId(final String queryID,
      final VariantHolder<RecordSet> recordSet, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  // 行为
  public boolean add(final String userId, final String queryID,
      final Record schemeRecord, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  public boolean modify(final String userId, final String queryID,
      final Record schemeRecord, final VariantHolder<String> errorMessage)
      throws RemoteException;
  
  /**
   * Remove takes only the user id and query id, with no Record.
   */
  public boolean remove(final String userId, final String queryID,
      final VariantHolder<String> errorMessage) throws RemoteException;
  
}
