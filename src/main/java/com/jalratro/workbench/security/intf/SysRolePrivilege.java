/*
 * Declares list and flush over a parent Object, with signatures and TxMode values identical to
 * SysPrivilegeDependency and SysPrivilegeRole.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysRolePrivilege {
	@TxMode(0)
	public boolean list(Object parent, VariantHolder<Object> rows, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Flush adds a data Object to list's parameters and carries TxMode(1).
	 */
	@TxMode(1)
	public boolean flush(Object parent, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
