package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageReceiver;

/**
 * SysMessageReceiverHome
 */
public interface SysMessageReceiverHome extends SysMessageReceiver
{
}
