/*
 * Extends SysRole without adding members, so it exposes only the inherited read and flush
 * contracts.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysRole;

public interface SysRoleHome extends SysRole {
}
