/*
 * Extends SysUnitPa with lockRole and lockPrivilege, which take an untyped unit and a name, return
 * nothing, and throw plain Exception rather than RemoteException.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysUnitPa;

public interface SysUnitPaHome extends SysUnitPa {
	@TxMode(1)
	public void lockRole(Object unit, String role) throws Exception;

	@TxMode(1)
	public void lockPrivilege(Object unit, String privilege) throws Exception;
}
