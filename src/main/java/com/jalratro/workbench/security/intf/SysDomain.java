/*
 * Adds confirmCandidate to the EntityWaiter contract; it takes a BigDecimal id and a message
 * holder, returns boolean and carries TxMode(1).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysDomain extends EntityWaiter {
	@TxMode(1)
	public boolean confirmCandidate(BigDecimal id,
			VariantHolder<String> message) throws RemoteException;
}
