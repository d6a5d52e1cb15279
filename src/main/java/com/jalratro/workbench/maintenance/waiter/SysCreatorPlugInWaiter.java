/*
 * Implements SysCreatorPlugInHome with empty build and initialize bodies, so both calls return at
 * once without touching serverInfo.
 */
package com.jalratro.workbench.maintenance.waiter;

import com.jalratro.workbench.maintenance.homeintf.SysCreatorPlugInHome;

public class SysCreatorPlugInWaiter implements SysCreatorPlugInHome {
	
	public void build(Object serverInfo) throws Exception {
	}
	
    public void initialize(Object serverInfo) throws Exception {
    }
    
}
