package com.jalratro.workbench.message.homeintf;

import com.jalratro.workbench.message.intf.SysMessageTemplate;

/**
 * SysMessageTemplateHome
 */
public interface SysMessageTemplateHome extends SysMessageTemplate
{
}
