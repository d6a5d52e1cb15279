/*
 * Exposes the SysUnitCode contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysUnitCode;

public interface SysUnitCodeHome extends SysUnitCode {

}
