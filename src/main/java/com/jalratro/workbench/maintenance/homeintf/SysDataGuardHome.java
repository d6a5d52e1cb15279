/*
 * Extends SysDataGuard with import and purge entry points, each offered twice with identical
 * parameters. The two versions of each differ only in their TxMode value: 0 on the NonTx name and
 * 1 on the WithTx name. All four return a boolean and throw Exception rather than RemoteException.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.maintenance.intf.SysDataGuard;

import java.util.HashMap;

public interface SysDataGuardHome extends SysDataGuard {
	
	@TxMode(0)
	public boolean importDataNonTx(Object params, HashMap<String, Object> archiveSet, String[] names) throws Exception;

	@TxMode(1)
	public boolean importDataWithTx(Object params, HashMap<String, Object> archiveSet, String[] names) throws Exception;

    @TxMode(0)
    public boolean purgeDataNonTx(HashMap<String, Object> records, String[] names) throws Exception;
    
    @TxMode(1)
    public boolean purgeDataWithTx(HashMap<String, Object> records, String[] names) throws Exception;
    
}
