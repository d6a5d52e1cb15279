/*
 * Extends SysUserLoad without adding members, so it exposes only generate.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysUserLoad;

public interface SysUserLoadHome extends SysUserLoad {
}
