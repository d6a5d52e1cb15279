/*
 * Adds one code-setting call to the unit entity service declared by EntityWaiter.
 */
package com.jalratro.workbench.document.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysUnit extends EntityWaiter {

  /**
   * Marked TxMode(1). The result is a boolean, with any text in message.
   */
  @TxMode(1)
  public boolean setCode(BigDecimal unitId, String code, VariantHolder<String> message)
      throws RemoteException;

}
