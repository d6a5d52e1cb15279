/*
 * Extends SysPrivilegeDependency without adding members, so it exposes only list and flush.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysPrivilegeDependency;

public interface SysPrivilegeDependencyHome extends SysPrivilegeDependency {
}
