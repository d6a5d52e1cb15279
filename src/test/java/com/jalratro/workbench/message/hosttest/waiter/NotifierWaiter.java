/*
 * Serves Notifier by looking up the SysMessageHome waiter and passing every argument to its
 * broadcast, whose result is returned unchanged as the message key.
 */
package com.jalratro.workbench.message.hosttest.waiter;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.message.hosttest.intf.Notifier;

import java.math.BigDecimal;

/** Broadcasts the template message through the program's SysMessageHome. */
public class NotifierWaiter implements Notifier {
	@Override
	public Object announce(String templateId, BigDecimal unitId, BigDecimal sendingUnitId, Object[] values,
			String parmStr) throws RemoteException {
		try {
			return ((SysMessageHome) WaiterFactory.getWaiter(SysMessageHome.class)).broadcast(templateId, unitId,
					sendingUnitId, values, parmStr);
		} catch (Exception e) {
			// Any failure of the lookup or the broadcast reaches the caller as a RemoteException
			// that carries only the message text.
			throw new RemoteException(e.getMessage());
		}
	}
}
