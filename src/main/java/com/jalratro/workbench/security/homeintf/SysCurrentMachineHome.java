/*
 * Extends SysCurrentMachine without adding members, so it exposes only refresh and store.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysCurrentMachine;

public interface SysCurrentMachineHome extends SysCurrentMachine {
}
