/*
 * Exposes the SysMachineProfile contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysMachineProfile;

public interface SysMachineProfileHome extends SysMachineProfile {

}
