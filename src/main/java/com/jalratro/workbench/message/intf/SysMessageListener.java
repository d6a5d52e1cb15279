/*
 * Single remote entry point that accepts a posted message; the dispatcher waiter calls it on each
 * matching session.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysMessageListener
{
  @TxMode(0)
  boolean post(Object message, VariantHolder<String> error)
      throws RemoteException;
}
