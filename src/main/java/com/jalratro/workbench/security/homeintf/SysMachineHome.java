/*
 * Extends SysMachine with register, which takes a name and an untyped key, and use; they carry
 * different TxMode values.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.security.intf.SysMachine;

public interface SysMachineHome extends SysMachine {
	@TxMode(2)
	public void register(String name, Object key) throws Exception;

	@TxMode(1)
	public void use(String name) throws Exception;
}
