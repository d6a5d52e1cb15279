/*
 * Exposes the SysNavigation contract unchanged under a separate home type.
 */
package com.jalratro.workbench.config.homeintf;

import com.jalratro.workbench.config.intf.SysNavigation;

public interface SysNavigationHome extends SysNavigation {

}
