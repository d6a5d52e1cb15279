/*
 * Declares apply, withdraw and validate on top of EntityListable, all keyed by a BigDecimal
 * applyId and returning boolean with a message holder; only validate carries TxMode(0).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysOtaApply extends EntityListable {
	/**
	 * Here applyId is passed as a holder, while withdraw and validate take it as a plain
	 * BigDecimal.
	 */
	@TxMode(1)
	public boolean apply(Object data, VariantHolder<BigDecimal> applyId,
			VariantHolder<Object> rows, VariantHolder<String> message) throws RemoteException;

	@TxMode(1)
	public boolean withdraw(BigDecimal applyId, VariantHolder<String> message)
			throws RemoteException;

	/**
	 * Validate also takes a user id String and a BigDecimal otaId next to the applyId.
	 */
	@TxMode(0)
	public boolean validate(BigDecimal applyId, String userId,
			BigDecimal otaId, VariantHolder<String> message)
			throws RemoteException;
}
