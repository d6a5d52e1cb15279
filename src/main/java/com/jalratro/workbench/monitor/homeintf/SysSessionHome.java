/*
 * Extends the session read and kill contract with log and remove methods that take no parameters
 * and may throw.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.monitor.intf.SysSession;

public interface SysSessionHome extends SysSession {
  @TxMode(1)
  void log() throws Exception;

  @TxMode(1)
  void remove() throws Exception;
}
