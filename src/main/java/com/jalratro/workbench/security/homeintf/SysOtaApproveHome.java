/*
 * Extends SysOtaApprove without adding members, exposing only approve, refuse and listing.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysOtaApprove;

public interface SysOtaApproveHome extends SysOtaApprove {
}
