/*
 * Remote delivery of one message to the sessions of a user code, optionally limited to a domain;
 * sentCount returns successful deliveries.
 */
package com.jalratro.workbench.message.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysMessageDispatcher
{
  @TxMode(0)
  boolean dispatch(String userCode, String domainId, Object message,
                   boolean singleServerOnly, VariantHolder<Integer> sentCount,
                   VariantHolder<String> error) throws RemoteException;
}
