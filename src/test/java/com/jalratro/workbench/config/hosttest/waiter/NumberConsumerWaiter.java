/*
 * Implements NumberConsumer inside the service by passing each call straight to the
 * SysRefNumberHome waiter, which is looked up from WaiterFactory on every call.
 */
package com.jalratro.workbench.config.hosttest.waiter;

import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.config.homeintf.SysRefNumberHome;
import com.jalratro.workbench.config.hosttest.intf.NumberConsumer;

import java.math.BigDecimal;

/**
 * Takes numbers through SysRefNumberHome.fetch, gives them back through release and reads them
 * through inquire, inside the service.
 */
public class NumberConsumerWaiter implements NumberConsumer {
	@Override
	public Object take(String refNumberId, BigDecimal unitId, int count) throws RemoteException {
		// Any failure, from the lookup or from the call, is turned into a RemoteException that
		// carries only its message. That message is what the tests read when a rule runs out.
		try {
			return ((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).fetch(refNumberId, unitId, count);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public void give(String refNumberId, BigDecimal unitId, int count) throws RemoteException {
		try {
			((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).release(refNumberId, unitId, count);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public Object last(String refNumberId, BigDecimal unitId) throws RemoteException {
		try {
			// The result is returned as inquire gives it: the tests expect a padded string for a
			// text rule and a BigDecimal otherwise.
			return ((SysRefNumberHome) WaiterFactory.getWaiter(SysRefNumberHome.class)).inquire(refNumberId, unitId);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}
}
