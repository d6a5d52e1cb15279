/*
 * Extends SysUserPa with a no-argument passkey check plus grant and revoke calls; only grant and
 * revoke carry TxMode(0).
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysUserPa;

public interface SysUserPaHome extends SysUserPa {
	public boolean hasPasskey();

	@TxMode(0)
	public void grantPasskey();

	@TxMode(0)
	public void revokePasskey();
}
