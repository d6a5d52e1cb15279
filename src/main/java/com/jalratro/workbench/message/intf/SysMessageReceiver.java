/*
 * Message actions built on the mono-read and list contracts: request, plus read, unread and
 * remove, which each take an array of message ids; every action returns a boolean and reports
 * failure through error.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysMessageReceiver extends EntityMonoReadable, EntityListable
{
  @TxMode(1)
  boolean request(VariantHolder<String> error) throws RemoteException;

  @TxMode(1)
  boolean read(Object messageIdArray, VariantHolder<String> error)
      throws RemoteException;

  @TxMode(1)
  boolean unread(Object messageIdArray, VariantHolder<String> error)
      throws RemoteException;

  @TxMode(1)
  boolean remove(Object messageIdArray, VariantHolder<String> error)
      throws RemoteException;
}
