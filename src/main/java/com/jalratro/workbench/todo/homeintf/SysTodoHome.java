/*
 * Declares one to-do enquiry, carrying the same TxMode(0) marking as SysTodoConsole.enquire. It
 * reports success as a boolean and returns its results through the gotInfo array and the status,
 * main and help holders.
 */
package com.jalratro.workbench.todo.homeintf;

import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.TxMode;

import java.math.BigDecimal;

public interface SysTodoHome {
	@TxMode(0)
	public boolean enquireTodo(Object conId, String todoId, BigDecimal[] gotInfo,
			VariantHolder<Integer> status, VariantHolder<String> mainInfo,
			VariantHolder<String> helpInfo);
}
