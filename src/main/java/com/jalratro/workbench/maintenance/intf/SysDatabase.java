/*
 * Declares remote calls for database backup and restore, which both take a backupParams object,
 * plus listing upgrade tasks and running an upgrade. Each is tagged TxMode(0), returns a boolean
 * and takes a String holder for a message.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysDatabase {
	
    @TxMode(0)
    public boolean backup(Object backupParams, VariantHolder<String> messageHolder) throws RemoteException;
    
    @TxMode(0)
    public boolean restore(Object backupParams, VariantHolder<String> messageHolder) throws RemoteException;
    
    @TxMode(0)
    public boolean listUpgradeTask(VariantHolder<Object> taskListHolder, VariantHolder<String> messageHolder) throws RemoteException;
    
    @TxMode(0)
    public boolean upgrade(Object upgradeParams, VariantHolder<String> messageHolder) throws RemoteException;
    
}
