/*
 * Remote enquiry contract over an array of keys, with isUser as a flag. The boolean return reports
 * success, the data comes back in result and the text in message.
 */
package com.jalratro.workbench.todo.intf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;
import com.jalratro.econnect.session.RemoteException;

public interface SysTodoConsole {

	@TxMode(0)
	public boolean enquire(Object context, String[] keys, boolean isUser,
			VariantHolder<Object> result, VariantHolder<String> message) throws RemoteException;
}
