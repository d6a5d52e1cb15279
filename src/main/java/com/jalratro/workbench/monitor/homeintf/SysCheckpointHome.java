/*
 * Home type that adds no members to the checkpoint read and flush contract.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.workbench.monitor.intf.SysCheckpoint;

public interface SysCheckpointHome extends SysCheckpoint {

}
