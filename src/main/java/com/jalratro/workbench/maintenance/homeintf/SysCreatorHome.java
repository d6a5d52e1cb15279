/*
 * Declares a home interface that adds no methods to SysCreator.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysCreator;

public interface SysCreatorHome extends SysCreator {
		
}
