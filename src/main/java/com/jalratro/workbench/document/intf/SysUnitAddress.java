/*
 * Pairs a listing call with a flush call for one unit's addresses, in the same shape as the
 * personnel address calls.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysUnitAddress {

  @TxMode(0)
  public boolean list(BigDecimal unitId, VariantHolder<Object> data,
      VariantHolder<String> message) throws RemoteException;

  /**
   * Marked TxMode(1). It passes all addresses as one object and can return data.
   */
  @TxMode(1)
  public boolean flush(BigDecimal unitId, Object addresses,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

}
