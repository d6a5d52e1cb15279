/*
 * Declares remote calls for table data: listing exportable and purgeable tables, exporting,
 * fetching an archive, importing and purging. Every method is tagged TxMode(0), returns a boolean,
 * takes a String holder for a message and may throw RemoteException. Table lists and archive
 * contents travel through further Object holders.
 */
package com.jalratro.workbench.maintenance.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysDataGuard {

    @TxMode(0)
    public boolean listExportable(VariantHolder<Object> tableListHolder, VariantHolder<String> messageHolder)
    	throws RemoteException;
    
    @TxMode(0)
    public boolean exportData(Object info, Object recordList, Object tableList,
    	VariantHolder<String> messageHolder) throws RemoteException;
    
    /**
     * From one archive id this call takes three holders at once: one named for a remote stream,
     * one for table info and one for a message.
     */
    @TxMode(0)
    public boolean getArchive(Object archiveId, VariantHolder<Object> remoteStreamHolder,
    	VariantHolder<Object> tableInfoHolder, VariantHolder<String> messageHolder)
		throws RemoteException;
    
    @TxMode(0)
    public boolean importData(Object recordList, Object tableList, Object archiveSet,
    	VariantHolder<String> messageHolder) throws RemoteException;
    
    @TxMode(0)
    public boolean listPurgeable(VariantHolder<Object> tableListHolder, VariantHolder<String> messageHolder)
    	throws RemoteException;
    
    @TxMode(0)
    public boolean purgeData(Object info, Object tableList, VariantHolder<String> messageHolder)
    	throws RemoteException;
	
}
