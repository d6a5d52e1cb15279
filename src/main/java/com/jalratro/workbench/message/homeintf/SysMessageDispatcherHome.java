package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageDispatcher;

/**
 * SysMessageDispatcherHome
 */
public interface SysMessageDispatcherHome extends SysMessageDispatcher
{
}
