/*
 * Declares a home interface that adds no methods to SysServerFileSystem.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysServerFileSystem;

public interface SysServerFileSystemHome extends SysServerFileSystem {
		
}
