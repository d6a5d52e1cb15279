/*
 * Remote interface of a test host that takes reference numbers in blocks, gives them back, and
 * reads the last one for a rule and unit. take and give share one TxMode value and last has
 * another.
 */
package com.jalratro.workbench.config.hosttest.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Test host (not part of the program): the part of a waiter that takes reference numbers for the
 * rows it adds (as SysUnitWaiter takes UNIT_ID and SysUserWaiter USER_NUM), gives numbers back,
 * and reads the last number given.
 */
public interface NumberConsumer {
	@TxMode(1)
	Object take(String refNumberId, BigDecimal unitId, int count) throws RemoteException;

	@TxMode(1)
	void give(String refNumberId, BigDecimal unitId, int count) throws RemoteException;

	@TxMode(0)
	Object last(String refNumberId, BigDecimal unitId) throws RemoteException;
}
