/*
 * Remote message operations: send returns its outcome through messageOut and downloadAttachment
 * returns binary data; each returns a boolean with an error text holder.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysMessage extends EntityWaiter
{
  @TxMode(2)

  boolean send(Object message, VariantHolder<Object> messageOut,
               VariantHolder<String> error) throws RemoteException;

  @TxMode(0)
  boolean downloadAttachment(Object userCode, VariantHolder<Object> _binary_result, VariantHolder<String> error) throws RemoteException;
}
