/*
 * Combines EntityMonoReadable and EntityListable and adds purge, which takes an untyped data
 * Object and a message holder, returns boolean and carries TxMode(0).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysOta extends EntityMonoReadable, EntityListable {
	@TxMode(0)
	public boolean purge(Object data, VariantHolder<String> message)
			throws RemoteException;
}
