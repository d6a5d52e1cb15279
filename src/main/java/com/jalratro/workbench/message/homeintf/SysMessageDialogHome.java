package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageDialog;

/**
 * SysMessageDialogHome
 */
public interface SysMessageDialogHome extends SysMessageDialog
{
}
