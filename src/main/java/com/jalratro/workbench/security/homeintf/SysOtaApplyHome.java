/*
 * Adds close to SysOtaApply; unlike validate, it takes a String otaCode instead of a BigDecimal
 * otaId and declares no RemoteException.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysOtaApply;

import java.math.BigDecimal;

public interface SysOtaApplyHome extends SysOtaApply {
	@TxMode(1)
	public boolean close(BigDecimal applyId, String userId,
			String otaCode, VariantHolder<String> message);
}
