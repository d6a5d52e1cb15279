/*
 * Exposes the SysVersion contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysVersion;

public interface SysVersionHome extends SysVersion {

}
