/*
 * Declares the read-only remote calls for personnel seen from one owner id. get looks up a single
 * entry by key and list selects entries by criteria. Each call returns a boolean and hands its
 * result back through the data and message holders.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysOwnerPersonnel {

  /**
   * The caller passes in empty holders. After the call they are read for the record and for any
   * message text.
   */
  @TxMode(0)
  public boolean get(BigDecimal ownerId, Object key, String options,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

  @TxMode(0)
  public boolean list(BigDecimal ownerId, String options, Object criteria,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

}
