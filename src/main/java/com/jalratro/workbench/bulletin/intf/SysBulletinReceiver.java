/*
 * Remote contract for fetching one bulletin or a list, marking bulletins read or unread, and
 * removing them. Each call takes an untyped criteria object, writes output into VariantHolder
 * arguments and returns a boolean.
 */
package com.jalratro.workbench.bulletin.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public abstract interface SysBulletinReceiver
{
  @TxMode(0)
  public abstract boolean get(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
  
  @TxMode(0)
  public abstract boolean list(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
  
  @TxMode(1)
  public abstract boolean read(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
  
  @TxMode(1)
  public abstract boolean unread(Object criteria, VariantHolder<Object> data, VariantHolder<String> message)
    throws RemoteException;
  
  /**
   * Unlike the other calls, remove takes no data holder, so only the message holder can carry
   * output back.
   */
  @TxMode(1)
  public abstract boolean remove(Object criteria, VariantHolder<String> message)
    throws RemoteException;
}
