/*
 * Declares a home interface that adds no methods to SysDatabase.
 */
package com.jalratro.workbench.maintenance.homeintf;

import com.jalratro.workbench.maintenance.intf.SysDatabase;

public interface SysDatabaseHome extends SysDatabase {
		
}
