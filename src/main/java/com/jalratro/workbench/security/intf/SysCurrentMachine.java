/*
 * Declares a refresh and store pair: refresh takes a data holder, store takes a data Object and a
 * rows holder, and each takes a message holder and returns boolean.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysCurrentMachine {
	@TxMode(0)
	public boolean refresh(VariantHolder<Object> data, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * The signatures and TxMode values match SysCurrentDomain and SysCurrentUser exactly, so
	 * callers can treat all three alike.
	 */
	@TxMode(1)
	public boolean store(Object data, VariantHolder<Object> rows, VariantHolder<String> message)
			throws RemoteException;
}
