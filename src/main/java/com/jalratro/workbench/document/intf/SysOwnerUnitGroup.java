/*
 * Declares two remote listing calls for unit groups under an owner. Both take the same arguments
 * and fill the data and message holders.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysOwnerUnitGroup {

  @TxMode(0)
  public boolean list(BigDecimal ownerId, String options, Object criteria,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

  /**
   * Has the same signature as list. Because of that, swapping one call for the other still
   * compiles even though the intent differs.
   */
  @TxMode(0)
  public boolean listMember(BigDecimal ownerId, String options, Object criteria,
      VariantHolder<Object> data, VariantHolder<String> message) throws RemoteException;

}
