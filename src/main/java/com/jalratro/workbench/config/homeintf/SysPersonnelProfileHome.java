/*
 * Exposes the SysPersonnelProfile contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysPersonnelProfile;

public interface SysPersonnelProfileHome extends SysPersonnelProfile {

}
