package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageListener;

/**
 * SysMessageListenerHome
 */
public interface SysMessageListenerHome extends SysMessageListener
{
}
