/*
 * Extends SysDomain without adding members, exposing confirmCandidate plus the inherited
 * EntityWaiter contract.
 */
package com.jalratro.workbench.security.homeintf;

import com.jalratro.workbench.security.intf.SysDomain;

public interface SysDomainHome extends SysDomain {
}
