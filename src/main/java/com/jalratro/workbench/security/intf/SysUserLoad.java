/*
 * Declares generate, which takes a user Object, a data Object and a message holder, returns
 * boolean and carries TxMode(1).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysUserLoad {
	@TxMode(1)
	public boolean generate(Object user, Object data, VariantHolder<String> message)
			throws RemoteException;
}
