/*
 * Extends SysCurrentUser without adding members, so it exposes only refresh and store.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysCurrentUser;

public interface SysCurrentUserHome extends SysCurrentUser {
}
