/*
 * Home type that adds no members to the unit-checkpoint get, list and flush contract.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.workbench.monitor.intf.SysUnitCheckpoint;

public interface SysUnitCheckpointHome extends SysUnitCheckpoint {

}
