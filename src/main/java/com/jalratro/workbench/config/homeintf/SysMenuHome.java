/*
 * Exposes the SysMenu contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysMenu;

public interface SysMenuHome extends SysMenu {

}
