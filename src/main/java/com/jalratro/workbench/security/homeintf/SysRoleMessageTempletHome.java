/*
 * Extends SysRoleMessageTemplet without adding members, exposing list, flush and listByUser.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysRoleMessageTemplet;

public interface SysRoleMessageTempletHome extends SysRoleMessageTemplet {
}
