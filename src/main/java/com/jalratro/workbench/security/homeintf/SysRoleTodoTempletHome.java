/*
 * Extends SysRoleTodoTemplet without adding members, exposing list, flush and listByUser.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysRoleTodoTemplet;

public interface SysRoleTodoTempletHome extends SysRoleTodoTemplet {
}
