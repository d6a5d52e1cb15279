/*
 * Extends SysPrivilegeRole without adding members, so it exposes only list and flush.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysPrivilegeRole;

public interface SysPrivilegeRoleHome extends SysPrivilegeRole {
}
