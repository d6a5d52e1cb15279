/*
 * Extends the analyzation-log read and list contract with a log method that takes a map of column
 * values.
 */
package com.jalratro.workbench.monitor.homeintf;

import com.jalratro.econnect.plant.TxMode;
import com.jalratro.workbench.monitor.intf.SysAnalyzationLog;

import java.util.HashMap;

public interface SysAnalyzationLogHome extends SysAnalyzationLog {
    @TxMode(2)
    void log(HashMap<String, Object> log);
}
