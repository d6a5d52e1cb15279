/*
 * Remote contract for publishing bulletins and downloading their attachments, layered on
 * EntityWaiter. Each call takes an untyped criteria object, hands output back through
 * VariantHolder arguments and returns a boolean.
 */
package com.jalratro.workbench.bulletin.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface SysBulletin
  extends EntityWaiter
{
  @TxMode(1)
  public abstract boolean publish(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
  
  @TxMode(0)
  public abstract boolean downloadAttachment(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
}
