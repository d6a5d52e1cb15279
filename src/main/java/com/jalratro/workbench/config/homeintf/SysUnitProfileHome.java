/*
 * Exposes the SysUnitProfile contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysUnitProfile;

public interface SysUnitProfileHome extends SysUnitProfile {

}
