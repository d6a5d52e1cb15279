/*
 * Exposes the SysParameter contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysParameter;

public interface SysParameterHome extends SysParameter {

}
