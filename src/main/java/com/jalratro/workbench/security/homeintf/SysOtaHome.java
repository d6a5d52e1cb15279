/*
 * Extends SysOta without adding members, exposing purge plus the inherited read and list
 * contracts.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysOta;

public interface SysOtaHome extends SysOta {
}
