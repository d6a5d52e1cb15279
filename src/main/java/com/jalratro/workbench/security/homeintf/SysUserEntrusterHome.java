/*
 * Extends SysUserEntruster without adding members, so it exposes only list and viewLog.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysUserEntruster;

public interface SysUserEntrusterHome extends SysUserEntruster {
}
