/*
 * Home contract that inherits the exchange log interface and adds no members.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.workbench.exchange.intf.SysDataExchangeLog;

public interface SysDataExchangeLogHome extends SysDataExchangeLog {
}
