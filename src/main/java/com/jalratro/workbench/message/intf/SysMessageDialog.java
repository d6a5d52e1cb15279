/*
 * Remote listing of the messages exchanged with a given user under a query condition, filled into
 * the messages holder.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysMessageDialog
{
  @TxMode(0)
  boolean list(Object userCode, Object condition, VariantHolder<Object> messages,
               VariantHolder<String> error) throws RemoteException;
}
