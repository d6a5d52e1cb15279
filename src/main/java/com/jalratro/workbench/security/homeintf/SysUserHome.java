/*
 * Extends SysUser without adding members, exposing its password and card methods plus
 * EntityWaiter.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysUser;

public interface SysUserHome extends SysUser {
}
