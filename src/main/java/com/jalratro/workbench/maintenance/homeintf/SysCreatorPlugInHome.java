/*
 * Declares build and initialize for server info, each tagged TxMode(0), returning nothing and
 * reporting trouble only by throwing Exception.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.econnect.plant.TxMode;

public interface SysCreatorPlugInHome {
	
    @TxMode(0)
	public void build(Object serverInfo) throws Exception;
    
    @TxMode(0)
    public void initialize(Object serverInfo) throws Exception;
    
}
