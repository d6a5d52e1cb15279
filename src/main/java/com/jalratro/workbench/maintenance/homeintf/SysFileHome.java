/*
 * Extends SysFile with getPath, which takes two flags and throws Exception rather than
 * RemoteException.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysFile;

public interface SysFileHome extends SysFile {
	
	public String getPath(boolean isServerSide, boolean fromTop) throws Exception;
	
}
