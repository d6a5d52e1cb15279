package com.jalratro.workbench.message.hosttest.intf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

import java.math.BigDecimal;

/**
 * Test host (not part of the program): the part of a business module that announces an event of
 * one of its units to the subscribers of a message template, as modules outside this repository do.
 */
public interface Notifier {
	/** The key {UNIT_ID, MSG_ID} of the message sent, or null when nobody subscribed. */
	@TxMode(1)
	Object announce(String templateId, BigDecimal unitId, BigDecimal sendingUnitId, Object[] values, String parmStr)
			throws RemoteException;
}
