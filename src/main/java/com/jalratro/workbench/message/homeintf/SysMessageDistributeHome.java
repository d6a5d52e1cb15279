package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageDistribute;

/**
 * SysMessageDistributeHome
 */
public interface SysMessageDistributeHome extends SysMessageDistribute
{
}
