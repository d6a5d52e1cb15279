/*
 * Combines EntityReadable and EntityFlushable and adds viewLog over a user and data Object with
 * rows and message holders, the same shape as viewLog in SysUnitPa and SysUserEntruster.
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityFlushable;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysUserDeputy extends EntityReadable, EntityFlushable {
	@TxMode(0)
	public boolean viewLog(Object user, Object data, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
