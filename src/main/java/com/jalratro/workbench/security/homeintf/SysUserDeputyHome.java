/*
 * Extends SysUserDeputy without adding members, exposing viewLog plus the inherited read and flush
 * contracts.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysUserDeputy;

public interface SysUserDeputyHome extends SysUserDeputy {
}
