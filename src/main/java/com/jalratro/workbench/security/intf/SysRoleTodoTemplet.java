/*
 * Declares list, flush and listByUser over a parent Object, with the same shape and TxMode values
 * as SysRoleMessageTemplet.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysRoleTodoTemplet {
	@TxMode(0)
	public boolean list(Object parent, VariantHolder<Object> rows, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(1)
	public boolean flush(Object parent, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The parameters of listByUser are identical to those of list, so only the method chosen tells
	 * them apart.
	 */
	@TxMode(0)
	public boolean listByUser(Object parent, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
