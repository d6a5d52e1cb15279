package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageSubscribe;

/**
 * SysMessageSubscribeHome
 */
public interface SysMessageSubscribeHome extends SysMessageSubscribe
{
}
