/*
 * Declares a home interface that adds no methods to SysSubSystem, which itself extends
 * EntityWaiter.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysSubSystem;

public interface SysSubSystemHome extends SysSubSystem {
		
}
