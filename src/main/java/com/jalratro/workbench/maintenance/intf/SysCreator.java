/*
 * Declares remote build and initialize calls on server info. Each is tagged TxMode(0), returns a
 * boolean, takes a String holder for a message and may throw RemoteException.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysCreator {
	
    @TxMode(0)
    public boolean build(Object serverInfo, VariantHolder<String> messageHolder) throws RemoteException;
    
    @TxMode(0)
    public boolean initialize(Object serverInfo, VariantHolder<String> messageHolder) throws RemoteException;
    
}
