/*
 * Exposes the SysUserQuickStart contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysUserQuickStart;

public interface SysUserQuickStartHome extends SysUserQuickStart {

}
