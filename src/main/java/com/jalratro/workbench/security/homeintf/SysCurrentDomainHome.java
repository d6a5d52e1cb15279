/*
 * Extends SysCurrentDomain without adding members, so it exposes only refresh and store.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysCurrentDomain;

public interface SysCurrentDomainHome extends SysCurrentDomain {
}
