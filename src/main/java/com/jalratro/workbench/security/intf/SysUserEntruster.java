/*
 * Declares list over a parent Object and viewLog over a user and data Object, both taking rows and
 * message holders, returning boolean and carrying TxMode(0).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysUserEntruster {
	@TxMode(0)
	public boolean list(Object parent, VariantHolder<Object> rows, VariantHolder<String> message)
			throws RemoteException;

	@TxMode(0)
	public boolean viewLog(Object user, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
