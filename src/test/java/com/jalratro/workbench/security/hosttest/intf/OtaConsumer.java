/*
 * Declares the remote call a business module makes to spend a one-time authorisation on one of its
 * objects, returning false with a message in error when it cannot.
 */
package com.jalratro.workbench.security.hosttest.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Test host (not part of the program): the part of a business module that spends a one-time
 * authorisation on one of its objects, as modules outside this repository do.
 */
public interface OtaConsumer {
	@TxMode(1)
	boolean consume(BigDecimal otaId, String privId, BigDecimal unitId, String objType, String objKey,
			VariantHolder<String> error) throws RemoteException;
}
