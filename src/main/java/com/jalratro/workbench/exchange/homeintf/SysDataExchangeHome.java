/*
 * Home contract that inherits every data exchange operation and adds none.
 */
package com.jalratro.workbench.exchange.homeintf;

import com.jalratro.workbench.exchange.intf.SysDataExchange;

public interface SysDataExchangeHome extends SysDataExchange {
}
