/*
 * Extends EntityListable with approve and refuse, which share one signature: a BigDecimal applyId
 * plus rows and message holders, both returning boolean under TxMode(1).
 */
package com.jalratro.workbench.security.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityListable;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

public interface SysOtaApprove extends EntityListable {
	@TxMode(1)
	public boolean approve(BigDecimal applyId, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;

	/**
	 * The parameters mirror approve exactly, so the two calls differ only by method.
	 */
	@TxMode(1)
	public boolean refuse(BigDecimal applyId, VariantHolder<Object> rows,
			VariantHolder<String> message) throws RemoteException;
}
