/*
 * Exposes the SysFunction contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysFunction;

public interface SysFunctionHome extends SysFunction {

}
