/*
 * Implements consume by fetching the SysOtaApplyHome waiter and running validate and then close on
 * it.
 */
package com.jalratro.workbench.security.hosttest.waiter;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.security.homeintf.SysOtaApplyHome;
import com.jalratro.workbench.security.hosttest.intf.OtaConsumer;

import java.math.BigDecimal;

/** Validates the authorisation for the privilege and unit, then closes it on the object. */
public class OtaConsumerWaiter implements OtaConsumer {
	@Override
	public boolean consume(BigDecimal otaId, String privId, BigDecimal unitId, String objType, String objKey,
			VariantHolder<String> error) throws RemoteException {
		SysOtaApplyHome ota = (SysOtaApplyHome) WaiterFactory.getWaiter(SysOtaApplyHome.class);
		// && stops at a failed validate, so close runs only for an authorisation accepted for this
		// privilege and unit; either step writes its message into the same error holder.
		return ota.validate(otaId, privId, unitId, error) && ota.close(otaId, objType, objKey, error);
	}
}
