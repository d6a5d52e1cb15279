/*
 * Extends the session-history read contract with a log method that takes no parameters.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.monitor.intf.SysSessionHistory;

public interface SysSessionHistoryHome extends SysSessionHistory {
  @TxMode(1)
  void log();
}
