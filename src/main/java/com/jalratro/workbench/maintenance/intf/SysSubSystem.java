/*
 * Declares remote sub-system calls on top of EntityWaiter. generate works by system code under
 * TxMode(1), and isOnlineEnabled takes a BigDecimal sub-system id and a String holder named for a
 * server-side plug-in file key.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysSubSystem extends EntityWaiter {

    @TxMode(1)
	public boolean generate(String systemCode, Object params, VariantHolder<String> messageHolder) throws RemoteException;

    @TxMode(0)
    public boolean isOnlineEnabled(BigDecimal subSystemId, VariantHolder<String> serverSidePlugInFileKeyHolder) throws RemoteException;
	
}
